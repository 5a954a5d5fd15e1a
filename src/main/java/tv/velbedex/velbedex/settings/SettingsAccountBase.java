/*
 * Drives the account section of a preference screen and keeps its checkboxes in step with the
 * BroadcasterSession. The constructor looks up each preference by the name of a LocalPreferenceKey
 * constant, registers itself as the click listener and re-shows any confirmation dialog recorded
 * in the static visibleDialogId. Clicks go through onPreferenceClick to handlers that check the
 * network, show dialogs or start login activities with startActivityForResult, and the host
 * activity must pass those results to onActivityResult. Login status changes come in through
 * onLoginStatusChanged and are posted to a Handler, which swaps the login and logout entries and
 * rebuilds the Facebook and Twitter checkboxes from the session's ShareUploadData and
 * twitterWizard.
 */
package tv.velbedex.velbedex.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.Toast;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.Utils;
import tv.velbedex.fbconnect.FacebookClientGraph;
import tv.velbedex.fbconnect.FacebookLoginActivity;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.loginmodule.LoginStatus;
import tv.velbedex.twitterapi.TwitterLoginActivity;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.DI;
import tv.velbedex.utils.NetworkChecker;

public class SettingsAccountBase implements Preference.OnPreferenceClickListener {

	private static final Logger logger = LoggerFactory.getLogger(SettingsAccountBase.class);
	
	// requests
	public static final int REQUEST_SIGN_UP = 301;
	/**
	 * Public so other code can use them; of the three, only REQUEST_SIGN_UP has a case in
	 * onActivityResult.
	 */
	public static final int REQUEST_FORGOT_PASSWORD = 302;
	public static final int REQUEST_VERIFICATION = 303;
	private static final int REQUEST_FACEBOOK_LOGIN = 101;
	/**
	 * The two logout codes share one cleanup path in onActivityResult; only
	 * REQUEST_FACEBOOK_LOGOUT also shows a toast first.
	 */
	private static final int REQUEST_FACEBOOK_LOGOUT = 102;
	private static final int REQUEST_FACEBOOK_LOGOUT_SILENT = 103;
	private static final int REQUEST_TWITTER_LOGIN = 201;
	
	// dialogId
	private enum Dialogs { DLG_NONE, DLG_FACEBOOK, DLG_LOGOUT, DLG_TWITTER }
	/**
	 * Static, so it outlives one instance: a SettingsAccountBase built later in the same process
	 * re-pops the dialog that was open. Each dialog button sets it back to DLG_NONE.
	 */
	private static Dialogs visibleDialogId = Dialogs.DLG_NONE;

