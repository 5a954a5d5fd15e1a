/*
 * Wraps a Twitter client together with two persisted flags: whether the user linked an own account
 * and whether sharing is checked. The flags are read from shared preferences on construction,
 * reloaded whenever either key changes, and written back through SettingsEditor by each setter.
 * Linking an account takes two steps: startAuthorization fetches a request token, the user opens
 * the authenticate URL, and completeAuthorization exchanges the pin and sets both flags. A token
 * supplied from outside is used only while no own account is linked.
 */
package tv.velbedex.loginmodule;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Strings;

import tv.velbedex.twitterapi.TwitterClient;
import tv.velbedex.utils.Result;
import tv.velbedex.utils.SingletonHolder;

public class TwitterWizard implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private final static Logger log = LoggerFactory.getLogger(TwitterWizard.class); 

	private final TwitterClient twitterClient; 
	private final SharedPreferences preferences;
	
	private boolean customAccountSet;
	private boolean shareChecked;

	public TwitterWizard(Context context) {
		// Uses the app's default shared preferences; the package-private constructor lets
		// preferences and client be passed in.
		this(PreferenceManager.getDefaultSharedPreferences(context), new TwitterClient(context));
	}
	
	TwitterWizard(SharedPreferences preferences, TwitterClient twitterClient) {
		this.preferences = preferences;
		this.twitterClient = twitterClient;
		loadSettings();
		// Registered after the first load, so later changes, including commits from this object,
		// reload the matching field.
		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	private void loadSettings() {
		loadCustomAccountSetting();
		loadShareSetting();
	}
	
	public void applyAccessToken(String token, String secret) {
		// Applies the token only while no own account is linked and both parts are non-empty; it
		// leaves the custom-account flag false, so a later call can replace it.
		if(!isCustomAccountSet() && !Strings.isNullOrEmpty(token) && !Strings.isNullOrEmpty(secret)) {
			twitterClient.getSession().setAccessTokenData(token, secret);
			setShareChecked(true);
		}
	}

	public void logout() {
		// The flag is set true before logging out, so until disconnect resets it, applyAccessToken
		// ignores supplied tokens.
		setCustomAccountSet(true);
		twitterClient.logout();
		// Rewrites both flags; shareChecked keeps its current value.
		new SettingsEditor().putAll().commit();
	}
	
	public void disconnect() {
		logout();
		setCustomAccountSet(false);
	}

	public boolean startAuthorization() {
		return twitterClient.requestRequestToken();
	}

	public boolean completeAuthorization(String pin) {
		// The pin comes from the authenticate page, so startAuthorization must have succeeded
		// earlier.
		boolean success = twitterClient.requestAccessToken(pin);
		if(success) {
			setCustomAccountSet(true);
			setShareChecked(true);
		}
		return success;
	}

	public String getAuthenticateUrl() {
		return twitterClient.getAuthenticateUrlString();
	}
	
	private void setCustomAccountSet(boolean customAccountSet) {
		this.customAccountSet = customAccountSet;
		new SettingsEditor().putCustomAccountSet().commit();
	}
	
	public void setShareChecked(boolean shareChecked) {
		this.shareChecked = shareChecked;
		new SettingsEditor().putShareChecked().commit();
	}

	public boolean isCustomAccountSet() {
		return customAccountSet;
	}
	
	public boolean isSessionInitialized() {
		return twitterClient.getSession().isInitializedSession();
	}
	
	public boolean isShareReady() {
		// Ready only when the client session is initialised and the user has sharing checked.
		return isSessionInitialized() && shareChecked;
	}
	
	public boolean sendStatus(String message) {
		// On failure the result and its error are logged separately.
		Result<Exception, SingletonHolder> r = twitterClient.sendStatusUpdate(message);
		if ( r.isSuccess() ) {
			log.info("message sent: {}", message);
			return true;
		} else {
			log.warn("error [{}] while sending message: {}", r, message);
			log.warn("{}", r.getError());
			return false;
		}
	}
	
	private void loadCustomAccountSetting() {
		customAccountSet = preferences.getBoolean(SettingsKey.TWITTER_CUSTOM_ACCOUNT_SET.name(), false);
	}
	
	private void loadShareSetting() {
		shareChecked = preferences.getBoolean(SettingsKey.SHARE_TWITTER_CHECKED.name(), false);
	}
	
	@Override
	public String toString() {
		return twitterClient.getSession().toString();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys written by other parts of the app are not SettingsKey names; valueOf throws for
		// them, which is ignored, leaving null.
		SettingsKey changedKey = null;
		try {
			changedKey = SettingsKey.valueOf(key);
		} catch (IllegalArgumentException e) {}
		
		if(changedKey != null) {
			switch(changedKey) {
			case SHARE_TWITTER_CHECKED: loadShareSetting(); break;
			case TWITTER_CUSTOM_ACCOUNT_SET: loadCustomAccountSetting(); break;
			}
		}
		
	}
	
	enum SettingsKey {
		TWITTER_CUSTOM_ACCOUNT_SET,
		SHARE_TWITTER_CHECKED;
	}
	
	/**
	 * Each instance opens one editor; the put methods write the current field values, so a setter
	 * assigns its field before creating the editor.
	 */
	class SettingsEditor {

		private final SharedPreferences.Editor editor;

		private SettingsEditor() {
			editor = preferences.edit();
		}

		private SettingsEditor putCustomAccountSet() {
			editor.putBoolean(SettingsKey.TWITTER_CUSTOM_ACCOUNT_SET.name(), customAccountSet);
			return this;
		}

		private SettingsEditor putShareChecked() {
			editor.putBoolean(SettingsKey.SHARE_TWITTER_CHECKED.name(), shareChecked);
			return this;
		}

		private SettingsEditor putAll() {
			return putCustomAccountSet().putShareChecked();
		}

		private void commit() {
			// commit writes synchronously on the calling thread.
			editor.commit();
		}
	}
}
