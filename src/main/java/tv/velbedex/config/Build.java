/*
 * Derives three build-type flags from one private constant in a static block. Only one flag can be
 * true, and with the current setting that is RELEASE_BUILD.
 */
package tv.velbedex.config;

public final class Build
{
    public final static boolean DEBUG_BUILD;
    public final static boolean RELEASE_BUILD;
    public final static boolean TEST_BUILD;


    private final static int BUILD_TYPE_RELEASE = 1;
    private final static int BUILD_TYPE_TEST = 2;
    private final static int BUILD_TYPE_DEBUG = 3;

    /**
     * Pointing this at another BUILD_TYPE_ constant switches which of the three public flags is
     * true.
     */
    private final static int BUILD_TYPE = BUILD_TYPE_RELEASE;

    static
    {
        DEBUG_BUILD = (BUILD_TYPE == BUILD_TYPE_DEBUG);
        TEST_BUILD = (BUILD_TYPE == BUILD_TYPE_TEST);
        RELEASE_BUILD = (BUILD_TYPE == BUILD_TYPE_RELEASE);
    }

    //this class shouldn't be init'ed
    private Build()
    {
    }
}
