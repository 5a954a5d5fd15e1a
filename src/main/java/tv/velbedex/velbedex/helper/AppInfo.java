package tv.velbedex.velbedex.helper;

import android.app.Application;

/**
 * This class provides basic informations about the running application
 *
 */
public class AppInfo {

    /**
     *
     * @param application   the application instance
     * @return  the package name given in the AndroidManifest.xml
     */
    public static String getPackageName(Application application) {
        // Reads the installed package's ApplicationInfo, not a value cached by this class.
        return application.getApplicationInfo().packageName;
    }

    /**
     * Application's private data folder.
     */
    public static String getDataDir(Application application) {
        // Absolute path of the per-app directory that other apps cannot reach.
        return application.getApplicationInfo().dataDir;
    }


}
