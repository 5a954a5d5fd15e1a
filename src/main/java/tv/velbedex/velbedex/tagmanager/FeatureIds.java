/*
 * Builds a fixed lookup from activity classes to remote feature-flag keys, which
 * FeatureSupportChecker uses to decide which screens can be switched off remotely. Several classes
 * may share one key, so phone and tablet variants of a screen are controlled together. The table
 * is filled once during class initialisation and then frozen read-only.
 */
package tv.velbedex.velbedex.tagmanager;

import android.app.Activity;
import android.os.Build;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import tv.velbedex.activity.TabletMyVideosActivity;
import tv.velbedex.loginmodule.activities.PhoneCreateShow;
import tv.velbedex.loginmodule.activities.PhoneForgotPassword;
import tv.velbedex.loginmodule.activities.PhoneLogin;
import tv.velbedex.loginmodule.activities.PhoneRegisterUser;
import tv.velbedex.loginmodule.activities.PhoneRoomSelector;
import tv.velbedex.loginmodule.activities.PhoneVerification;
import tv.velbedex.loginmodule.activities.TabletRegisterUser;
import tv.velbedex.loginmodule.activities.TabletRegisterUserDark;
import tv.velbedex.twitterapi.TwitterLoginActivity;
import tv.velbedex.velbedex.OldPhoneBroadcastScreen;
import tv.velbedex.velbedex.PhoneFavouritesScreen;
import tv.velbedex.velbedex.PhoneMyVideosScreen;
import tv.velbedex.velbedex.PhoneSearchScreen;
import tv.velbedex.velbedex.PhoneVideoDetails;
import tv.velbedex.velbedex.PhoneVideoScreenStarter;
import tv.velbedex.velbedex.TabletFavouritesScreen;
import tv.velbedex.velbedex.TabletSearchScreen;
import tv.velbedex.velbedex.screens.details.VideoDetailsActivity;
import tv.velbedex.velbedex.settings.SettingsActivityCompat;

class FeatureIds {

    /**
     * Mutated only inside the static block, which finally reassigns it to an unmodifiable view.
     */
    private static Map<Class<?>, String> ids = new HashMap<Class<?>, String>();

    /**
     * Adding a class that is already present overwrites its key, because HashMap.put replaces the
     * value.
     */
    private static void add(String id, Class<? extends Activity>... classes) {
        for (Class<?> activityClass : classes) {
            ids.put(activityClass, id);
        }
    }

    static {
        add("screen-search", PhoneSearchScreen.class);
        add("screen-video-details", PhoneVideoDetails.class, VideoDetailsActivity.class);
        add("screen-favourites", PhoneFavouritesScreen.class);
        add("screen-broadcast", PhoneVideoScreenStarter.class, OldPhoneBroadcastScreen.class);
        add("screen-create-channel", PhoneCreateShow.class);
        add("screen-room-selector", PhoneRoomSelector.class);
        add("screen-my-videos", PhoneMyVideosScreen.class);
        add("screen-signup", PhoneRegisterUser.class, TabletRegisterUser.class, TabletRegisterUserDark.class);
        add("screen-login", PhoneLogin.class);
        add("screen-password-reset", PhoneForgotPassword.class);
        add("screen-verification", PhoneVerification.class);
        add("screen-twitter-login", TwitterLoginActivity.class);
        add("screen-settings", SettingsActivityCompat.class);

        // Tablet screens are registered only on API level 11 and above, so on older devices they
        // have no key of their own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            add("screen-search", TabletSearchScreen.class);
            add("screen-favourites", TabletFavouritesScreen.class);
            add("screen-my-videos", TabletMyVideosActivity.class);
        }

        // Any later attempt to modify the map throws UnsupportedOperationException.
        ids = Collections.unmodifiableMap(ids);
    }

    /**
     * The returned map iterates in HashMap order, which is unspecified, and FeatureSupportChecker
     * takes the first matching entry.
     */
    static Map<Class<?>, String> getIds() {
        return ids;
    }

}
