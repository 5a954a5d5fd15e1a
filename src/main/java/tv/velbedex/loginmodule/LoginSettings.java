/*
 * Keeps the signed-in user's login and profile data as persistent settings. The constructor builds
 * one Setting per value from a shared SettingsStore, getters read them, and setters write them
 * through putSetting, which turns null into unset. Six string values share one
 * StringCryptoConverter, display name and default room are wrapped in Optional, and the default
 * room's converter is chained onto a ChannelCodeConverter built from the rooms setting, so it
 * depends on the rooms list. resetAll unsets every one of the ten settings.
 */
package tv.velbedex.loginmodule;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import quince.Optional;

import tv.velbedex.converter.OptionalConverter;
import tv.velbedex.converter.StringCryptoConverter;
import tv.velbedex.ve.remoteservice.data.RemoteUser.UserChannel;
import tv.velbedex.settings.BooleanSetting;
import tv.velbedex.settings.Setting;
import tv.velbedex.settings.SettingsStore;
import tv.velbedex.settings.SharedPreferencesPersistence;

/**
 * Singleton login store. Every value lives in the default SharedPreferences through a
 * SettingsStore under "velbedex", so a new instance reads what an earlier one wrote.
 */
@Singleton
public class LoginSettings {

    private final Setting<String> username;
    private final Setting<String> password;
    private final Setting<String> sessionId;
    private final Setting<String> email;
    private final Setting<String> fullName;
    /**
     * Stored as an Optional so that "no display name" is a stored state of its own rather than an
     * empty string.
     */
    private final Setting<Optional<String>> displayName;
    private final Setting<String> profilePictureUrl;
    private final Setting<List<UserChannel>> rooms;
    private final Setting<Optional<UserChannel>> defaultRoom;
    private final BooleanSetting needsVerification;

    /**
     * Builds each Setting with its key, default and converter. Values persist under these key
     * strings, so renaming a key means values stored under the old key are no longer read.
     */
    @Inject
    public LoginSettings(Context appContext) {
        SettingsStore settingsStore = createSettingsStore(appContext);

        StringCryptoConverter cryptoConverter = new StringCryptoConverter();
        username = settingsStore.setting("username", "", cryptoConverter);
        password = settingsStore.setting("password", "", cryptoConverter);
        sessionId = settingsStore.setting("sessionId", "", cryptoConverter);
        email = settingsStore.setting("email", "", cryptoConverter);
        fullName = settingsStore.setting("fullName", "", cryptoConverter);
        displayName = settingsStore.setting("displayName", Optional.<String>absent(), new OptionalConverter<String>());
        profilePictureUrl = settingsStore.setting("profilePictureUrl", "", cryptoConverter);

        // The one shared default list is wrapped as unmodifiable so no caller can change it
        // through this reference.
        List<UserChannel> defaultRooms = Collections.unmodifiableList(new ArrayList<UserChannel>());
        // Channel lists go through a ChannelListConverter that wraps the same crypto converter
        // used for the strings.
        rooms = settingsStore.setting("rooms", defaultRooms, new ChannelListConverter(cryptoConverter));
        // The value goes through OptionalConverter and then a ChannelCodeConverter that is given
        // the rooms setting, so rooms must be created before this line.
        defaultRoom = settingsStore.setting("defaultRoom", Optional.<UserChannel>absent(),
                new OptionalConverter<UserChannel>()
                        .andThen(new ChannelCodeConverter(rooms)));

        needsVerification = settingsStore.booleanSetting("needsVerification", false);
    }

    private SettingsStore createSettingsStore(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferencesPersistence persistence = new SharedPreferencesPersistence(preferences);
        return new SettingsStore(persistence, "velbedex");
    }

    public String getUsername() {
        return username.get();
    }

    public String getPassword() {
        return password.get();
    }

    public String getSessionId() {
        return sessionId.get();
    }

    public String getEmail() {
        return email.get();
    }

    public String getFullName() {
        return fullName.get();
    }

    /**
     * Returns null when no display name is stored, unlike the other string getters, whose defaults
     * are empty strings.
     */
    public String getDisplayName() {
        return displayName.get().orNull();
    }

    public String getProfilePictureUrl() {
        return profilePictureUrl.get();
    }

    public List<UserChannel> getRooms() {
        return rooms.get();
    }

    public Optional<UserChannel> getDefaultRoom() {
        return defaultRoom.get();
    }

    public boolean isNeedsVerification() {
        return needsVerification.get();
    }

    public void setUsername(String username) {
        putSetting(this.username, username);
    }

    public void setPassword(String password) {
        putSetting(this.password, password);
    }

    public void setSessionId(String sessionId) {
        putSetting(this.sessionId, sessionId);
    }

    public void setEmail(String email) {
        putSetting(this.email, email);
    }

    public void setFullName(String fullName) {
        putSetting(this.fullName, fullName);
    }

    /**
     * A null name becomes an absent Optional. Optional.fromNullable never returns null, so
     * putSetting stores it with set rather than unset; the same holds for setDefaultRoom.
     */
    public void setDisplayName(String displayName) {
        putSetting(this.displayName, Optional.fromNullable(displayName));
    }

    public void setProfilePictureUrl(String profilePictureUrl) {
        putSetting(this.profilePictureUrl, profilePictureUrl);
    }

    public void setRooms(List<UserChannel> rooms) {
        putSetting(this.rooms, rooms);
    }

    public void setDefaultRoom(UserChannel defaultRoom) {
        putSetting(this.defaultRoom, Optional.fromNullable(defaultRoom));
    }

    /**
     * Calls set directly because a primitive boolean can never be null, so putSetting is not
     * needed.
     */
    public void setNeedsVerification(boolean needsVerification) {
        this.needsVerification.set(needsVerification);
    }

    /**
     * Null is never passed to set and unsets the setting instead; for example, setUsername(null)
     * unsets "username" rather than storing null.
     */
    private <T> void putSetting(Setting<T> setting, T value) {
        if (value != null) {
            setting.set(value);
        } else {
            setting.unset();
        }
    }

    /**
     * Unsets all ten settings, including the boolean needsVerification and the Optional-wrapped
     * ones.
     */
    public void resetAll() {
        username.unset();
        password.unset();
        sessionId.unset();
        email.unset();
        fullName.unset();
        displayName.unset();
        profilePictureUrl.unset();
        rooms.unset();
        defaultRoom.unset();
        needsVerification.unset();
    }

    /**
     * Returns the key the default room is stored under, taken from the Setting object rather than
     * repeated as a literal.
     */
    public String getDefaultRoomKey() {
        return defaultRoom.getKey();
    }
}
