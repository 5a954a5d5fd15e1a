/*
 * Holds the app's login state. Credentials, channels and the session id live in LoginSettings; the
 * current UserBenefits is kept in a field, saved to default shared preferences and copied into
 * pmStatus and the ad module. The object also owns a TwitterWizard, Facebook helpers, a
 * BenefitsPoller and a SessionRefresher. A session id counts as valid only when a username is
 * stored and the refresher last confirmed that id, and the poller reads it through getSessionId.
 * saveSession stores login data and starts a refresh; a successful refresh calls loginUser, which
 * logs a built RemoteUser into the global LoginState and starts cache fetches, while a failed
 * refresh or logout runs clearSession. Screens that watch login changes get them through adapters
 * that post to the main thread.
 */
package tv.velbedex.loginmodule;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;
import quince.Preconditions;
import quince.Strings;
import quince.Verify;

import tv.velbedex.android.Utils;
import tv.velbedex.contentcache.AttendedEventGetter;
import tv.velbedex.contentcache.JoinedChannelGetter;
import tv.velbedex.fbconnect.FacebookClientGraph;
import tv.velbedex.objects.data.property.PropertyStore;
import tv.velbedex.settings.BooleanSetting;
import tv.velbedex.settings.SettingsStore;
import tv.velbedex.settings.SharedPreferencesPersistence;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.settings.FacebookHelper;
import tv.velbedex.utils.image.ImageRequester;

public abstract class VelbedexSession implements BenefitsPoller.SessionListener {
	private static final Logger log = LoggerFactory.getLogger(VelbedexSession.class);

	/**
	 * The poller and refresher receive this before the subclass constructor finishes; the poller's
	 * first fetch is only queued on its handler, so it runs after construction returns.
	 */
	public VelbedexSession(Context context, LoginSettings loginSettings, PropertyStore propertyStore) {
		this.context = context;
		this.loginSettings = loginSettings;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		twitterWizard = new TwitterWizard(context);
		facebookHelper = new FacebookHelper(preferences);
		facebookClient = new FacebookClientGraph(preferences);
		facebookCustomAccountSet = new SettingsStore(new SharedPreferencesPersistence(preferences), "velbedexSession")
				.booleanSetting(SettingsKey.FACEBOOK_CUSTOM_ACCOUNT_SET.name(), false);

		// Must come before the poller is built, so the poller starts from the stored benefits and
		// reports only a real change.
		loadBenefits();
		benefitsPoller = new BenefitsPoller(userBenefits, this);

		// Built last and does not refresh by itself; init starts the first refresh for a stored
		// id.
		sessionRefresher = new SessionRefresher(this, loginSettings);
	}
	
	/**
	 * Run once the session is built: a session id kept from an earlier run is confirmed with the
	 * server, which logs its user in again.
	 */
	public void init() {
		// With no stored id no request is sent, and the login status stays NotLoggedIn.
		if (!Strings.isNullOrEmpty(loginSettings.getSessionId())) {
			sessionRefresher.refreshSession();
		}
	}

	public void resumeImageLoader() {
		imageLoader.resume();
	}
	
	public enum SettingsKey {
		USERNAME, PASSWORD, PROFILEPICTURE, DEFAULT_SHOW, SHOWS, NEEDS_VERIFICATION, FACEBOOK_CUSTOM_ACCOUNT_SET, CATEGORIES, USERID, USER_BENEFITS, BROADCAST_TAGLINE
	}

	protected final Context context;
	public final TwitterWizard twitterWizard;
	public final FacebookHelper facebookHelper;
	/**
	 * The web view Facebook connection of the older screens, and whether the user connected an
	 * own account there.
	 */
	public final FacebookClientGraph facebookClient;
	/**
	 * Kept under the FACEBOOK_CUSTOM_ACCOUNT_SET key in a settings store named velbedexSession,
	 * default false.
	 */
	public final BooleanSetting facebookCustomAccountSet;

