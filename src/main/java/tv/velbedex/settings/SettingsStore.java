/*
 * Builds Setting objects that all share one persistence and prefix every key with the store name
 * and a dot. Each factory method picks a converter for the string form: the Guava overload adapts
 * its converter to a quince one, and the boolean and optional-long methods supply their own.
 */
package tv.velbedex.settings;

import com.google.common.base.Optional;

import quince.Converter;

/**
 * Creates the settings of one named store. Each setting is stored under "storeName.key".
 */
public class SettingsStore {

    private final SharedPreferencesSettingsPersistence persistence;
    private final String storeName;

    public SettingsStore(SharedPreferencesSettingsPersistence persistence, String storeName) {
        this.persistence = persistence;
        this.storeName = storeName;
    }

    public <T> Setting<T> setting(String key, T defaultValue, Converter<T, String> converter) {
        // For example, store "player" and key "volume" give "player.volume", so two stores with
        // the same name share entries.
        return new Setting<T>(persistence, storeName + "." + key, defaultValue, converter);
    }

    public <T> Setting<T> setting(String key, T defaultValue,
            final com.google.common.base.Converter<T, String> converter) {
        // Both directions delegate to the Guava converter, the backward one through its reverse().
        return setting(key, defaultValue, new Converter<T, String>() {
            @Override
            protected String doForward(T value) {
                return converter.convert(value);
            }

            @Override
            protected T doBackward(String stored) {
                return converter.reverse().convert(stored);
            }
        });
    }

    public BooleanSetting booleanSetting(String key, boolean defaultValue) {
        return new BooleanSetting(setting(key, defaultValue, new Converter<Boolean, String>() {
            @Override
            protected String doForward(Boolean value) {
                return value.toString();
            }

            @Override
            protected Boolean doBackward(String stored) {
                // Boolean.valueOf gives false for any string but "true" in any case, so such a
                // stored value reads back as false.
                return Boolean.valueOf(stored);
            }
        }));
    }

    /**
     * An absent value is not stored, so it reads back as absent.
     */
    public Setting<Optional<Long>> optionalLongSetting(String key) {
        return setting(key, Optional.<Long>absent(), new Converter<Optional<Long>, String>() {
            @Override
            protected String doForward(Optional<Long> value) {
                // Absent maps to null, and putting null removes the key, so setting absent clears
                // any stored number.
                return value.isPresent() ? value.get().toString() : null;
            }

            @Override
            protected Optional<Long> doBackward(String stored) {
                // Long.valueOf throws NumberFormatException on stored text that is not a decimal
                // long.
                return Optional.of(Long.valueOf(stored));
            }
        });
    }
}
