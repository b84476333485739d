/*
 * Compile-time build constants for the log uploader: a release build with DEBUG off, and a
 * deprecated legacy application id equal to APPLICATION_ID.
 */
package logupload;

public final class LogUploadConstants {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.wellara.inke_log_uploader";
  @Deprecated
  public static final String LEGACY_APPLICATION_ID = "com.wellara.inke_log_uploader";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