	private final LoginSettings loginSettings;
	private final SharedPreferences preferences;
	private final SessionRefresher sessionRefresher;
	private final BenefitsPoller benefitsPoller;
	private UserBenefits userBenefits;
	/**
	 * The membership view of the older screens; every benefits change is copied into it.
	 */
	final PremiumMembershipStatus pmStatus = new PremiumMembershipStatus();
	/**
	 * Keyed by listener, so each listener is wrapped once and its adapter can be found again for
	 * removal.
	 */
	private final Map<OnLoginStatusChangedListener, LoginStatusAdapter> loginStatusListeners = new HashMap<OnLoginStatusChangedListener, LoginStatusAdapter>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());


	/**
	 * Each change updates four places in order: the field, pmStatus, the stored set and the ad
	 * module's ad-free flag.
	 */
	private void setBenefits(UserBenefits benefits) {
		this.userBenefits = benefits;
		pmStatus.set(benefits);
		saveBenefits();
		DI.getComponent().adModule().setAdFree(benefits.isAdFreeView());
	}

	private void saveBenefits() {
		SharedPreferences.Editor editor = preferences.edit();
		// Only the names are stored, so after a restart loadBenefits rebuilds BASIC membership
		// with epoch dates.
		editor.putStringSet(SettingsKey.USER_BENEFITS.name(), userBenefits.getBenefits());
		// apply writes asynchronously and does not block.
		editor.apply();
	}
	
	private void loadBenefits() {
		// Defaults to an empty set when nothing was stored, which gives benefits with every flag
		// false.
		Set<String> benefits = preferences.getStringSet(SettingsKey.USER_BENEFITS.name(), Collections.<String>emptySet());
		userBenefits = new UserBenefits(benefits);
		pmStatus.set(userBenefits);
		DI.getComponent().adModule().setAdFree(userBenefits.isAdFreeView());
	}

	/**
	 * Clears all the values & resets the session data
	 */
	public void logout() {
		clearSession();
	}

	@Override
	public String getSessionId() {
		final String sessionId = loginSettings.getSessionId();
		final boolean noUsername = loginSettings.getUsername() == null;
		final boolean sessionNotValid = !sessionRefresher.isCurrentSession(sessionId);
		// For example, with a username stored, an id that the refresher has not confirmed yet, or
		// whose refresh failed, gives null; once the refresh succeeds, the same id is returned.
		return noUsername || sessionNotValid ? null : sessionId;
	}

	public void saveSession(String username, String password, String email, String sessionId, List<RemoteUser.UserChannel> channels, String profilePicture,
							@Nullable String displayName, String fullName, UserBenefits benefits) {
		// A save while a confirmed session exists counts as a relogin and keeps chat preferences;
		// otherwise any chat preferences left from an earlier user are wiped.
		boolean relogin = getSessionId() != null;
		if (!relogin) {
			clearChatPreferences();
		}
		loginSettings.setUsername(Utils.trim(username));
		loginSettings.setPassword(password);
		loginSettings.setNeedsVerification(false);
		loginSettings.setEmail(email);
		loginSettings.setDisplayName(displayName);
		loginSettings.setFullName(fullName);
		// channels must be non-null, since copying a null list throws; the stored copy cannot be
		// modified.
		loginSettings.setRooms(Collections.unmodifiableList(new ArrayList<RemoteUser.UserChannel>(channels)));
		loginSettings.setProfilePictureUrl(profilePicture);
		loginSettings.setSessionId(sessionId);
		setBenefits(benefits);
		// Stores the new id, but getSessionId keeps returning null until this asynchronous refresh
		// succeeds and loginUser runs.
		sessionRefresher.refreshSession();
	}

	public void saveSession(RemoteUser remoteUser, String password) {
		// Benefits are built from raw names, so the membership details take their defaults.
		saveSession(remoteUser.userName, password, remoteUser.email, remoteUser.sessionId, remoteUser.channels, remoteUser.profilePicture, remoteUser.displayName, remoteUser.fullName, new UserBenefits(remoteUser.benefits));
	}

	public void setUsername(String username) {
		// A new username wipes the other account fields and the stored id, so getSessionId returns
		// null at once even though the refresher still remembers the old id.
		loginSettings.setUsername(Utils.trim(username));
		loginSettings.setPassword(null);
		loginSettings.setEmail(null);
		loginSettings.setDisplayName(null);
		loginSettings.setFullName(null);
		loginSettings.setSessionId(null);
	}

	public void clearPassword() {
		loginSettings.setPassword(null);
	}

	// region: Simple Getters..
	public String getUsername() {
		return loginSettings.getUsername();
	}

	public String getEmail() {
		return loginSettings.getEmail();
	}

	@Nullable
	public String getDisplayName() {
		return loginSettings.getDisplayName();
	}

	public String getFullName() {
		return loginSettings.getFullName();
	}

	public String getPassword() {
		return loginSettings.getPassword();
	}

	public boolean isNeedsVerification() {
		return loginSettings.isNeedsVerification();
	}
	// endregion

	public List<RemoteUser.UserChannel> getChannels() {
		return loginSettings.getRooms();
	}

	public void setChannel(RemoteUser.UserChannel channel) {
		// Throws on null; clearChannel clears the default channel.
		Preconditions.checkNotNull(channel);
		loginSettings.setDefaultRoom(channel);
	}

	public void clearChannel() {
		loginSettings.setDefaultRoom(null);
	}

	public Optional<RemoteUser.UserChannel> getChannel() {
		return loginSettings.getDefaultRoom();
	}

	public void resetSession() {
		// The refresh then runs with the id just cleared, and its outcome either logs the user in
		// again or clears the whole session.
		loginSettings.setSessionId(null);
		sessionRefresher.refreshSession();
	}
	
	void loginUser(String sessionId) {
		String username = loginSettings.getUsername();
		LoginState loginState = DI.getComponent().loginState();
		boolean userLoggedIn = loginState.isLoggedIn();
		// TextUtils.equals treats two nulls as equal.
		boolean sessionChanged = userLoggedIn && !TextUtils.equals(sessionId, loginState.getUser().sessionId);
		// Does nothing when already logged in with the same id, so the 15-minute refreshes neither
		// log in again nor fetch the caches again.
		if (!userLoggedIn || sessionChanged) {
			if (userLoggedIn) {
				loginState.logout();
			}
			RemoteUser remoteUser = buildRemoteUser(this, sessionId);
			// buildRemoteUser returns null when no username is stored.
			Verify.verifyNotNull(remoteUser, "A valid user is mandatory here!");
			loginState.login(remoteUser);
			// The followed and attended caches are filled from the server for the new session.
			Executor executor = DI.getComponent().executor();
			// Both fetches run on the shared executor with the new id and the username read before
			// the login.
			executor.execute(new JoinedChannelGetter(sessionId, username));
			executor.execute(new AttendedEventGetter(sessionId, username));
		}
	}
	
	public void clearSession() {
		// Chat preferences are cleared only when a confirmed session existed.
		if (getSessionId() != null) {
			clearChatPreferences();
		}
		// Pushes an empty benefit set to the store, pmStatus and the ad module, so ads are no
		// longer switched off.
		setBenefits(new UserBenefits(null));

		LoginState loginState = DI.getComponent().loginState();
		if (loginState.isLoggedIn()) {
			loginState.logout();
		}
		// disconnect leaves the custom-account flag false, so an injected Twitter token can be
		// applied again.
		twitterWizard.disconnect();
		loginSettings.resetAll();
		facebookHelper.logout();
		// Nulls the id explicitly after resetAll, so it ends null whatever resetAll covers.
		loginSettings.setSessionId(null);
	}
	

	/**
	 * Returns null when there is no session or no username; otherwise copies the stored account
	 * fields into a new RemoteUser.
	 */
	private static RemoteUser buildRemoteUser(@Nullable VelbedexSession session, String sessionId) {
		if (session == null || Strings.isNullOrEmpty(session.getUsername())) {
			return null;
		}
		Verify.verifyNotNull(sessionId, "SessionId can not be null at this point. As the user should be logged in and have a valid session id.");
		String userName = session.getUsername();
		String displayName = session.getDisplayName();
		String email = session.getEmail();
		String fullName = session.getFullName();
		// Only the names go into the user; membership details are not carried over.
		Set<String> benefits = session.userBenefits.getBenefits();
		String profilePicture = session.loginSettings.getProfilePictureUrl();
		// The Twitter account is always built empty here.
		RemoteUser.TwitterAccount twitterAccount = new RemoteUser.TwitterAccount(null, null);
		List<RemoteUser.UserChannel> channels = session.getChannels();
		return new RemoteUser(sessionId, displayName, fullName, userName, email, benefits, profilePicture, twitterAccount, channels);
	}

	// region: BenefitsPoller.SessionListener impl

	@Override
	public void onBenefitsChanged(UserBenefits benefits) {
		// The poller compares against its own copy, which does not see benefits set by saveSession
		// or clearSession, so this second check avoids redundant writes.
		if (!benefits.equals(userBenefits)) {
			setBenefits(benefits);
		}
	}

	// endregion

	// region: login status and membership of the older screens

	/**
	 * LoggedIn once the stored session id was confirmed by a refresh, NotLoggedIn without a stored
	 * id, Unknown while a stored id still waits for its refresh.
	 */
	public LoginStatus getLoginStatus() {
		// A confirmed id means LoggedIn; for example, a stored id whose refresh is still pending
		// gives Unknown below, and no stored id gives NotLoggedIn.
		if (getSessionId() != null) {
			return LoginStatus.LoggedIn;
		}
		return Strings.isNullOrEmpty(loginSettings.getSessionId()) ? LoginStatus.NotLoggedIn : LoginStatus.Unknown;
	}

	/**
	 * The confirmed session id, or null; it never waits for a refresh.
	 */
	public String getSessionIdNonBlocking() {
		return getSessionId();
	}

	/**
	 * The account's login name, which identifies the user.
	 */
	public String getUserId() {
		return getUsername();
	}

	public PremiumMembershipStatus getPremiumMembershipStatus() {
		return pmStatus;
	}

	public void setPremiumMembershipStatus(UserBenefits benefits) {
		pmStatus.set(benefits);
	}

	/**
	 * The listener hears every login and logout, on the main thread, and at once the current state
	 * unless a stored session is still being confirmed.
	 */
	public void addOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
		// Adding a listener that is already registered has no effect.
		if (!loginStatusListeners.containsKey(listener)) {
			LoginStatusAdapter adapter = new LoginStatusAdapter(listener);
			loginStatusListeners.put(listener, adapter);
			DI.getComponent().loginState().addListener(adapter);
		}
	}

	public void removeOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
		LoginStatusAdapter adapter = loginStatusListeners.remove(listener);
		if (adapter != null) {
			// Set before removal so that notifications already posted but not yet run skip the
			// listener.
			adapter.removed = true;
			DI.getComponent().loginState().removeListener(adapter);
		}
	}

	private final class LoginStatusAdapter implements LoginState.LoginStateListener {
		private final OnLoginStatusChangedListener listener;
		private boolean firstCall = true;
		private boolean removed;

		LoginStatusAdapter(OnLoginStatusChangedListener listener) {
			this.listener = listener;
		}

		@Override
		public void onLoginStateChanged(boolean loggedIn, RemoteUser user) {
			// Only the first call can be skipped: a logged-out report while a stored id still
			// awaits its refresh is dropped, so the listener does not see a premature NotLoggedIn.
			boolean skip = firstCall && !loggedIn && getLoginStatus() == LoginStatus.Unknown;
			firstCall = false;
			if (!skip) {
				final LoginStatus status = loggedIn ? LoginStatus.LoggedIn : LoginStatus.NotLoggedIn;
				// The user is read only when logged in; a logout reports a null id.
				final String sessionId = loggedIn ? user.sessionId : null;
				// Posted, so a listener may remove itself from inside the callback.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!removed) {
							listener.onLoginStatusChanged(status, sessionId);
						}
					}
				});
			}
		}
	}

	// endregion

	private void clearChatPreferences() {
		// Empties the whole private CHAT_SHARED_PREFERENCES file, asynchronously through apply.
		context.getSharedPreferences("CHAT_SHARED_PREFERENCES", Context.MODE_PRIVATE).edit().clear().apply();
	}

	/**
	 * Hands each loaded bitmap to the pending listener once, then forgets that listener, so every
	 * load needs a listener of its own.
	 */
	private ImageRequester imageLoader = new ImageRequester(this) {
		
		@Override
		public void onImageLoaded(String url, Bitmap bmp) {
			// Only one listener is pending, so a second loadProfilePicture before the image
			// arrives replaces the first listener.
			if(profilePictureListener != null) {
				profilePictureListener.onProfilePictureAvailable(bmp);
				profilePictureListener = null;
			}
		}
	};
	private ProfilePictureListener profilePictureListener;

	public interface ProfilePictureListener {
		void onProfilePictureAvailable(Bitmap bmp);
	}
	
	public Bitmap loadProfilePicture(ProfilePictureListener listener) {
		profilePictureListener = listener;
		// Returns whatever getImage returns at once; the listener is called only through
		// onImageLoaded.
		return imageLoader.getImage(loginSettings.getProfilePictureUrl());
	}

	public void setNeedsVerification(boolean needsVerification) {
		loginSettings.setNeedsVerification(needsVerification);
	}
}
