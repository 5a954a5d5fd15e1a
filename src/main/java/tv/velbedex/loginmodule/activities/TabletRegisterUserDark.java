/*
 * Tablet registration screen whose createIntent builds an explicit intent to start it.
 */
package tv.velbedex.loginmodule.activities;

import android.content.Context;
import android.content.Intent;

public final class TabletRegisterUserDark extends TabletRegisterUser {
    public static Intent createIntent(Context context) {
        return new Intent(context, TabletRegisterUserDark.class);
    }
}
