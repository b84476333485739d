/*
 * Holds fixed build settings for the launcher plugin as compile-time constants; debugging is off,
 * and the flavor and version name are empty.
 */
package app.launcher;

public final class LauncherConfig {

    /**
     * 包名
     */
    public static final String PACKAGE_NAME = "com.wellara.luban.launcher.plugin";

    public static final boolean DEBUG = false;

    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "";

    public static final int NO_VALUE = -1;

    public static final String VERSION_NAME = "";

    @Deprecated
    public static final String LEGACY_PACKAGE_NAME = "com.wellara.luban.launcher.plugin";

}
