package app.channelinfo;

public final class BuildConfig {
	public static final String APPLICATION_ID = "com.wellara.inke_channelinfo";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "";
	public static final int VERSION_CODE = -1;
	public static final String VERSION_NAME = "";
	public static final boolean DEBUG = false;
	/** @deprecated Use {@link #APPLICATION_ID} instead. */
	@Deprecated
	public static final String LIBRARY_PACKAGE_NAME = "com.wellara.inke_channelinfo";
}
