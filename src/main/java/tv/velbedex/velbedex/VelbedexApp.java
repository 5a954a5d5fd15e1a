package tv.velbedex.velbedex;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.squareup.otto.Bus;

import javax.inject.Inject;

import tv.velbedex.analytics.GA;
import tv.velbedex.android.client.HWDep;
import tv.velbedex.config.Config;
import tv.velbedex.contentcache.AttendingController;
import tv.velbedex.contentcache.JoiningController;
import tv.velbedex.library.player.impl.PlayerDI;
import tv.velbedex.remoteconfig.RemoteConfig;
import tv.velbedex.utils.NetworkStateReceiver;
import tv.velbedex.utils.cache.PreviewManager;
import tv.velbedex.velbedex.configurations.AppConfig;
import tv.velbedex.velbedex.configurations.BroadcasterConfig;
import tv.velbedex.velbedex.configurations.PureVelbedexAppConfig;
import tv.velbedex.velbedex.configurations.PureVelbedexBroadcasterConfig;
import tv.velbedex.velbedex.helper.AppInfo;

/**
 * The application. On create it reads the device's user interface (phone or tablet), builds the
 * dependency graph, takes its own members from it and starts listening for network changes;
 * every activity then calls initApplication before it shows anything.
 */
public class VelbedexApp extends Application {

    /**
     * Opened by the legal information entries of the about screens.
     */
    private static final String LEGAL_INFORMATION_URL = "http://video.example/legal";

    @Inject ActivityDispatchTable activityDispatchTable;
    @Inject BroadcasterSession session;
    @Inject Bus bus;
    @Inject GA ga;

    private boolean initialized;

    @Override
    public void onCreate() {
        super.onCreate();
        // Before the graph: the session reads the cameras, and the dispatch table the UI type.
        HWDep.initialize(this);
        DI.init(this);
        DI.getComponent().inject(this);
        registerReceiver(new NetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Called by every activity on create; the launcher's first screen passes true. The stores the
     * screens write to, the thumbnail cache, the older player's graph and the remote config (with the app's ids, as the
     * remote client sends them) are set up on the first call only.
     */
    public void initApplication(boolean launcherStart) {
        if (!initialized) {
            initialized = true;
            JoiningController.initialze(this);
            AttendingController.initialze(this);
            PreviewManager.init(getExternalFilesDir(null));
            PlayerDI.init(this, new Config.DefaultConfig());
            RemoteConfig.initInstance(this, !HWDep.isPhone(), BuildConfig.APP_VERSION, BuildConfig.APP_ID, BuildConfig.APP_FLAVOR);
        }
    }

    public BroadcasterSession getSession() {
        return session;
    }

    public ActivityDispatchTable getActivityDispatchTable() {
        return activityDispatchTable;
    }

    /**
     * The app's private data folder.
     */
    public String getDataDirPath() {
        return AppInfo.getDataDir(this);
    }

    public static Intent getLegalInformationIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(LEGAL_INFORMATION_URL));
    }

    /**
     * A recording counts as high quality from 640x360 pixels on.
     */
    public static boolean isHQResolution(int width, int height) {
        return width * height >= 640 * 360;
    }

    /**
     * The features that depend on the build and the device's locale.
     */
    public static class Features {
        private static final AppConfig appConfig = new PureVelbedexAppConfig();
        private static final BroadcasterConfig broadcasterConfig = new PureVelbedexBroadcasterConfig();

        public static boolean adsEnabled() {
            return appConfig.adsEnabled();
        }

        public static boolean premiumMembershipEnabled() {
            return appConfig.premiumMembershipEnabled();
        }

        public static boolean gpsSendEnabled() {
            return broadcasterConfig.gpsSendEnabled();
        }
    }
}
