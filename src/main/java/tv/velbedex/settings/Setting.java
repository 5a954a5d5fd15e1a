package tv.velbedex.settings;

import quince.Converter;

/**
 * One value of a SettingsStore. The converter turns the value into the string that is stored and
 * back; while nothing readable is stored, get() returns the default value.
 */
public class Setting<T> {

    private final SharedPreferencesSettingsPersistence persistence;
    private final String key;
    private final T defaultValue;
    private final Converter<T, String> converter;

    Setting(SharedPreferencesSettingsPersistence persistence, String key, T defaultValue,
            Converter<T, String> converter) {
        this.persistence = persistence;
        this.key = key;
        this.defaultValue = defaultValue;
        this.converter = converter;
    }

    public T get() {
        T value = converter.reverse().convert(persistence.get(key));
        return value != null ? value : defaultValue;
    }

    /**
     * A value that converts to null is not stored, so get() then returns the default value.
     */
    public void set(T value) {
        persistence.put(key, converter.convert(value));
    }

    public void unset() {
        persistence.remove(key);
    }

    /**
     * The key the value is stored under in the persistence.
     */
    public String getKey() {
        return key;
    }
}
