/*
 * Persists Facebook app credentials and the user session (API key, secret, access token, user id,
 * profile image URL and expiry) as settings in SharedPreferences, with string values passed
 * through CryptoConverter. Construction first migrates values from older flat preference keys,
 * then clears every string setting if the stored expiry has passed. Expiry is in seconds since the
 * epoch, and an absent value means the session never expires. Setters return this so calls can be
 * chained. initializeForApp and logout both stamp the expiry with the current second, which makes
 * isInitializedSession false at once. On a later construction that same stamp is in the past, so
 * the key and secret are cleared as well.
 */
package tv.velbedex.fbconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.Serializable;

import tv.velbedex.converters.CryptoConverter;
import tv.velbedex.settings.Setting;
import tv.velbedex.settings.SettingsStore;
import tv.velbedex.settings.SharedPreferencesSettingsPersistence;

/**
 * Stores Facebook session data in SharedPreferences.
 * 
 */
public class FacebookSessionGraph implements Serializable {

    /**
     * Every setting below is created from this store, under the "facebookSessionGraph" name.
     */
    private final SettingsStore settingsStore;

    private final Setting<String> apiKey;
    private final Setting<String> apiSecret;

    private final Setting<String> graphApiAccessToken;
    private final Setting<String> uId;
    /**
     * Seconds since the epoch; Optional.absent means no expiry.
     */
    private final Setting<Optional<Long>> expires;
    private final Setting<String> profileImageUrl;

    /**
     * Constructor
     * @param context application context (default SharedPrefs will be used)
     */
    public FacebookSessionGraph(Context context) {
    	this(PreferenceManager.getDefaultSharedPreferences(context));
    }

	/**
     * Constructor
     * @param preferences SharedPreferences used to store the session data
     */
    public FacebookSessionGraph(SharedPreferences preferences) {
        SharedPreferencesSettingsPersistence persistence =
                new SharedPreferencesSettingsPersistence(preferences);
        settingsStore = new SettingsStore(persistence, "facebookSessionGraph");

        // Used for all string settings; expires is stored without it.
        CryptoConverter cryptoConverter = new CryptoConverter();
        expires = settingsStore.optionalLongSetting("expires");
        apiKey = settingsStore.setting("apiKey", "", cryptoConverter);
        apiSecret = settingsStore.setting("apiSecret", "", cryptoConverter);
        graphApiAccessToken = settingsStore.setting("accessToken", "", cryptoConverter);
        uId = settingsStore.setting("uId", "", cryptoConverter);
        profileImageUrl = settingsStore.setting("profileImageUrl", "", cryptoConverter);

        // Runs after the settings exist and before the expiry check, so migrated values are also
        // subject to that check.
        Migrate.migrate(this, preferences);

        long currentTime = System.currentTimeMillis() / 1000;
        // Example: expires 500 with now 600 gives invalid and clears the strings; expires itself
        // is left stored.
        boolean valid = !expires.get().isPresent() || expires.get().get().longValue() > currentTime;
        if (!valid) {
        	apiKey.unset();
        	apiSecret.unset();
        	graphApiAccessToken.unset();
        	uId.unset();
        	profileImageUrl.unset();
        }
    }

    /**
     * Returns whether the API key and secret are available for the session.
     * @return True if the API key and secret are available.
     */
    public boolean isInitializedForApp() {
	    return !Strings.isNullOrEmpty(apiKey.get()) && !Strings.isNullOrEmpty(apiSecret.get());
    }
    
    /**
     * Returns whether the session is currently authorized.
     * @return True if the session is currently authorized.
     */
    public boolean isInitializedSession() {
        final long now = System.currentTimeMillis() / 1000;

        boolean sessionAvailable =
            !expires.get().isPresent() || expires.get().get().longValue() > now;

        // Example: expires 700 with now 600 plus a non-empty token gives true; once now reaches
        // 700 it is false.
        return sessionAvailable && !Strings.isNullOrEmpty(graphApiAccessToken.get());
    }

    /**
     * Sets the API key and secret, clears the rest of the session data and persists it
     * in SharedPreferences. Returns result to make this method "chainable".
     * @param iApiKey API key.
     * @param iApiSecret API secret.
     * @return Updated session.
     */
    public FacebookSessionGraph initializeForApp(
    		final String iApiKey, final String iApiSecret) {

    	apiKey.set(iApiKey);
    	apiSecret.set(iApiSecret);
    	
    	graphApiAccessToken.unset();
        uId.unset();
        // Stamping the expiry with now makes the session unavailable until setAccessToken stores a
        // new expiry.
        expires.set(Optional.of(System.currentTimeMillis() / 1000));
        profileImageUrl.unset();

        return this;
    }

    public FacebookSessionGraph setSession(String userId) {
        this.uId.set(userId);
        return this;
    }

    /**
     * Passing Optional.absent stores a token that never expires.
     */
    public FacebookSessionGraph setAccessToken(final String accessToken, final Optional<Long> aExpires) {
    	this.graphApiAccessToken.set(accessToken);
    	this.expires.set(aExpires);

    	return this;
    }

    public FacebookSessionGraph setProfileImageUrl(final String aProfileImageUrl) {
        this.profileImageUrl.set(aProfileImageUrl);
        return this;
    }

