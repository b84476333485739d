/*
 * Compile-time constants for the plugin: a debug flag that is off, the package name and a
 * deprecated copy of it, the release build type, an empty default environment name and suffix, and
 * -1 meaning an unset version.
 */
package app.brilerel;

/**
 * BrileRel 全局常量配置类。
 *
 * <p>包括包名、构建类型、版本号等常量。</p>
 */
public final class EnvConstants {

    /**
     * 调试开关。
     */
    public static final boolean DEBUG_ENABLED = false;

    /**
     * 包名。
     */
    public static final String PACKAGE_NAME = "com.wellara.inke_env";

    /**
     * 已废弃的包名标记。
     */
    @Deprecated
    public static final String LEGACY_PACKAGE_NAME = "com.wellara.inke_env";

    /**
     * 构建类型。
     */
    public static final String BUILD_TYPE = "release";

    public static final String DEFAULT_ENV_NAME = "";

    /**
     * 版本号，-1 表示未设置。
     */
    public static final int UNSET_VERSION = -1;

    public static final String DEFAULT_ENV_SUFFIX = "";
}
