/*
 * Runs the account part of the settings screen. This covers the login/logout entries, the
 * forgot-password flow, and the Facebook and Twitter connect checkboxes. Clicks are routed through
 * onPreferenceClick to handle* methods, which check the network and open confirmation dialogs. The
 * static visibleDialogId records the open dialog so that a delegate built after recreation
 * re-shows it. Facebook login outcomes arrive through callbackManager, which onActivityResult must
 * feed. Twitter, forgot-password and verification results are matched there by request code.
 * Login-state changes rebuild the section through onLoggedIn and onLoggedOut.
 */
package tv.velbedex.velbedex.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceScreen;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.Utils;
import tv.velbedex.android.client.HWDep;
import tv.velbedex.loginmodule.activities.PhoneForgotPassword;
import tv.velbedex.loginmodule.activities.PhoneLogin;
import tv.velbedex.loginmodule.activities.PhoneVerification;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.twitterapi.TwitterLoginActivity;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.fragments.LoginFragment;
import tv.velbedex.utils.NetworkChecker;

public class SettingsAccountDelegate extends SettingsDelegateBase {

	private static final Logger logger = LoggerFactory.getLogger(SettingsAccountDelegate.class);

	enum LocalPreferenceKey {
		velbedex_category, //PreferenceCategory
		login, //Preference
		logout, //Preference
		forgot_password, //Preference

		connect_to_facebook, //CheckBoxPreference
		connect_to_twitter //CheckBoxPreference
	}

	NetworkChecker networkChecker;
	/**
	 * Must receive every onActivityResult call so that the SDK can deliver login results to the
	 * callback registered in the constructor.
	 */
	CallbackManager callbackManager;
	public PreferenceCategory velbedexCategory;
	public Preference loginPreference;
	public Preference logoutPreference;
	public Preference forgotPasswordPreference;

	public CheckBoxPreference connectToFacebook;
	public CheckBoxPreference connectToTwitter;

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. The handled codes
	 * 201, 302 and 303 must not collide with each other.
	 */
	private static final int REQUEST_FACEBOOK_LOGIN = 101;
	private static final int REQUEST_FACEBOOK_LOGOUT = 102;
	private static final int REQUEST_FACEBOOK_LOGOUT_SILENT = 103;
	private static final int REQUEST_TWITTER_LOGIN = 201;

  	public static final int REQUEST_FORGOT_PASSWORD = 302;
	public static final int REQUEST_VERIFICATION = 303;

	enum Dialogs {
		DLG_NONE,
		DLG_FACEBOOK,
		DLG_LOGOUT,
		DLG_TWITTER,
		DLG_FACEBOOK_LOADING
	}

  	/**
  	 * Static, so it outlives this delegate and its fragment and is shared by every instance. Each
  	 * pop* method sets it after showing its dialog, and every button, cancel or cleanup path
  	 * resets it to DLG_NONE.
  	 */
  	private static Dialogs visibleDialogId = Dialogs.DLG_NONE;
	/**
	 * The spinner currently shown, or null. It is cleared by cleanUpFacebookLoadingDialog.
	 */
	private FacebookLoadingDialog facebookLoading = null;
	private Fragment parent;
	private BroadcasterSession session;
	private SettingsCallback settingsCallback;


