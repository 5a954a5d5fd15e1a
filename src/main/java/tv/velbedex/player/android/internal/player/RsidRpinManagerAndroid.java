/*
 * Stores the rpin for the inherited RpinRsidManager in the app's private SharedPreferences file.
 * getStoredRpin returns null when nothing has been saved yet.
 */
package tv.velbedex.player.android.internal.player;

import android.content.Context;
import android.content.SharedPreferences;

import javax.annotation.Nullable;

import tv.velbedex.ums.util.RpinRsidManager;

class RsidRpinManagerAndroid extends RpinRsidManager {
    private final static String PREFERENCE_FILE = "VelbedexPlayerLibPref";
    private final static String PREFERENCE_RPIN = "VelbedexPlayerLib::Rpin";

    private final SharedPreferences preferences;

    public RsidRpinManagerAndroid(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    @Override
    @Nullable
    protected String getStoredRpin() {
        return preferences.getString(PREFERENCE_RPIN, null);
    }

    @Override
    protected void storeRpin(String rpin) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFERENCE_RPIN, rpin);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later read in this process already sees the new rpin.
        editor.apply();
    }
}
