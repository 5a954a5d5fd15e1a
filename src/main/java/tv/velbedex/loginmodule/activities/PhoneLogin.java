/*
 * Runs the login screen. It fills the username and password fields from the session, or from
 * credentials passed in the intent, and on a fresh start with network it begins an auto-login. A
 * background LoginThread counts down, posting tick messages to the main-thread handler, which
 * updates the progress dialog; the thread then calls performLogin through the injected
 * LoginController. A manual login skips the countdown. A successful call saves the session, and
 * the screen finishes only when the login-state callback reports the user as logged in. On
 * rotation the whole instance is retained, and the new instance takes over the running thread.
 */
package tv.velbedex.loginmodule.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.customtabs.CustomTabsIntent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Strings;
import quince.concurrent.Uninterruptibles;

import tv.velbedex.android.Assert;
import tv.velbedex.android.InstanceState;
import tv.velbedex.android.Utils;
import tv.velbedex.gateway.LoginController;
import tv.velbedex.loginmodule.VelbedexSession;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.analytics.GA;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.PhoneVelbedexActivity;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.helper.BroadcasterUtils;
import tv.velbedex.utils.Result;

/**
 * Perfroms login operation.
 */
public class PhoneLogin extends PhoneVelbedexActivity implements LoginState.LoginStateListener {

	/**
	 * Extra holding an Intent to start after a successful login; it is also the saved-state key
	 * for that Intent.
	 */
	public static final String intentAfterLoginKey = "KEY_INTENT_AFTER_LOGIN";
	/**
	 * Boolean extra; when true and the network is present on a fresh start, a toast tells the user
	 * that login is needed.
	 */
	private static final String fromBcKey = "FROM_BC";

	/**
	 * Handler message codes, sent by LoginThread, the login callback and CountdownDialog, and
	 * handled on the main thread.
	 */
	private static final int MSG_DISMISS_DIALOG = 0;
	private static final int MSG_COUNTDOWN_TICK = 1;
	private static final int MSG_CONNECTING = 2;

	/**
	 * The first two keys are used only in the saved-instance bundle; the auth keys are intent
	 * extras written by createIntentWithCredentials.
	 */
	private static final String usernameKey = "username";
	private static final String passwordKey = "password";
	private static final String authUsernameKey = "auth_username";
	private static final String authPasswordKey = "auth_password";	

	/**
	 * Request codes that onActivityResult switches on; any code it does not handle throws.
	 */
	private static final int REQUEST_FORGOT_PASSWORD = 2;
	private static final int REQUEST_VERIFICATION = 3;
	
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_COUNTDOWN = 1;
	private static final int DIALOG_CONNECTING = 2;
	
	/**
	 * Length of the auto-login countdown and the maximum of the countdown bar; the thread sleeps
	 * one second per step.
	 */
	private static final int COUNTDOWN_SECONDS = 5;
	
	private static final Logger LOG = LoggerFactory.getLogger(PhoneLogin.class);

	/**
	 * Whichever progress dialog onCreateDialog built last; the handler and onConfigurationChanged
	 * act on it.
	 */
	ProgressDialog progressDialog;
	
	/**
	 * Set by startLogin and handed over to the recreated instance; onConfigurationChanged treats a
	 * non-null value as a login in progress.
	 */
	LoginThread loginThread;
	Button loginButton;
	Button registerButton;
	Button forgotButton;
	
	Intent intentAfterLogin;
	
	/**
	 * Compared in onConfigurationChanged to tell a rotation apart from other configuration
	 * changes.
	 */
	int lastOrientation;
	
	@Inject LoginController loginController;
	
	@Inject GA analytics;

	
	/**
	 * Shared with LoginThread, which reads autoLoginCancelled from its own thread; it is exchanged
	 * through getActivityState and setActivityState.
	 */
	LoginActivityState activityState = new LoginActivityState();
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		
		// Injection must come first because the login and analytics fields are used later in this
		// screen.
		DI.getComponent().inject(this);

		setContentView(R.layout.login);
		lastOrientation = getResources().getConfiguration().orientation;
		