	public SettingsAccountDelegate(Fragment parent,
	                               SettingsCallback settingsCallback,
	                               PreferenceScreen preferenceScreen,
	                               BroadcasterSession session) {
		this.parent = parent;
		this.session = session;
		this.settingsCallback = settingsCallback;

		networkChecker = DI.getComponent().networkChecker();

		// Each key must be present in the screen with the matching type. A missing one leaves a
		// null field, and the listener calls below then throw.
		velbedexCategory = (PreferenceCategory) preferenceScreen.findPreference(LocalPreferenceKey.velbedex_category.name());

		loginPreference = preferenceScreen.findPreference(LocalPreferenceKey.login.name());
		logoutPreference = preferenceScreen.findPreference(LocalPreferenceKey.logout.name());
		forgotPasswordPreference = preferenceScreen.findPreference(LocalPreferenceKey.forgot_password.name());
		connectToFacebook = (CheckBoxPreference) preferenceScreen.findPreference(LocalPreferenceKey.connect_to_facebook.name());
		connectToTwitter = (CheckBoxPreference) preferenceScreen.findPreference(LocalPreferenceKey.connect_to_twitter.name());

		loginPreference.setOnPreferenceClickListener(this);
		logoutPreference.setOnPreferenceClickListener(this);
		forgotPasswordPreference.setOnPreferenceClickListener(this);

		connectToFacebook.setOnPreferenceClickListener(this);
		connectToTwitter.setOnPreferenceClickListener(this);

		// restore the dialog that was visible before recreation
		switch (visibleDialogId) {
			case DLG_FACEBOOK: {
				popFacebookDlg();
				break;
			}
			case DLG_LOGOUT:
				popLogoutDlg();
				break;
			case DLG_TWITTER:
				popTwitterDlg();
				break;
			case DLG_FACEBOOK_LOADING:
				popFacebookLoadingDlg();
				break;
		}
		
		// Each delegate registers its own callback manager on the LoginManager singleton.
		callbackManager = new CallbackManagerImpl();
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					
					@Override
					public void onSuccess(LoginResult result) {
						// Every outcome closes the spinner first. Success leaves the checkbox
						// checked as the user set it, while cancel and error below uncheck it.
						closeFacebookLoadingDlg();
						logger.error("facebook login success: " + result.getAccessToken());
						Utils.displayToast(parent.getActivity().getApplicationContext(), R.string.tbl_fbconnect_established_msg, Toast.LENGTH_LONG);
					}

					@Override
					public void onCancel() {
						closeFacebookLoadingDlg();
						logger.error("facebook login cancel");
						connectToFacebook.setChecked(false);
						Utils.displayToast(parent.getActivity().getApplicationContext(), R.string.tbl_fbconnect_didnotconn_msg);
					}

					@Override
					public void onError(FacebookException e) {
						closeFacebookLoadingDlg();
						logger.error("facebook login error", e);
						connectToFacebook.setChecked(false);
						Utils.displayToast(parent.getActivity().getApplicationContext(), R.string.tbl_fbconnect_connfailed_msg);
					}
				});

		// Runs last, after all fields and listeners are set, so the section matches the current
		// login state.
		syncState();
	}

	private void syncState() {
		if (DI.getComponent().loginState().isLoggedIn()) {
			onLoggedIn();
		} else {
			onLoggedOut();
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean ret = false;
		// Preference keys must equal a LocalPreferenceKey constant name exactly, because valueOf
		// throws for any other string.
		LocalPreferenceKey key = LocalPreferenceKey.valueOf(preference.getKey());
		if( key != null ) {
			switch (key) {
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
			}
		}

		// True marks the click as consumed for every known key.
		return ret;
	}

	@Override
	public void onLoginStateChanged(boolean isLoggedIn, RemoteUser user) {
		if (isLoggedIn) {
			onLoggedIn();
		} else {
			onLoggedOut();
		}
	}

	private void onLoggedIn() {
		// Swaps the entries so that only one of login and logout is in the category.
		velbedexCategory.removePreference(loginPreference);
		velbedexCategory.addPreference(logoutPreference);

		logoutPreference.setTitle(parent.getString(R.string.tbl_logout_with_username, session.getUsername()));
		logoutPreference.setSummary(parent.getString(R.string.tbl_settings_logout_summary));

		forgotPasswordPreference.setEnabled(false);
		connectToFacebook.setEnabled(true);
		connectToTwitter.setEnabled(true);

		// Example: after recreation with DLG_FACEBOOK restored, the expired-token toast is skipped
		// so it does not appear over the connect question.
		if (visibleDialogId != Dialogs.DLG_FACEBOOK && session.facebookHelper.isConnectedButExpired()) {
			Utils.displayToast(parent.getContext(), R.string.tbl_fbconnect_expired_msg, Toast.LENGTH_SHORT);
		}

		// Checked only for a present, unexpired token.
		connectToFacebook.setChecked(session.facebookHelper.isConnected());
		connectToTwitter.setChecked(session.twitterWizard.isSessionInitialized());
	}

	private void onLoggedOut() {
		velbedexCategory.removePreference(logoutPreference);
		velbedexCategory.addPreference(loginPreference);
		
		forgotPasswordPreference.setEnabled(true);
		// Social checkboxes are disabled and unchecked, but neither helper is disconnected, so
		// existing tokens stay as they are.
		connectToFacebook.setEnabled(false);
		connectToTwitter.setEnabled(false);

		connectToFacebook.setChecked(false);
		connectToTwitter.setChecked(false);
	}

	private void handleLogin() {
		if (networkChecker.hasNetwork()) {
			// Login is requested only when there is network and no user is already logged in.
			if (!DI.getComponent().loginState().isLoggedIn()) {
				settingsCallback.doLogin(parent.getString(R.string.tbl_settings_login_summary));
			}
		} else {
			Utils.displayToast(parent.getContext(), R.string.tbl_enable_internet);
		}
	}

	private void popLogoutDlg() {
		// Confirming records the logout in analytics and then logs the session out. Every way of
		// closing the dialog resets visibleDialogId.
		new AlertDialog.Builder(parent.getContext())
				.setTitle(R.string.tbl_logoutdlg_title)
				.setMessage(R.string.tbl_logoutdlg_textview_message)
				.setPositiveButton(R.string.tbl_logoutdlg_button_logout, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DI.getComponent().analytics().logout();
						session.logout();
						visibleDialogId = Dialogs.DLG_NONE;
					}
				})
				.setNegativeButton(R.string.tbl_logoutdlg_button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						visibleDialogId = Dialogs.DLG_NONE;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						visibleDialogId = Dialogs.DLG_NONE;
					}
				})
				.show();		
		// Set after show() so that recreation while the dialog is open re-opens it.
		visibleDialogId = Dialogs.DLG_LOGOUT;
  	}

	private void handleLogout() {
		popLogoutDlg();
	}

	private void handleForgotPassword() {
		if (networkChecker.hasNetwork()) {
			doForgotPassword();
		} else {
			Utils.displayToast(parent.getContext(), R.string.tbl_enable_internet);
		}
	}

	private void popFacebookDlg() {
		AlertDialog.Builder fbConnectDlgBuilder = new AlertDialog.Builder(parent.getContext());
		fbConnectDlgBuilder.setMessage(R.string.tbl_fbconnect_wanttoconn);
		// Not cancelable, so only Yes or No close it, and each of them resets the recorded id.
		fbConnectDlgBuilder.setCancelable(false);

		fbConnectDlgBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				connectToFacebook();
				// connectToFacebook has just recorded DLG_FACEBOOK_LOADING, and this line
				// overwrites it, so after Yes the recorded id is DLG_NONE while the spinner is
				// showing.
				visibleDialogId = Dialogs.DLG_NONE;
			}
		});
		fbConnectDlgBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				connectToFacebook.setChecked(false);
				visibleDialogId = Dialogs.DLG_NONE;
			}
		});
		fbConnectDlgBuilder.show();
		visibleDialogId = Dialogs.DLG_FACEBOOK;
	}

	void connectToFacebook() {
		// The spinner is shown before login starts so that the login callback has one to dismiss.
		popFacebookLoadingDlg();
		session.facebookHelper.login(parent);
	}

	@Deprecated
	public class FacebookLoadingDialog extends ProgressDialog {

		@Deprecated
		public FacebookLoadingDialog(Context context) {
			super(context);
			setTitle(R.string.tbl_fbconnect_conn_msg);
			setCanceledOnTouchOutside(true);
			setCancelable(true);
			setIndeterminate(true);

			setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					cleanUpFacebookLoadingDialog();
				}
			});

			setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cleanUpFacebookLoadingDialog();
				}
			});
		}

		@Override
		protected void onStop() {
			super.onStop();
			cleanUpFacebookLoadingDialog();
		}

		@Override
		public void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			cleanUpFacebookLoadingDialog();
		}
	}

	/**
	 * Can run several times for one dialog, for example on dismiss and then on detach. Repeating
	 * it is harmless because it only sets two fields.
	 */
	private void cleanUpFacebookLoadingDialog() {
		facebookLoading = null;
		visibleDialogId = Dialogs.DLG_NONE;
	}

	private void popFacebookLoadingDlg() {
		facebookLoading = new FacebookLoadingDialog(parent.getContext());
		facebookLoading.show();
		visibleDialogId = Dialogs.DLG_FACEBOOK_LOADING;
	}

	private void closeFacebookLoadingDlg() {
		// The user may already have dismissed or cancelled the spinner, which nulls the field
		// through cleanup.
		if (facebookLoading != null) {
			facebookLoading.dismiss();
		}
		cleanUpFacebookLoadingDialog();
	}

	private void handleConnectToFacebook() {
		// The checkbox is disabled only while this method runs. The dialogs are asynchronous, so
		// it is re-enabled right after a dialog shows, not after the user answers.
		connectToFacebook.setEnabled(false);
		// The checkbox has already toggled when the listener runs. Checked means the user just
		// ticked it and is asked to confirm. Unchecked means the user just unticked it and is
		// disconnected.
		if (connectToFacebook.isChecked()) {
			if (networkChecker.hasNetwork()) {
				popFacebookDlg();
			} else {
				connectToFacebook.setChecked(false);
				Utils.displayToast(parent.getContext(), R.string.tbl_enable_internet);
			}
		} else {
			disconnectFromFacebook();
		}
		connectToFacebook.setEnabled(true);
	}

	private void disconnectFromFacebook() {
		// Logout exceptions are swallowed, so the checkbox is unchecked and the toast shown
		// whatever the outcome.
		session.facebookHelper.logout();
		connectToFacebook.setChecked(false);
		Utils.displayToast(parent.getActivity().getApplicationContext(), R.string.tbl_fbconnect_disconned_msg, Toast.LENGTH_SHORT);
	}

	private void popTwitterDlg() {
		AlertDialog.Builder twitterConnectDlgBuilder = new AlertDialog.Builder(parent.getContext());
		twitterConnectDlgBuilder.setMessage(R.string.tbl_twitter_wanttoconn);
		// Not cancelable, so only Yes or No close it and reset the recorded id.
		twitterConnectDlgBuilder.setCancelable(false);
		twitterConnectDlgBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Launches the Twitter login activity, and its result is handled under
				// REQUEST_TWITTER_LOGIN.
				connectToTwitter();
				visibleDialogId = Dialogs.DLG_NONE;
			}
		});

		twitterConnectDlgBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				connectToTwitter.setChecked(false);
				visibleDialogId = Dialogs.DLG_NONE;
			}
		});
		twitterConnectDlgBuilder.show();
		visibleDialogId = Dialogs.DLG_TWITTER;
	}

	private void handleConnectToTwitter() {
		connectToTwitter.setEnabled(false);
		if (connectToTwitter.isChecked()) {
			if (networkChecker.hasNetwork()) {
				popTwitterDlg();
			} else {
				Utils.displayToast(parent.getContext(), R.string.tbl_enable_internet);
				connectToTwitter.setChecked(false);
			}
		} else {
			disconnectFromTwitter();
		}
		connectToTwitter.setEnabled(true);
	}

	void connectToTwitter() {
		Intent intent = TwitterLoginActivity.createIntent(parent.getActivity());
		parent.startActivityForResult(intent, REQUEST_TWITTER_LOGIN);
	}

	private void disconnectFromTwitter() {
		session.twitterWizard.disconnect();
		connectToTwitter.setChecked(false);
		Utils.displayToast(parent.getActivity().getApplicationContext(), R.string.tbl_twitter_disconned_msg, Toast.LENGTH_SHORT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Called for every request code before the switch, so Facebook login results reach the
		// registered callback.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_TWITTER_LOGIN:
				switch (resultCode) {
					// 200 keeps the box checked and shows the success toast. 400, 300 and
					// RESULT_CANCELED uncheck it with different toasts. Any other result code
					// leaves the box unchanged with no toast.
					case 200:
						Utils.displayToast(parent.getActivity().getApplicationContext(), R.string.tbl_twitter_established_msg);
						break;
					case 400:
						connectToTwitter.setChecked(false);
						Utils.displayToast(parent.getActivity().getApplicationContext(), R.string.tbl_twitter_connfailed_msg);
						break;
					case 300:
					case Activity.RESULT_CANCELED:
						connectToTwitter.setChecked(false);
						Utils.displayToast(parent.getActivity().getApplicationContext(), R.string.tbl_twitter_didnotconn_msg);
						break;
				}
				break;
			case REQUEST_FORGOT_PASSWORD:
				// A successful forgot-password screen chains straight into the verification
				// screen.
				if (resultCode == Activity.RESULT_OK) {
					Intent verificationIntent = PhoneVerification.createIntent(parent.getActivity());
					parent.startActivityForResult(verificationIntent, REQUEST_VERIFICATION);
				}
				break;
			case REQUEST_VERIFICATION:
				if (resultCode == Activity.RESULT_OK) {
					// With RESULT_OK, data is dereferenced without a check. The newcode extra
					// restarts the forgot-password flow, and otherwise the email and password
					// extras drive an automatic login.
					if (data.getBooleanExtra("newcode", false)) {
						doForgotPassword();
					} else {
						String email = data.getStringExtra("email");
						String verificationCode = data.getStringExtra("password");
						doAutoLogin(email, verificationCode);
					}
				}
				break;
		}
	}

	private void doForgotPassword() {
		// On Phone, the result returns here as REQUEST_FORGOT_PASSWORD. Any interface value other
		// than Phone or Tablet does nothing.
		switch (HWDep.getUserInterface()) {
			case Phone:
				Intent intent = PhoneForgotPassword.createIntent(parent.getActivity(), null);
				parent.startActivityForResult(intent, REQUEST_FORGOT_PASSWORD);
				break;
			case Tablet:
				TabletForgotPasswordFragment.start(parent.getActivity(), null);
				break;
		}
	}

	private void doAutoLogin(String email, String password) {
		// On Phone, the login activity is started with the credentials and no result is awaited.
		// On Tablet, the login fragment is shown and its login starts immediately.
		switch (HWDep.getUserInterface()) {
			case Phone:
				Intent intent = PhoneLogin.createIntentWithCredentials(parent.getActivity(), email, password);
				parent.startActivity(intent);
				break;
			case Tablet:
				LoginFragment.showInstance(parent.getActivity().getSupportFragmentManager(), null, false, email, password).startLogin(true);
				break;
		}
	}
}
