/*
 * Compile-time build constants for this library. DEBUG is false and BUILD_TYPE is "release", so
 * any code branching on them sees a release build.
 */
package atom.flutter;

public final class AtomBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.wellara.inke_atom";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  @Deprecated
  public static final String LIBRARY_PACKAGE_NAME = "com.wellara.inke_atom";
}
