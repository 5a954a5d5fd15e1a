package tv.velbedex.velbedex;

import android.content.Context;
import android.content.Intent;

import tv.velbedex.loginmodule.activities.PhoneLogin;

/**
 * The tablet followed-content screen: the followed broadcasts and events pages of
 * PhoneFavouritesScreen.
 */
public class TabletFavouritesScreen extends PhoneFavouritesScreen {

    public static Intent createIntent(Context context) {
        return PhoneLogin.createIntentAfterLogin(context, new Intent(context, TabletFavouritesScreen.class));
    }
}
