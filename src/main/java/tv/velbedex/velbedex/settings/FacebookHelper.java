/*
 * Wraps the Facebook SDK's current access token and LoginManager, and keeps a share-to-Facebook
 * flag that is stored in SharedPreferences. Each connection and permission check reads the SDK's
 * current token on every call and caches nothing. The share flag is loaded in the constructor and
 * written back by setSharing. isSharing combines that flag with a live token. refreshAccessToken
 * throttles refresh requests to one per day per instance.
 */
package tv.velbedex.velbedex.settings;

import android.app.AlarmManager;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.velbedex.BroadcasterSession;

public class FacebookHelper implements Serializable {
	public static final String PERMISSION_READ_PUBLIC_PROFILE = "public_profile";
	public static final String PERMISSION_READ_EMAIL = "email";
	public static final String PERMISSION_WRITE_PUBLISH = "publish_actions";

	private static final Logger logger = LoggerFactory.getLogger(FacebookHelper.class);

	private final SharedPreferences settings;

	private boolean sharing;
	/**
	 * Time of the last refresh request, in milliseconds. It starts at 0, so the first call that
	 * finds a token always triggers a refresh.
	 */
	private long lastAccessTokenRefresh = 0;

	public FacebookHelper(SharedPreferences settings) {
		this.settings = settings;
		// Defaults to false when the key has never been written.
		sharing = settings.getBoolean(BroadcasterSession.SettingsKey.SHARE_FACEBOOK_CHECKED.name(), false);
	}

	public boolean isConnected() {
		// Connected means a token exists and has not expired.
		return AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired();
	}

	/**
	 * The same check as isConnected with isExpired() taken the other way. With a token, exactly one of the
	 * two is true. With none, both are false.
	 */
	public boolean isConnectedButExpired() {
		return AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().isExpired();
	}
	
	public void logout() {
		try {
			LoginManager.getInstance().logOut();
		} catch (Exception e) {
			// failures while logging out are ignored
		}
	}

	public String getAccessToken() {
		// Returns null when there is no token. An expired token's string is still returned.
		return AccessToken.getCurrentAccessToken() != null ? AccessToken.getCurrentAccessToken().getToken() : null;
	}

	/**
	 * Returns true only if publish_actions is among the granted permissions. Expiry is not
	 * checked.
	 */
	public boolean canPublish() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null) return false;
		Set<String> permissions = accessToken.getPermissions();
		return (permissions.contains(PERMISSION_WRITE_PUBLISH));
	}
	
	public void login(Fragment fragment) {
		// Only the publish permission is requested. The outcome reaches whatever callback is
		// registered on the LoginManager singleton, such as the one in SettingsAccountDelegate.
		LoginManager.getInstance().logInWithPublishPermissions(fragment, Arrays.asList(PERMISSION_WRITE_PUBLISH));
	}

	public boolean isSharing() {
		// The stored flag can be true while this returns false, for example after the token
		// expires.
		return isConnected() && sharing;
	}

	public void setSharing(boolean sharing) {
		this.sharing = sharing;
		// The field is updated first, and commit() then writes the preference synchronously.
		settings.edit().putBoolean(BroadcasterSession.SettingsKey.SHARE_FACEBOOK_CHECKED.name(), this.sharing).commit();
	}

	public boolean refreshAccessToken() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		long currentTime = System.currentTimeMillis();

		// Example: with the last refresh at 0, any current time above 86,400,000 ms refreshes.
		// After a refresh at T, the next one waits until after T + 86,400,000. With no token, the
		// method returns false and leaves the timestamp unchanged.
		boolean needRefresh = token != null && currentTime > lastAccessTokenRefresh + AlarmManager.INTERVAL_DAY;
		String.format("refreshAccessToken: token: %s, need: %s, curr: %s, last: %s", token, needRefresh, currentTime, lastAccessTokenRefresh);

		if (needRefresh) {
			// The request runs asynchronously, so a true return means a refresh was started, not
			// that it succeeded.
			AccessToken.refreshCurrentAccessTokenAsync();
			lastAccessTokenRefresh = currentTime;
		}

		return needRefresh;
	}
	
}
