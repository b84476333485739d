/*
 * Compile-time build constants for the upgrade module.
 */
package app.upgrade;

public final class UpgradeConfig {
  /**
   * Boolean.parseBoolean(null) returns false, so DEBUG is false.
   */
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.ingkee.inke_upgrade";
  /**
   * @deprecated Same value as {@link #APPLICATION_ID}; use that instead.
   */
  @Deprecated
  public static final String LEGACY_APPLICATION_ID = "com.ingkee.inke_upgrade";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
