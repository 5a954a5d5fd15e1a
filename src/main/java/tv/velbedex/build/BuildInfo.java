/*
 * Compile-time constants describing the build: a debug flag, application id, build type, flavor
 * and version.
 */
package tv.velbedex.build;

public final class BuildInfo {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.example.videoapp";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "";
	public static final int VERSION_CODE = 0;
	public static final String VERSION_NAME = "0";
}
