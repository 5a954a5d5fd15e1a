package tv.velbedex.settings;

import android.content.SharedPreferences;

/**
 * The older name of SharedPreferencesSettingsPersistence, kept for the callers that use it.
 */
public class SharedPreferencesPersistence extends SharedPreferencesSettingsPersistence {

    public SharedPreferencesPersistence(SharedPreferences preferences) {
        super(preferences);
    }
}
