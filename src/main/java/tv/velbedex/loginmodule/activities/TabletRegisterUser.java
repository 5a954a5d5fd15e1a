/*
 * Tablet registration screen that shows the tbl_enable_internet toast when no network is found.
 */
package tv.velbedex.loginmodule.activities;

import tv.velbedex.android.Utils;
import tv.velbedex.velbedex.R;

/**
 * Tablet register user screen.
 */
public class TabletRegisterUser extends RegisterUser {
    @Override
    protected void onNoNetwork() {
        Utils.displayToast(this, R.string.tbl_enable_internet);
    }
}
