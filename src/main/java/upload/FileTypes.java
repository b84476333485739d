/*
 * Lowercase string constants usable as the bizType argument, which startUpload copies into each
 * resource's "type" field.
 */
package upload;

public class FileTypes {

    public static final String PNG = "png";
    public static final String JPG = "jpg";
    public static final String COVER = "cover";
    public static final String SCALE = "scale";
    public static final String M4A = "m4a";
    public static final String MP3 = "mp3";
    public static final String GIF = "gif";
    public static final String LOG = "log";
    public static final String MP4 = "mp4";
}
