/*
 * Tests SettingsStore over Robolectric's SharedPreferences. A value set through one store is read
 * back by a fresh store on the same preferences. Unset or absent values fall back to the default
 * and leave no key behind, and boolean and optional-long settings round-trip. Setting.getKey gives
 * the preference key actually written, so the test can inspect the raw stored value.
 */
package tv.velbedex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quince.Optional;

import tv.velbedex.converter.OptionalConverter;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    /**
     * One preferences file is shared by every store in a test, so a new store sees what an earlier
     * one wrote.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("settings-test", Context.MODE_PRIVATE);

    /**
     * Each call makes a new store, so a read proves that the value went through the persistence
     * layer.
     */
    private SettingsStore newStore() {
        return new SettingsStore(new SharedPreferencesPersistence(preferences), "velbedex");
    }

    @SuppressWarnings("unchecked")
    private Setting<Optional<String>> displayName(SettingsStore store) {
        // The default is absent, and OptionalConverter maps the Optional to and from the stored
        // string.
        return store.setting("displayName", Optional.<String>absent(), new OptionalConverter<String>());
    }

    @Test
    public void settingIsReadBackByANewStoreAndUnsetGivesTheDefault() {
        displayName(newStore()).set(Optional.of("Ann"));

        Setting<Optional<String>> readBack = displayName(newStore());
        assertEquals(Optional.of("Ann"), readBack.get());
        // The raw preference holds the plain string "Ann".
        assertEquals("Ann", preferences.getString(readBack.getKey(), null));

        // unset through one store is seen by the next one, which falls back to the absent default.
        readBack.unset();
        assertEquals(Optional.<String>absent(), displayName(newStore()).get());
    }

    @Test
    public void absentOptionalIsNotStored() {
        Setting<Optional<String>> setting = displayName(newStore());
        setting.set(Optional.of("Ann"));
        setting.set(Optional.<String>absent());

        // Setting absent removes the key rather than storing a marker, so the earlier "Ann" is
        // gone.
        assertFalse(preferences.contains(setting.getKey()));
        assertEquals(Optional.<String>absent(), displayName(newStore()).get());
    }

    @Test
    public void booleanSettingRoundTrip() {
        newStore().booleanSetting("needsVerification", false).set(true);
        assertTrue(newStore().booleanSetting("needsVerification", false).get());

        // unset drops the stored true, so a new store reads the default false again.
        newStore().booleanSetting("needsVerification", false).unset();
        assertFalse(newStore().booleanSetting("needsVerification", false).get());
    }

    @Test
    public void optionalLongSettingRoundTripThroughTheOtherPersistenceName() {
        // Uses the second persistence class on the same preferences, with a different store name.
        // This setting holds Guava's Optional rather than quince's.
        SettingsStore store = new SettingsStore(new SharedPreferencesSettingsPersistence(preferences),
                "facebookSessionGraph");
        store.optionalLongSetting("expires").set(com.google.common.base.Optional.of(1000L));
        assertEquals(com.google.common.base.Optional.of(1000L), store.optionalLongSetting("expires").get());

        store.optionalLongSetting("expires").set(com.google.common.base.Optional.<Long>absent());
        assertFalse(store.optionalLongSetting("expires").get().isPresent());
    }
}
