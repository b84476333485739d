/*
 * Holds fixed logging constants: a release build type with debug off, one tag value shared by TAG
 * and the deprecated LEGACY_TAG, and -1 as the unset level.
 */
package app.log;

public final class LogConstants {
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG_ENABLED = false;
    public static final String DEFAULT_NAME = "";
    @Deprecated
    public static final String LEGACY_TAG = "com.wellara.inke_log";
    public static final String TAG = "com.wellara.inke_log";
    public static final int UNSET_LEVEL = -1;
    public static final String VERSION = "";
}