    /**
     * Clears the session data and SharedPreferences.
     */
    public void logout() {
        apiKey.unset();
        apiSecret.unset();
        graphApiAccessToken.unset();
        uId.unset();
        // Same expiry stamp as initializeForApp, so the session reads as unavailable right away.
        expires.set(Optional.of(System.currentTimeMillis() / 1000));
        profileImageUrl.unset();
    }

    public String getApiKey() {
        return apiKey.get();
    }

    public String getApiSecret() {
        return apiSecret.get();
    }
    
    /**
     * Returns the user id.
     * @return User id.
     */
    public String getUId() {
    	return uId.get();
    }
    
    /**
     * Returns the access token, used for Facebook Graph API.
     * @return Access token.
     */
    public String getAccessToken() {
        return graphApiAccessToken.get();
    }
    
    /**
     * Returns the url of the profile picture, retrieved from Facebook Graph API.
     * @return Url.
     */
    public String getProfileImageUrl() {
        return profileImageUrl.get();
    }

    /**
     * Returns string representation of the session data.
     */
    @Override
    public String toString() {
        // Omits the key, secret and token; only uId and expires are printed.
        final StringBuffer str = new StringBuffer();
        str.append(FacebookSessionGraph.class.getSimpleName()).append("\n\t");
        str.append("uId: ").append(uId.get()).append("\n\t");
        str.append("expires: ").append(expires.get()).append("\n\t");

        return str.toString();
    }
    
    private static final class Migrate {
    
    	private static final String PREFKEY_FB_APIKEY = "KEY_FB_APIKEY";
    	private static final String PREFKEY_FB_APISECRET = "KEY_FB_APISECRET";
    	private static final String PREFKEY_FB_ACCESSTOKEN = "KEY_FB_ACCESSTOKEN";
    	private static final String PREFKEY_FB_UID = "KEY_FB_UID";
    	private static final String PREFKEY_FB_PROFILEIMAGEURL = "KEY_FB_PROFILEIMAGEURL";
    	private static final String PREFKEY_FB_EXPIRATIONDATE = "KEY_FB_EXPIRATIONDATE";
    	
        /**
         * Does nothing when key, token and secret are all non-empty. Otherwise every setting is
         * overwritten from its legacy key, including ones already set, and empty legacy values
         * unset them. Each legacy key is then removed.
         */
        static final void migrate(final FacebookSessionGraph facebookSession, final SharedPreferences preferences) {
            if (isSessionOk(facebookSession)) {
            	return;
            }
        	
        	final SharedPreferences.Editor editor = preferences.edit();
        	
        	final String apiKeyOld = preferences.getString(PREFKEY_FB_APIKEY, null);
        	if (!Strings.isNullOrEmpty(apiKeyOld)) {
        		facebookSession.apiKey.set(apiKeyOld);
        	} else {
        		facebookSession.apiKey.unset();
        	}
        	editor.remove(PREFKEY_FB_APIKEY);
        	
        	final String apiSecretOld = preferences.getString(PREFKEY_FB_APISECRET, null);
        	if (!Strings.isNullOrEmpty(apiSecretOld)) {
        		facebookSession.apiSecret.set(apiSecretOld);
        	} else {
        		facebookSession.apiSecret.unset();
        	}
        	editor.remove(PREFKEY_FB_APISECRET);
        	
        	final String accessTokenOld = preferences.getString(PREFKEY_FB_ACCESSTOKEN, null);
        	if (!Strings.isNullOrEmpty(accessTokenOld)) {
        		facebookSession.graphApiAccessToken.set(accessTokenOld);
        	} else {
        		facebookSession.graphApiAccessToken.unset();
        	}
        	editor.remove(PREFKEY_FB_ACCESSTOKEN);
        	
        	final String uIdOld = preferences.getString(PREFKEY_FB_UID, null);
        	if (!Strings.isNullOrEmpty(uIdOld)) {
        		facebookSession.uId.set(uIdOld);
        	} else {
        		facebookSession.uId.unset();
        	}
        	editor.remove(PREFKEY_FB_UID);
        	
        	final String profilePictureOld = preferences.getString(PREFKEY_FB_PROFILEIMAGEURL, null);
        	if (!Strings.isNullOrEmpty(profilePictureOld)) {
        		facebookSession.profileImageUrl.set(profilePictureOld);
        	} else {
        		facebookSession.profileImageUrl.unset();
        	}
        	editor.remove(PREFKEY_FB_PROFILEIMAGEURL);
        	
        	// A missing legacy expiry reads as 0 and becomes an absent expiry, meaning no expiry.
        	final Long expirationOld = preferences.getLong(PREFKEY_FB_EXPIRATIONDATE, 0);
        	if (expirationOld == 0) {
        		facebookSession.expires.unset();
        	} else {
        		facebookSession.expires.set(Optional.of(expirationOld));
        	}
        	editor.remove(PREFKEY_FB_EXPIRATIONDATE);
        	
        	// commit writes the legacy key removals synchronously.
        	editor.commit();
        	
        	if (!isSessionOk(facebookSession)) {
        		// If the legacy data lacked the key, token or secret, the whole session is wiped
        		// and its expiry stamped.
        		facebookSession.logout();
        	}
        }
        
        static final boolean isSessionOk(final FacebookSessionGraph session) {
        	return !Strings.isNullOrEmpty(session.apiKey.get()) &&
        		   !Strings.isNullOrEmpty(session.graphApiAccessToken.get()) &&
        		   !Strings.isNullOrEmpty(session.apiSecret.get());
        }
    }
}