	// handlers
	private static final int MSG_LOGIN_STATUS_CHANGED = 1;
	/**
	 * Created with the no-argument constructor, so it is bound to the constructing thread's looper
	 * and onLoggedIn or onLoggedOut run there even when onLoginStatusChanged is called from
	 * another thread.
	 */
	private Handler loginStatusChangeHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_LOGIN_STATUS_CHANGED:
				LoginStatus loginStatus = (LoginStatus)msg.obj;
				switch(loginStatus) {
				// An Unknown status is treated as logged out, so the login entry is shown.
				case Unknown: // fall through
				case NotLoggedIn:
					onLoggedOut();
					break;
				case LoggedIn:
					onLoggedIn();
					break;
				}
				break;
			}
		}
	};	
	
	public interface SettingsAccountBaseHelper{
		public void updateSettingsAccountBase(SettingsAccountBase settingsAccountBase);
	}
	
	/**
	 * Constant names must match the preference keys exactly, because the constructor finds
	 * preferences by name() and onPreferenceClick maps a clicked key back with valueOf.
	 */
	enum LocalPreferenceKey {
		velbedex_category,
		login,
		logout,
		forgot_password,
		connect_to_facebook,
		connect_to_twitter,
		share_to_facebook,
		share_to_twitter;
	}
	
	private Activity parent;
	private BroadcasterSession session;
	public FacebookClientGraph fbClient;
	@Inject NetworkChecker networkChecker;
	/**
	 * Static and shared by all instances; each disconnect replaces it with a new task.
	 */
	public static FacebookLogoutTask facebookLogoutTask = null;
	
	private SettingsAccountAppIF appIF;
	
	// preferences
	public PreferenceCategory velbedexCategory;
	public Preference loginPreference;
	public Preference logoutPreference;
	public Preference forgotPasswordPreference;
	public CheckBoxPreference connectToFacebook;
	public CheckBoxPreference connectToTwitter;
	public CheckBoxPreference shareToFacebook;
	public CheckBoxPreference shareToTwitter;
	
	/**
	 * DI.inject runs first so networkChecker is set before any handler can use it. Each key must
	 * exist in the preference screen, and the four connect and share keys must be checkbox
	 * preferences, or the casts and listener calls below fail.
	 */
	public SettingsAccountBase(Activity parent, SettingsAccountAppIF appIF, PreferenceManager preferenceManager, BroadcasterSession session) {
		DI.inject(this);
		this.parent = parent;
		this.session = session;
		this.appIF = appIF;
		fbClient = session.facebookClient;
		velbedexCategory = (PreferenceCategory)preferenceManager.findPreference( LocalPreferenceKey.velbedex_category.name());
		loginPreference = preferenceManager.findPreference(LocalPreferenceKey.login.name());
		logoutPreference = preferenceManager.findPreference(LocalPreferenceKey.logout.name());
		forgotPasswordPreference = preferenceManager.findPreference( LocalPreferenceKey.forgot_password.name());
		connectToFacebook = (CheckBoxPreference)preferenceManager.findPreference(LocalPreferenceKey.connect_to_facebook.name());
		connectToTwitter = (CheckBoxPreference)preferenceManager.findPreference( LocalPreferenceKey.connect_to_twitter.name());
		shareToFacebook = (CheckBoxPreference)preferenceManager.findPreference( LocalPreferenceKey.share_to_facebook.name());
		shareToTwitter = (CheckBoxPreference)preferenceManager.findPreference( LocalPreferenceKey.share_to_twitter.name());
		
		// setup click handling
		loginPreference.setOnPreferenceClickListener(this);
		logoutPreference.setOnPreferenceClickListener(this);
		forgotPasswordPreference.setOnPreferenceClickListener(this);
		connectToFacebook.setOnPreferenceClickListener(this);
		connectToTwitter.setOnPreferenceClickListener(this);
		shareToFacebook.setOnPreferenceClickListener(this);
		shareToTwitter.setOnPreferenceClickListener(this);
		
		// Re-shows a dialog that was still open when an earlier instance went away, so the user's
		// pending choice is not lost.
		switch(visibleDialogId) {
		case DLG_FACEBOOK:
			popFacebookDlg();
			break;
		case DLG_LOGOUT:
			popLogoutDlg();
			break;
		case DLG_TWITTER:
			popTwitterDlg();
			break;
		}
	}
	
	/***
	 * 
	 * Click handler
	 * 
	 *       Handles all preference clicks.
	 * 
	 */
	public boolean onPreferenceClick(Preference preference) {
		// Stays false only if the key matches no case; each known key marks the click as handled.
		boolean ret = false;
		// Every preference registered in the constructor has a key from LocalPreferenceKey, so
		// valueOf finds a constant for it.
		LocalPreferenceKey localPreferenceKey = LocalPreferenceKey.valueOf(preference.getKey());
		if (localPreferenceKey != null) {
			switch (localPreferenceKey) {
			case login:
				handleLogin();
				ret = true;
				break;
			case logout:
				handleLogout();
				ret = true;
				break;
			case forgot_password:
				handleForgotPassword();
				ret = true;
				break;
			case connect_to_facebook:
				handleConnectToFacebook();
				ret = true;
				break;
			case connect_to_twitter:
				handleConnectToTwitter();
				ret = true;
				break;
			case share_to_facebook:
				// By the time this listener runs, the checkbox has already toggled, so the summary
				// and the saved flags take the new state.
				updateShareToFacebookSummary();
				saveFacebookSettings();
				ret = true;
				break;
			case share_to_twitter:
				updateShareToTwitterSummary();
				saveTwitterSettings();
				ret = true;
				break;
			}
		}
		return ret;
	}	
	
	/***
	 * 
	 * beautify preferences GUI on login
	 * 
	 */
	public void onLoggedIn() {
		// change login button to logout button
		velbedexCategory.removePreference(loginPreference);
		velbedexCategory.addPreference(logoutPreference);
		logoutPreference.setTitle(parent.getString(R.string.tbl_logout_with_username, session.getUsername()));
		logoutPreference.setSummary(parent.getString(R.string.tbl_settings_logout_summary));
		// Forgot password is usable only while logged out, and the connect checkboxes only while
		// logged in.
		forgotPasswordPreference.setEnabled(false);
		connectToFacebook.setEnabled(true);
		connectToTwitter.setEnabled(true);

		// fix share checkboxes according to current state
		setFacebookCheckBoxes();
		setTwitterCheckBoxes();
	}

	/***
	 * 
	 * beautify preferences GUI on logout
	 * 
	 */
	public void onLoggedOut() {
		// change logout button to login button
		velbedexCategory.removePreference(logoutPreference);
		velbedexCategory.addPreference(loginPreference);
		forgotPasswordPreference.setEnabled(true);
		connectToFacebook.setEnabled(false);
		connectToTwitter.setEnabled(false);

		// fix share checkboxes according to current state
		setFacebookCheckBoxes();
		setTwitterCheckBoxes();
	}

	/***
	 * 
	 * Initialize checkboxes related to Facebook
	 * 
	 */
	private void setFacebookCheckBoxes() {
		// Facebook sharing 
		BroadcasterSession.ShareUploadData shareData = session.getShareUploadData();
		// With a custom Facebook account, the enabled flag is recomputed from the real Facebook
		// session instead of trusting the stored value.
		if (session.facebookCustomAccountSet.get()) { // using custom account?
			// are we logged off Facebook by accident?
			if(!session.facebookClient.getSession().isInitializedSession()) {
				// The expiry toast is shown only when Facebook was enabled before and the connect
				// dialog is not up, so reopening a pending dialog does not also report an expired
				// session.
				if(shareData.facebookEnabled && 
						visibleDialogId != Dialogs.DLG_FACEBOOK) { // Facebook login Dialog is not visible
					// session got expired
					Utils.displayToast(parent, R.string.tbl_fbconnect_expired_msg, Toast.LENGTH_SHORT);
				}
				shareData.facebookEnabled = false;
				shareData.facebookChecked = false;
			} else {
				shareData.facebookEnabled = true;
			}
		}
		// Being logged out always forces Facebook off. For example, logged out with
		// facebookEnabled true and facebookChecked true leaves both checkboxes unchecked.
		if (session.getLoginStatus() != LoginStatus.LoggedIn) {
			shareData.facebookEnabled = false;
		}
		connectToFacebook.setChecked(shareData.facebookEnabled);
		// Sharing shows as on only when the account is also connected.
		shareToFacebook.setChecked(shareData.facebookEnabled && shareData.facebookChecked);
		updateShareToFacebookSummary();
	}
	
	/***
	 * 
	 * Initialize checkboxes related to Twitter
	 * 
	 */
	private void setTwitterCheckBoxes() {
		// Connection state comes from twitterWizard; the share checkbox can be used only while
		// connected.
		boolean twitterConnected = session.twitterWizard.isSessionInitialized();
		connectToTwitter.setChecked(twitterConnected);
		// With shouldDisableView set, the disabled share checkbox is also drawn as disabled.
		shareToTwitter.setShouldDisableView(true);
		shareToTwitter.setEnabled(twitterConnected);
		shareToTwitter.setChecked(session.twitterWizard.isShareReady());
		updateShareToTwitterSummary();
	}
	
	private void updateShareToTwitterSummary() {
        // Called after each change to shareToTwitter so the summary text follows the checkbox.
        if (shareToTwitter.isChecked()) {
        	shareToTwitter.setSummary(R.string.tbl_settings_share_to_twitter_on_summary);
        } else {
        	shareToTwitter.setSummary(R.string.tbl_settings_share_to_twitter_off_summary);
        }
	}
	
	void updateShareToFacebookSummary() {
		if (shareToFacebook.isChecked()) {
			shareToFacebook.setSummary(R.string.tbl_settings_share_to_facebook_on_summary);
		} else {
			shareToFacebook.setSummary(R.string.tbl_settings_share_to_facebook_off_summary);
		}
	}	
	
	/***
	 * 
	 * 
	 *      handle 'Login' button click  
	 */
	private void handleLogin() {
		// Without a network only a toast is shown; with one, login starts only if the session is
		// not already logged in, and the login summary text is passed to doLogin.
		if (networkChecker.hasNetwork()) {
			if(session.getLoginStatus() != LoginStatus.LoggedIn) {
				appIF.doLogin(parent.getString(R.string.tbl_settings_login_summary));
			}
		} else {
			Utils.displayToast(parent, R.string.tbl_enable_internet);
		}
	}
	
	/***
	 * 
	 * PopUp Dialog 'Logout'
	 */
	private void popLogoutDlg() {
		// Confirming clears the whole session; all three ways out of the dialog, logout, cancel
		// button and back key, reset visibleDialogId.
		AlertDialog.Builder builder = new AlertDialog.Builder(parent)
		.setTitle(R.string.tbl_logoutdlg_title)
		.setMessage(R.string.tbl_logoutdlg_textview_message)
		.setPositiveButton(R.string.tbl_logoutdlg_button_logout, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				session.clearSession();
				visibleDialogId = Dialogs.DLG_NONE;
			}
		})
		.setNegativeButton(R.string.tbl_logoutdlg_button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				visibleDialogId = Dialogs.DLG_NONE;
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				visibleDialogId = Dialogs.DLG_NONE;
			}
		});
		builder.show();
		// Set after show, so if the dialog goes away with the activity the flag stays set and the
		// next instance shows it again.
		visibleDialogId = Dialogs.DLG_LOGOUT;
	}
	
	/***
	 * 
	 * handle logout button click
	 * 
	 */
	private void handleLogout() {
		// pop logout dialog
		popLogoutDlg();
	}

	/***
	 * 
	 * handle 'Forgot password' button click  
	 */
	private void handleForgotPassword() {
		if (networkChecker.hasNetwork()) {
			// doForgotPassword gets the parent activity itself.
			appIF.doForgotPassword(parent);
		} else {
			Utils.displayToast(parent, R.string.tbl_enable_internet);
		}
	}

	/***
	 * 
	 * Pop 'Do you want to connect to Facebook' dialog.
	 */
	private void popFacebookDlg() {
		// pop confirmation dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setMessage(R.string.tbl_fbconnect_wanttoconn);
		// Not cancelable, so only the yes and no buttons can close it, and each resets
		// visibleDialogId.
		builder.setCancelable(false);
		
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				connectToFacebook();
				visibleDialogId = Dialogs.DLG_NONE;
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The click already checked the box, so declining unchecks it again.
				connectToFacebook.setChecked(false);
				visibleDialogId = Dialogs.DLG_NONE;
			}
		});
		builder.show();
		visibleDialogId = Dialogs.DLG_FACEBOOK;
	}
	
	/***
	 * 
	 * connect button to Facebook clicked, handle it
	 * 
	 */
	private void handleConnectToFacebook() {
		connectToFacebook.setEnabled(false);
		// The box has already toggled: checked means the user asked to connect, unchecked means
		// disconnect.
		if (connectToFacebook.isChecked()) {  // connect to facebook
			if (networkChecker.hasNetwork()) {
				// pop dialog, if confirmed, do the actual connection
				popFacebookDlg();
			} else {
				// Undo the toggle, since no connection can be made without a network.
				connectToFacebook.setChecked(false);
				Utils.displayToast(parent, R.string.tbl_enable_internet);
			}
		} else {
			disconnectFromFacebook();
		}
		connectToFacebook.setEnabled(true);
	}

	void connectToFacebook() {
		// launch Facebook connect if not running
		if(!fbClient.getSession().isInitializedSession()) {
			Intent intent = new Intent(parent, FacebookLoginActivity.class);
			parent.startActivityForResult(intent, REQUEST_FACEBOOK_LOGIN);
		}
	}

	/***
	 * 
	 * Disconnect from Facebook
	 * 
	 */
	private void disconnectFromFacebook() {
		// The task gets the session and this object; the static field is replaced on each call.
		facebookLogoutTask = new FacebookLogoutTask(session, this);
		facebookLogoutTask.execute();
	}
	
	/***
	 * 
	 * Pop 'Do you want to connect to Twitter' dialog
	 */
	private void popTwitterDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setMessage(R.string.tbl_twitter_wanttoconn);
		builder.setCancelable(false);
		
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				connectToTwitter();
				visibleDialogId = Dialogs.DLG_NONE;
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				connectToTwitter.setChecked(false);
				visibleDialogId = Dialogs.DLG_NONE;
			}
		});
		
		builder.show();
		visibleDialogId = Dialogs.DLG_TWITTER;
	}
	
	/***
	 * 
	 * Connect to Twitter button pressed, handle it
	 */
	private void handleConnectToTwitter() {
		connectToTwitter.setEnabled(false);
		if (connectToTwitter.isChecked()) {  // connect to twitter
			if (networkChecker.hasNetwork()) {
				// pop dialog, if confirmed, do the actual connection
				popTwitterDlg();
			} else {
				Utils.displayToast(parent, R.string.tbl_enable_internet);
				connectToTwitter.setChecked(false);
			}
		} else { // disconnect from twitter
			disconnectFromTwitter();
		}
		connectToTwitter.setEnabled(true);
	}

	void connectToTwitter() {
		// launch Twitter connect
		Intent intent = TwitterLoginActivity.createIntent(parent);
		parent.startActivityForResult(intent, REQUEST_TWITTER_LOGIN);
	}

	/***
	 * 
	 * Disconnect from twitter
	 * 
	 */
	private void disconnectFromTwitter() {
		// After logout both boxes are cleared and the share flag false is written back to
		// twitterWizard.
		session.twitterWizard.logout();
		connectToTwitter.setChecked(false);
		shareToTwitter.setChecked(false);
		updateShareToTwitterSummary();
		saveTwitterSettings();
		Utils.displayToast(parent.getApplicationContext(), R.string.tbl_twitter_disconned_msg, Toast.LENGTH_SHORT);
	}
	
	/***
	 * 
	 * Update session with current state of facebook checkboxes
	 */
	void saveFacebookSettings() {
		// Save new facebook share settings into ShareUploadData session
		// object
		BroadcasterSession.ShareUploadData shareUploadData = session.getShareUploadData();
		// facebookChecked is stored true only when connected too. For example, connect unchecked
		// and share checked saves enabled false and checked false.
		shareUploadData.facebookEnabled = connectToFacebook.isChecked();
		shareUploadData.facebookChecked = connectToFacebook.isChecked() && shareToFacebook.isChecked(); 
		session.setShareUploadData(shareUploadData);
	}
	
	/***
	 *
	 * Update session with current state of twitter checkboxes
	 *
	 */
	private void saveTwitterSettings() {
		// Only the share flag is stored here; the connection state lives in session.twitterWizard.
		session.twitterWizard.setShareChecked(shareToTwitter.isChecked()); 
	}

	/***
	 * 
	 * Process results of sub activities
	 * 
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("onActivityResult: {}, {}", requestCode, resultCode);
		switch (requestCode) {
		case REQUEST_FACEBOOK_LOGIN:
			if (resultCode == -100) { // Facebook login succeeded
				// Marking the custom account as set makes setFacebookCheckBoxes later check the
				// real Facebook session.
				session.facebookCustomAccountSet.set(true);
				shareToFacebook.setChecked(true); // after successful connect
				updateShareToFacebookSummary();
				Utils.displayToast(parent.getApplicationContext(),
						R.string.tbl_fbconnect_established_msg, Toast.LENGTH_LONG);
			} else {
				if (resultCode == Activity.RESULT_CANCELED) { // special handling for user aborted
					Utils.displayToast(parent.getApplicationContext(),
							R.string.tbl_fbconnect_didnotconn_msg, Toast.LENGTH_LONG);	
				} else {
					// Other codes are shown with the number appended, so resultCode 3 shows the
					// failure text followed by "(3)".
					Utils.displayToast(parent.getApplicationContext(),
							String.format("%s (%d)",parent.getString(R.string.tbl_fbconnect_connfailed_msg),resultCode), Toast.LENGTH_LONG);
				}
				// Every failure unchecks connect, so the save below stores enabled false and
				// checked false.
				connectToFacebook.setChecked(false);
			}
            // Runs on both paths so the session matches the checkboxes either way.
            saveFacebookSettings();
			break;
			
		case REQUEST_FACEBOOK_LOGOUT:
			Utils.displayToast(parent.getApplicationContext(), R.string.tbl_fbconnect_disconned_msg, Toast.LENGTH_SHORT);
			// fall through
		case REQUEST_FACEBOOK_LOGOUT_SILENT:
			logger.debug("Facebook disconnect result: {}", resultCode);
			// Both boxes are cleared whatever resultCode the logout returned.
			connectToFacebook.setChecked(false);
			shareToFacebook.setChecked(false);
			updateShareToFacebookSummary();
            saveFacebookSettings();
			break;
			
		case REQUEST_TWITTER_LOGIN:
			// Any resultCode other than those listed leaves the Twitter checkboxes as they are.
			switch (resultCode) {
			case 200: // OK Code
				// Connect was already checked by the click, so success only turns sharing on and
				// stores it.
				shareToTwitter.setChecked(true); // after successful connect
				updateShareToTwitterSummary();
				saveTwitterSettings();
				Utils.displayToast(parent.getApplicationContext(), R.string.tbl_twitter_established_msg);
				break;
			case 300: // Aborted by user   // fall through
			case Activity.RESULT_CANCELED:
				// The click left the box checked, so a failed or aborted login unchecks it.
				connectToTwitter.setChecked(false);
				Utils.displayToast(parent.getApplicationContext(), R.string.tbl_twitter_didnotconn_msg);
				break;
			case 400: // err_connfailed
				connectToTwitter.setChecked(false);
				Utils.displayToast(parent.getApplicationContext(), R.string.tbl_twitter_connfailed_msg);
				break;
			}
			break;
		case REQUEST_SIGN_UP:
			switch(resultCode){
			case Activity.RESULT_OK:
				// Only a RESULT_OK with extras triggers auto login, using the username and
				// password the sign-up activity returned.
				if(data != null){
					String username = data.getStringExtra("username");
					String password = data.getStringExtra("password");
					appIF.doAutoLogin(username, password);
				}
				break;
			}
			break;
		}
	}
	
	public void onLoginStatusChanged(LoginStatus loginStatus, String sessionId) {
		// The status travels as the message object and is read back in handleMessage on the
		// handler's thread.
		loginStatusChangeHandler.sendMessage(loginStatusChangeHandler.obtainMessage(MSG_LOGIN_STATUS_CHANGED, loginStatus));
	}

	public Context getApplicationContext() {
		return parent.getApplicationContext();
	}
}