		loginButton = (Button)findViewById(R.id.LoginButton);
		loginButton.setOnClickListener(new LoginClickListener());
		registerButton = (Button)findViewById(R.id.RegisterButton);
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				openSupportPage(PhoneLogin.this);
			}
		});
		
		forgotButton = (Button)findViewById(R.id.ForgotButton);
		forgotButton.setOnClickListener(new ForgotClickListener());
		
		loginText = (EditText)findViewById(R.id.LoginText);
		passwordText = (EditText)findViewById(R.id.PasswordText);

		final VelbedexSession session = getSession();
		String username = session.getUsername();
		String password = session.getPassword();
		Intent intent = getIntent();
		// Intent credentials replace the session ones only when both extras are present.
		if(intent.hasExtra(authUsernameKey) && intent.hasExtra(authPasswordKey)) {
			username = intent.getStringExtra(authUsernameKey);
			password = intent.getStringExtra(authPasswordKey);
		}

		
		// A null retained instance means a fresh start rather than recreation after a
		// configuration change.
		if (getLastCustomNonConfigurationInstance() == null) {				
			activityState.hasNetwork = BroadcasterUtils.hasNetworkWithDialog(this);
			
			// The fields are filled before startAutoLogin because startLogin reads them and does
			// nothing if either is empty.
			setUsername(username);
			setPassword(password);
			
			if(activityState.hasNetwork) {
				startAutoLogin();
				if(intent.getBooleanExtra(fromBcKey, false)) {
					Utils.displayToast(this, R.string.msg_bc_need_login);
				}
			}
			
			// Read only on a fresh start; after recreation intentAfterLogin comes back through
			// onRestoreInstanceState.
			Bundle extras = intent.getExtras();
			if(extras!=null) {
				intentAfterLogin = (Intent) extras.get(intentAfterLoginKey);
			}
		} else {
			// The retained object is the previous activity itself, because
			// onRetainCustomNonConfigurationInstance returns this.
			PhoneLogin lastInstance = (PhoneLogin)getLastCustomNonConfigurationInstance();
			
			loginThread = lastInstance.loginThread;
			if(loginThread!=null) {
				// Points the thread at this instance, so its messages and cancel checks reach the
				// live handler and state.
				loginThread.setActivity(this);
			}
			
			setUsername(lastInstance.loginText.getText().toString());
			setPassword(lastInstance.passwordText.getText().toString());
		}
		
		// This flag also makes ForgotClickListener open verification instead of the password
		// reset.
		if(session.isNeedsVerification()){
			LOG.info("needs verification");
			forgotButton.setText(getString(R.string.btn_enter_verification_code));
		}		
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Keeping the old instance lets onCreate take over its loginThread and its typed text.
		return this;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString(usernameKey, getUsername());
		outState.putString(passwordKey, getPassword());
		outState.putParcelable(intentAfterLoginKey, intentAfterLogin);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		setUsername(savedInstanceState.getString(usernameKey));
		setPassword(savedInstanceState.getString(passwordKey));
		intentAfterLogin = (Intent) savedInstanceState.getParcelable(intentAfterLoginKey);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean toRet = super.onCreateOptionsMenu(menu);
		
		// The broadcast and settings menu items are hidden on this screen.
		menu.removeItem(R.id.menu_broadcast);
		menu.findItem(R.id.menu_settings).setVisible(false);
		
		return toRet;
	}

	@Override
	protected boolean isLoginMenuEnabled() {
		return false;
	}
	
	private EditText loginText;
	void setUsername(final String username) {
		loginText.setText(username);
	}
	String getUsername() {
		// The username is trimmed; the password is returned exactly as typed.
		return Utils.trim(loginText.getText().toString());
	}
	private EditText passwordText;
	void setPassword(final String username) {
		passwordText.setText(username);
	}
	String getPassword() {
		return passwordText.getText().toString();
	}

	/*
	 * ===================
	 * Creating dialogs 
	 * ===================
	 */

	@Override
	protected Dialog onCreateDialog(final int id) {
		// showDialog calls this only when no dialog with that id exists, and startLogin removes
		// the dialog first, so each login gets a new dialog with reset progress.
		Dialog toRet = null;
		switch(id) {
		case DIALOG_COUNTDOWN:
			progressDialog = new CountdownDialog();
			toRet = progressDialog; 
			break;
		case DIALOG_CONNECTING:
			progressDialog = new ConnectingDialog();
			toRet = progressDialog;
			break;
		// Closing the no-network alert leaves this screen with RESULT_CANCELED.
		case BroadcasterUtils.NO_NETWORK_DIALOG:
			toRet = BroadcasterUtils.noNetworkAlert(this, new Runnable() {
				@Override
				public void run() {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			break;
		default:
			toRet = super.onCreateDialog(id);
		}
		
		return toRet;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		
		// re-show the progress dialog in its "connecting" state while a login is running
		if(newConfig.orientation != lastOrientation  
				&& loginThread != null && progressDialog != null) {
			// The dialog is shown again with a full bar and the plain connecting message; a
			// countdown that is still running overwrites these on its next tick.
			progressDialog.dismiss();
			
			progressDialog.setProgress(COUNTDOWN_SECONDS);
			progressDialog.setMessage(getString(R.string.msg_conn_to_velbedex));
			
			progressDialog.show();
		}
		
		// Updated after the comparison, so the next change is measured against the current
		// orientation.
		lastOrientation = newConfig.orientation;
		super.onConfigurationChanged(newConfig);
	}
	
	/*
	 * =====================
	 * (Auto)login 
	 * =====================
	 */

	void startAutoLogin() {
		startLogin(true);
	}
	
	void startManualLogin() {
		startLogin(false);
	}
	
	/**
	 * Does nothing if either field is empty; auto-login shows the countdown dialog and manual
	 * login shows the connecting dialog.
	 */
	void startLogin(final boolean autoLogin) {
		if (!Strings.isNullOrEmpty(getUsername()) && !Strings.isNullOrEmpty(getPassword())) {
			if(autoLogin) {
				removeDialog(DIALOG_COUNTDOWN);
				showDialog(DIALOG_COUNTDOWN);
			} else {
				removeDialog(DIALOG_CONNECTING);
				showDialog(DIALOG_CONNECTING);
			}
			// The thread calls performLogin from its own thread once any countdown ends.
			loginThread = new LoginThread(this, autoLogin);
			loginThread.start();
		}
	}
	
	/**
	 * Called from LoginThread. The callback clears the password through onLoginFailed, which posts
	 * to the UI thread.
	 */
	protected void performLogin(final boolean autoLogin) {
		loginController.login(getUsername(), getPassword(), new LoginController.LoginCallback() {
			@Override
			public void onLoginCallResult(Result<LoginController.LoginCallException, RemoteUser> loginResponse) {
				if(loginResponse.isSuccess()) {
					final RemoteUser user = loginResponse.getSuccess();
					
					final VelbedexSession currentSession = getSession();
					final String currentUser = currentSession.getUsername();
					final String userName = user.userName;
					// A different previously stored user is logged out first; for example, a
					// session holding user a and a response for user b triggers logout.
					if(!Strings.isNullOrEmpty(currentUser) && !currentUser.equals(userName)) {
						currentSession.logout();
					}
					
					// Stored so that onLoginSuccess can read the response from the shared state.
					activityState.response = user;
					
					onLoginSuccess(autoLogin);
				} else {
					// Goes through the thread's current activity, so after a rotation the live
					// instance's dialog is dismissed.
					loginThread.activity.handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
		
					onLoginFailed();					
					
					LoginController.LoginCallException error = loginResponse.getError();
					// Error codes not listed here show no toast.
					switch(error.errorCode) {
					case Unsuccessful:
						Utils.displayToast(PhoneLogin.this, R.string.msg_login_error);
						break;
					case HttpError:
					case InvalidResponse:
						Utils.displayToast(PhoneLogin.this, R.string.msg_network_error);
						break;
					case LoginCallInvalidApplication:
						Utils.displayToast(PhoneLogin.this, R.string.error_occured);
						break;
					case LoginCallInvalidCredentials:
						Utils.displayToast(PhoneLogin.this, R.string.invalid_login_credentials);
						break;
					default:
						break;
					}
				}
			}
		});
	}

	/**
	 * Records analytics and applies any Twitter tokens, then saves the session with the typed
	 * password. It does not finish the screen; onLoginStateChanged does that.
	 */
	private void onLoginSuccess(boolean autoLogin) {
		analytics.loginSuccess(autoLogin);
		
		BroadcasterSession currentSession = getSession();
		
		final RemoteUser response = activityState.response;			
		
		RemoteUser.TwitterAccount twAcc = response.twitter;
		
		currentSession.twitterWizard.isSessionInitialized();
		if(twAcc!=null) {
			currentSession.twitterWizard.applyAccessToken(twAcc.accessToken, twAcc.accessSecret);
		}
		
		// Forgot and register stop responding to clicks while the screen waits to close.
		forgotButton.setClickable(false);
		registerButton.setClickable(false);
		
		currentSession.saveSession(response, getPassword());
	}
	
	/*
	 * ========== 
	 * Handler
	 * ==========
	 */
	
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_COUNTDOWN_TICK:
				// arg1 holds the seconds left; for example, 4 gives a progress of 1 of 5 and a
				// message for 4 seconds.
				int secLeft = msg.arg1;
				progressDialog.setProgress(COUNTDOWN_SECONDS - secLeft);
				progressDialog.setMessage(getString(R.string.msg_conn_to_velbedex_inXsec, secLeft));
				break;
			case MSG_CONNECTING:
				progressDialog.setProgress(COUNTDOWN_SECONDS);
				// From here the dialog can no longer be cancelled, so only the countdown phase can
				// be cancelled.
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.msg_conn_to_velbedex));
				break;
			case MSG_DISMISS_DIALOG:
				dismissProgressDialog();
				
				break;
			default:
				// Any other message code fails the assertion.
				Assert.assertTrue(String.format("Unexpected message: %s", msg), false);
			}
		}

		// Dismisses the dialog and re-enables the three buttons that the click listeners disabled.
		private void dismissProgressDialog() {
			progressDialog.dismiss();
			loginButton.setEnabled(true);
			forgotButton.setEnabled(true);
			registerButton.setEnabled(true);
		}
	};
	
	/*
	 * =============
	 * Callbacks
	 * =============
	 */
	
	@Override
	public void onLoginStateChanged(boolean isLoggedIn, RemoteUser user) {
		// The cancel flag stops a countdown that is still running. The follow-up intent is started
		// before finish, and a logged-out notification is ignored.
		if(isLoggedIn) {
			activityState.autoLoginCancelled = true;
			
			Utils.displayToast(this, R.string.msg_login_done);
			
			setResult(RESULT_OK);
			
			if(intentAfterLogin!=null) {
				startActivity(intentAfterLogin);
			}
			
			finish();
		}
  }
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		Bundle bundle = null;
		// data can be null, in which case bundle stays null and the extras-dependent steps are
		// skipped.
		if(data != null){
			bundle = data.getExtras();
		}
		VelbedexSession session = getSession();
		switch(reqCode) {
		case REQUEST_FORGOT_PASSWORD:
			// The buttons disabled by ForgotClickListener are re-enabled whatever the result.
			loginButton.setEnabled(true);
			forgotButton.setEnabled(true);
			registerButton.setEnabled(true);
			
			switch(resultCode) {
			case RESULT_OK:
				LOG.info("retrun from fpwd ok");
				// With extras, the returned username fills the field and the session is flagged,
				// so the next forgot tap opens verification.
				if(bundle != null){
					setUsername(bundle.getString(PhoneForgotPassword.EXTRA_USERNAME));
					
					forgotButton.setText(getString(R.string.btn_enter_verification_code));
					
					session.setUsername(getUsername());
					session.setNeedsVerification(true);
				}
				break;
			case RESULT_CANCELED:	
				LOG.info("retrun from fpwd cancel");
				break;
			}
			break;
		case REQUEST_VERIFICATION:
				loginButton.setEnabled(true);
				forgotButton.setEnabled(true);
				registerButton.setEnabled(true);
				switch(resultCode){
				case RESULT_OK:
					LOG.info("return from verification ok");
					
					session.setNeedsVerification(false);
					
						// Without extras, or when newcode is true, the flag is cleared and the
						// forgot button is clicked, which now opens the password reset; break
						// skips the lines after this block.
						if(bundle != null && !bundle.getBoolean("newcode")) {
							setUsername(bundle.getString("email"));
							setPassword(bundle.getString("password"));
							forgotButton.setText(getString(R.string.btn_forgot_password));
						} else {
							session.setNeedsVerification(false);
							forgotButton.setText(getString(R.string.btn_forgot_password));
							forgotButton.performClick();
							break;
						}
					
					session.setUsername(getUsername());
					session.setNeedsVerification(false);
					break;
				// On cancel, any returned email fills the field and the session drops the
				// verification flag.
				case RESULT_CANCELED:
					loginButton.setEnabled(true);
					forgotButton.setEnabled(true);
					registerButton.setEnabled(true);
					LOG.info("return from verification cancel");
					forgotButton.setText(getString(R.string.btn_forgot_password));
					
					if(bundle != null){
						setUsername(bundle.getString("email"));
					}
					
					session.setUsername(getUsername());
					session.setNeedsVerification(false);
					break;
				}
			break;
		// Back from the Wi-Fi settings, the network is checked again and the countdown login restarts.
		case BroadcasterUtils.WIFI_SETTINGS:
			if(BroadcasterUtils.hasNetworkWithDialog(this)) {
				startAutoLogin();
			}
			break;
		default: throw new RuntimeException("Unknown requestCode: " + reqCode);
		}
	}

	/**
	 * Clears the password on the UI thread and sets the session username to null.
	 */
	protected void onLoginFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setPassword("");
			}
		});
		final BroadcasterSession currentSession = getSession();
		currentSession.setUsername(null);
	}
	
	@Override
	public void onBackPressed() {
		// Back always ends the screen with RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public InstanceState getActivityState() {
		return activityState;
	}

	@Override
	public void setActivityState(InstanceState newState) {
		// The cast requires that the restored state is a LoginActivityState.
		activityState = (LoginActivityState) newState;
	}
	
	/*
	 * ========================
	 * Various inner classes
	 * ========================
	 */
	
	class LoginClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Forgot and register stay disabled during an attempt and are re-enabled on every
			// early exit; the login button is not disabled here.
			forgotButton.setEnabled(false);
			registerButton.setEnabled(false);
			
			Utils.hideSoftKeyboard(v);
			
			// The network is checked again on every tap.
			activityState.hasNetwork = BroadcasterUtils.hasNetworkWithDialog(PhoneLogin.this);
			
			if(activityState.hasNetwork) {
				// Repeats the empty check from startLogin so that a toast can explain the refusal.
				if (!Strings.isNullOrEmpty(getUsername()) && !Strings.isNullOrEmpty(getPassword())) {
					startManualLogin();
				} else {
					Utils.displayToast(PhoneLogin.this, R.string.msg_username_and_pwd_required);
					forgotButton.setEnabled(true);
					registerButton.setEnabled(true);
				}
			} else {
				forgotButton.setEnabled(true);
				registerButton.setEnabled(true);
			}
		}
	}
	
	class ForgotClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// All three buttons stay disabled until onActivityResult re-enables them.
			loginButton.setEnabled(false);
			forgotButton.setEnabled(false);
			registerButton.setEnabled(false);
			
			setPassword("");
			
			final BroadcasterSession session = getSession();
			// Accounts that still need verification go to code entry, others to password reset;
			// results return in onActivityResult.
			if(!session.isNeedsVerification()) {
				final Intent intent = PhoneForgotPassword.createIntent(PhoneLogin.this, getUsername());
				startActivityForResult(intent, REQUEST_FORGOT_PASSWORD);
			} else {
				final Intent intent = PhoneVerification.createIntent(PhoneLogin.this);
				startActivityForResult(intent, REQUEST_VERIFICATION);
			}
		}
	}
	
	class ConnectingDialog extends ProgressDialog {
		public ConnectingDialog() {
			super(PhoneLogin.this);
			setCancelable(true);

			// An indeterminate spinner with no cancel listener; MSG_CONNECTING makes it
			// non-cancelable.
			setIndeterminate(true);
			setMessage(getString(R.string.msg_conn_to_velbedex));
		}
	}
	
	class CountdownDialog extends ProgressDialog implements DialogInterface.OnCancelListener {
		public CountdownDialog() {
			super(PhoneLogin.this);
			setCancelable(true);
			setOnCancelListener(this);

			// The bar runs from 0 to COUNTDOWN_SECONDS, driven by the handler's tick messages.
			setMax(COUNTDOWN_SECONDS);
			setIndeterminate(false);
			setMessage(getString(R.string.msg_conn_to_velbedex_inXsec, COUNTDOWN_SECONDS));
		}
		
		@Override 
		public void onCancel(DialogInterface dialog) {
			// Dismisses the dialog through the handler and sets the flag that LoginThread checks
			// before each sleep and after the loop, so cancelling during the last second still
			// prevents connecting.
			handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
			
			Utils.displayToast(PhoneLogin.this, R.string.msg_canceled);
			
			activityState.autoLoginCancelled = true;
		}
	}
	
	/**
	 * Static, so the activity reference is explicit and can be swapped through setActivity on
	 * recreation.
	 */
	static class LoginThread extends Thread {
		private PhoneLogin activity;
		private final boolean autoLogin;

		public LoginThread(PhoneLogin activity, boolean autoLogin) {
			super(LoginThread.class.getSimpleName());
			this.activity = activity;
			this.autoLogin = autoLogin;
		}
		
		public void setActivity(PhoneLogin activity) {
			this.activity = activity;
		}
		
		@Override
		public void run() {
			// For a countdown of 5 the loop runs i = 5 down to 1, posting ticks with 4, 3, 2, 1
			// and 0 seconds left.
			if(autoLogin) {
				for(int i=COUNTDOWN_SECONDS; i>0; --i) {
					if(activity.activityState.autoLoginCancelled) {
						activity.handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
						return;
					}
					
					Uninterruptibles.sleepUninterruptibly(1000, TimeUnit.MILLISECONDS);
					
					// reports the seconds still left after this tick
					activity.handler.sendMessage(activity.handler.obtainMessage(MSG_COUNTDOWN_TICK, i - 1, 0));
				}

				if(activity.activityState.autoLoginCancelled) {
					activity.handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
					return;
				}
			}
			
			// Both modes end here: the dialog switches to connecting, and the login runs on this
			// thread.
			activity.handler.sendEmptyMessage(MSG_CONNECTING);
			
			activity.performLogin(autoLogin);
		}
	}
	
	static class LoginActivityState extends InstanceState {
		/**
		 * volatile because the UI thread writes it and LoginThread reads it.
		 */
		volatile boolean autoLoginCancelled;
		boolean loginCancelled;
		boolean hasNetwork;
		
		/**
		 * The user from the last successful login call, read by onLoginSuccess.
		 */
		RemoteUser response;
	}
	
	public static Intent createIntent(Context context) {
		return new Intent(context, PhoneLogin.class);
	}
	
	/**
	 * Both extras must be present for onCreate to use them.
	 */
	public static Intent createIntentWithCredentials(Context context, String username, String password) {
		Intent intent = createIntent(context);
		intent.putExtra(authUsernameKey, username);
		intent.putExtra(authPasswordKey, password);
		return intent;
	}
	
	public static Intent createIntentFromBroadcast(Context context, boolean state) {
		Intent intent = createIntent(context);
		intent.putExtra(fromBcKey, state);
		return intent;
	}
	
	/**
	 * Returns the given intent unchanged when the user is already logged in; otherwise returns a
	 * login intent carrying it for after success.
	 */
	public static Intent createIntentAfterLogin(Context context, Intent intent) {
		if(DI.getComponent().loginState().isLoggedIn())
			return intent; // no need to relogin
		Intent intentToRet = createIntent(context);
		intentToRet.putExtra(intentAfterLoginKey, intent);
		return intentToRet;
	}
	
	public static void startAfterLogin(Context context, Intent returnIntent) {
		context.startActivity(createIntentAfterLogin(context, returnIntent));
	}
	
	/**
	 * Opens the support page in a Custom Tab; the register button uses this.
	 */
	public static void openSupportPage(Context context) {
		CustomTabsIntent.Builder intent = new CustomTabsIntent.Builder();
		intent
				.build()
				.launchUrl(context, Uri.parse("https://support.example/hc/en-us/articles/360000795529"));
	}
}
