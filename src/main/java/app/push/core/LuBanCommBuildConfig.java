/*
 * Holds the build's constants as static finals. Each is a compile-time constant, so Java copies
 * its value into any code that reads it.
 */
package app.push.core;

public final class LuBanCommBuildConfig {
    public static final boolean DEBUG = false;

    public static final String BUILD_TYPE = "release";

    @Deprecated
    public static final String LEGACY_PACKAGE_NAME = "com.wellara.luban_comm";

    public static final String PACKAGE_NAME = "com.wellara.luban_comm";

    public static final int UNSET_VALUE = -1;

    public static final String EXTRA_INFO = "";

    public static final String FLAVOR = "";
}
