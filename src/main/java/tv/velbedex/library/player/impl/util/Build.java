/*
 * Fixes the build type at compile time. With BUILD_TYPE set to release, RELEASE_BUILD is true and
 * the other two flags are false. Changing BUILD_TYPE to another constant makes exactly that one
 * flag true.
 */
package tv.velbedex.library.player.impl.util;

public final class Build {
    
    private Build() {}

    private static final int BUILD_TYPE_RELEASE = 1;
    private static final int BUILD_TYPE_TEST = 2;
    private static final int BUILD_TYPE_DEBUG = 3;

    private static final int BUILD_TYPE = BUILD_TYPE_RELEASE;

    public static final boolean RELEASE_BUILD = BUILD_TYPE == BUILD_TYPE_RELEASE;
    public static final boolean TEST_BUILD = BUILD_TYPE == BUILD_TYPE_TEST;
    public static final boolean DEBUG_BUILD = BUILD_TYPE == BUILD_TYPE_DEBUG;

}
