package tv.velbedex.config;

/**
 * These are compile-time constants, so code that reads them inlines the values and must be
 * recompiled when they change.
 */
public class ConfigGenerated
{
    // APPLICATION SPECIFIC INFORMATION

    /**
     * Id of the app
     */
     protected final static int APP_ID = 302;

    /**
     * Brand of the app
     */
     protected final static int APP_BRAND_ID = 1;

    /**
     * Version of the app
     */
     protected final static int APP_VERSION = 1;

    /**
     * Flavor of the app
     */
     protected final static int APP_FLAVOR = 1;


    /**
     * Build number
     */
     protected final static String BUILD_NUMBER = "9053f04";

    /**
     * Additional build information
     */
     protected final static String BUILD_INFO = "";
}
