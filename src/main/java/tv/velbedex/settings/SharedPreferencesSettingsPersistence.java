package tv.velbedex.settings;

import android.content.SharedPreferences;

/**
 * Keeps the string form of each setting in SharedPreferences.
 */
public class SharedPreferencesSettingsPersistence {

    private final SharedPreferences preferences;

    public SharedPreferencesSettingsPersistence(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    String get(String key) {
        return preferences.getString(key, null);
    }

    /**
     * A null value removes the key, as SharedPreferences.Editor.putString does.
     */
    void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
