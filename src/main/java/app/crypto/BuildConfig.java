package app.crypto;

/**
 * Build configuration constants.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.flutter_security_tool";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "";
    @Deprecated
    public static final String LEGACY_APPLICATION_ID = "com.example.flutter_security_tool";
    public static final int VERSION_CODE = -1;
    public static final String VERSION_NAME = "";
}
