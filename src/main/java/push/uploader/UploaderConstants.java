/*
 * Compile-time settings for the push uploader: a disabled debug flag, the release build type, the
 * uploader action string, a -1 marker for absent numbers and empty default strings.
 */
package push.uploader;

public final class UploaderConstants {

    public static final boolean DEBUG = false;
    public static final String UPLOADER_ACTION = "com.quavatro.ikpush.loguploader.inke_push_with_uploader";

    // deprecated
    @Deprecated
    public static final String UPLOADER_ACTION_DEPRECATED = "com.quavatro.ikpush.loguploader.inke_push_with_uploader";

    public static final String BUILD_TYPE = "release";

    public static final String EXTRA_TAG = "";
    public static final int NO_VALUE = -1;
    public static final String DEFAULT_NAME = "";
}
