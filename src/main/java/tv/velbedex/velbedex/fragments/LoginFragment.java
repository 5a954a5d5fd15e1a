/*
 * Shows a login dialog, passes the typed credentials to a static LoginController that calls the
 * gateway login, and reports success or failure back to the dialog. On a successful call the
 * controller runs two tasks: a SessionUpdater that saves the user's data into the
 * BroadcasterSession, and a LoginStateChangeListener that waits for the login state to report
 * logged in. Only when both have finished is the dialog told of success. VisualStateManager
 * switches the dialog between editing, connecting and error views and saves and restores the
 * fields. The fragment attaches to the controller on resume and detaches on pause, and a dismiss
 * requested while paused is deferred until the next resume.
 */
package tv.velbedex.velbedex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Strings;

import tv.velbedex.activity.FragmentHolderHack;
import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexBaseDialogFragment;
import tv.velbedex.android.Utils;
import tv.velbedex.loginmodule.UserBenefits;
import tv.velbedex.loginmodule.activities.PhoneLogin;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.helper.VisualStateManagerBase;
import tv.velbedex.utils.Result;

public class LoginFragment extends VelbedexBaseDialogFragment {
	/**
	 * Passed as resultCode to the target fragment's onActivityResult when the dialog is dismissed;
	 * resultCode starts at RESULT_CODE_CANCEL and becomes RESULT_CODE_SUCCESS only in
	 * successFromController.
	 */
	public static final int RESULT_CODE_SUCCESS = 1;
	public static final int RESULT_CODE_CANCEL = 2;
	public static final int RESULT_CODE_ACCOUNT_SCREEN = 3;

	/**
	 * These keys are used for the fragment arguments, the holder intent extras and the saved
	 * instance state alike, so showInstance, showInstanceInHolderActivity, onCreateDialog and
	 * onSaveInstanceState must agree on them.
	 */
	private static final String KEY_SHOW_SIGNUP_BUTTON = "showSignupButton";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_USER_MESSAGE = "usermessage";

	/**
	 * Holds the views of the inflated login layout and shows, hides, enables or disables them for
	 * each VisualState. The dialog buttons are only known after setButtons is called from onStart,
	 * so a state applied before that passes null buttons along.
	 */
	public static class VisualStateManager extends VisualStateManagerBase {
		private static final String INNER_TAG = "LoginFragment.VisualStateManager";

		private static final String KEY_VISUAL_STATE = "visualState";
		private static final String KEY_ERROR_MESSAGE = "errormessage";

		private final View rootView;
		private final boolean showSignupButton;

		private final TextView messageTextView, errorTextView;
		private final EditText usernameEditText, passwordEditText;
		private ViewGroup connectingViewGroup;

		/**
		 * The state last applied; it is saved by ordinal, so reordering the VisualState constants
		 * changes how saved bundles are read back.
		 */
		private VisualState visualState = DEFAULT_VISUAL_STATE;

		private Button loginButton;
		private Button signupButton;

		/**
		 * Fills the fields from the fragment arguments; onRestoreInstanceState may overwrite them
		 * right afterwards.
		 */
		public VisualStateManager(View view, boolean showSignupButton, String username, String password, String message) {
			rootView = view;

			this.showSignupButton = showSignupButton;

			messageTextView = (TextView)view.findViewById(R.id.textview_logindlg_message);
			usernameEditText = (EditText)view.findViewById(R.id.edittext_logindlg_username);
			passwordEditText = (EditText)view.findViewById(R.id.edittext_logindlg_password);
			errorTextView = (TextView) view.findViewById(R.id.textview_logindlg_error);
			connectingViewGroup = (ViewGroup) view.findViewById(R.id.layout_loginddlg_connecting);

			messageTextView.setText(message);
			usernameEditText.setText(username);
			passwordEditText.setText(password);
		}

		/**
		 * Called from onStart, because the AlertDialog's buttons exist only once the dialog has
		 * been shown.
		 */
		void setButtons(Button loginButton, Button signupButton) {
			this.loginButton = loginButton;
			this.signupButton = signupButton;
		}

		/**
		 * The username is trimmed before saving, the password is saved as typed, and the visual
		 * state is stored as its ordinal.
		 */
		public void onSaveInstanceState(Bundle outState) {
			String username = Utils.trim(usernameEditText.getText().toString());
			String password = passwordEditText.getText().toString();

			String message = messageTextView.getText().toString();
			String errorMessage = errorTextView.getText().toString();

			outState.putString(KEY_USERNAME, username);
			outState.putString(KEY_PASSWORD, password);
			outState.putInt(KEY_VISUAL_STATE, visualState.ordinal());

			outState.putString(KEY_USER_MESSAGE, message);
			outState.putString(KEY_ERROR_MESSAGE, errorMessage);
		}

		/**
		 * With a null bundle (first creation) nothing is restored and the state stays EDITING.
		 * Otherwise the saved texts are put back, with null messages leaving the current text in
		 * place. Because clearPassword runs last whenever a bundle exists, a recreated dialog
		 * always ends up with an empty password field.
		 */
		public void onRestoreInstanceState(Bundle inState) {
			VisualState savedState = VisualState.values()[DEFAULT_VISUAL_STATE.ordinal()];

			if (inState != null) {
				String savedUsername = inState.getString(KEY_USERNAME);
				String savedPassword = inState.getString(KEY_PASSWORD);
				// A missing key falls back to the default ordinal; an ordinal outside the enum's
				// range would throw an ArrayIndexOutOfBoundsException.
				savedState = VisualState.values()[inState.getInt(KEY_VISUAL_STATE, DEFAULT_VISUAL_STATE.ordinal())];
				String usermessage = inState.getString(KEY_USER_MESSAGE);
				String errormessage = inState.getString(KEY_ERROR_MESSAGE);

				if (usermessage != null) {
					messageTextView.setText(usermessage);
				}

				if (errormessage != null) {
					errorTextView.setText(errormessage);
				}

				if (usernameEditText != null) {
					usernameEditText.setText(savedUsername);
				}

				if (passwordEditText != null) {
					passwordEditText.setText(savedPassword);
				}
			}

			visualState = savedState;

			if (inState != null) {
				clearPassword();
			}
		}

		/**
		 * Looks the field up again by id; clearComposingText runs before setText so any unfinished
		 * input method text is dropped with the content.
		 */
		public void clearPassword() {
			View passwordEditView = rootView.findViewById(R.id.edittext_logindlg_password);
			if (passwordEditView instanceof TextView) {
				((TextView)passwordEditView).clearComposingText();
				((TextView)passwordEditView).setText("");
			}
		}

		void setErrorMessage(String errorMessage) {
			View errorMessageTextView = rootView.findViewById(R.id.textview_logindlg_error);
			if (errorMessageTextView instanceof TextView) {
				((TextView)errorMessageTextView).setText(errorMessage);
			}
		}

		/**
		 * Re-applies the current state, for example after onResume once the buttons have been set.
		 */
		void refresh() {
			setVisualState(visualState);
		}

		/**
		 * Each state shows one of message, error or connecting views and hides the other two; only
		 * CONNECTING disables the inputs and buttons. The signup check runs after the switch so
		 * the button stays hidden in every state when it is not wanted.
		 */
		void setVisualState(VisualState newState) {
			visualState = newState;
			switch (newState) {
				case EDITING:
					show(messageTextView);
					hide(errorTextView, connectingViewGroup);

					enable(passwordEditText, usernameEditText, signupButton, loginButton);
					break;

				case CONNECTING:

					show(connectingViewGroup);
					hide(errorTextView, messageTextView);

					disable(passwordEditText, usernameEditText, signupButton, loginButton);
					break;

				case ERROR:
					show(errorTextView);
					hide(messageTextView, connectingViewGroup);

					enable(passwordEditText, usernameEditText, signupButton, loginButton);
					break;
			}
			if (!showSignupButton) {
				hide(signupButton);
			}
		}
	}

	/**
	 * Kept in a static field of LoginFragment, so it outlives any single dialog and keeps running
	 * while a dialog is recreated. The fragment it reports to is attached and detached through
	 * setFragment.
	 */
	static final class LoginController {
		protected LoginFragment loginFragment;

		private List<Object> tasks;
		private final LoginState loginState;
		private final tv.velbedex.gateway.LoginController controller;

		/**
		 * Set by cancel and reset by updateSession; taskFinished reads it to decide between
		 * reporting success and logging out.
		 */
		private boolean cancelled;
		private LoginStateChangeListener loginStateChangeListener;

		enum State {
			IDLE,
			REQUESTING_LOGIN,
			REQUESTING_SHARE_PREF,
			QUICK_LOGIN
		}

		/**
		 * One of the two tasks in updateSession. Events that report not logged in are ignored. On
		 * a logged-in event it removes itself on the main thread, where it was also added, and
		 * counts itself as finished.
		 */
		class LoginStateChangeListener implements LoginState.LoginStateListener {
			private LoginStateChangeListener() {
			}

			@Override
			public void onLoginStateChanged(boolean isLoggedIn, RemoteUser user) {
				if (isLoggedIn) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							loginState.removeListener(LoginStateChangeListener.this);
						}
					});
					taskFinished(this);
				}
			}
		}

		/**
		 * IDLE means no request is running; REQUESTING_LOGIN and QUICK_LOGIN cover the gateway
		 * call from the dialog or from quickLogin; REQUESTING_SHARE_PREF covers saving the session
		 * and waiting for the login state.
		 */
		protected State controllerState = State.IDLE;

		public final State getControllerState() {
			return controllerState;
		}

		protected BroadcasterSession velbedexSession;
		private final Object sync = new Object();

		public LoginController(BroadcasterSession velbedexSession) {
			loginState = DI.getComponent().loginState();
			controller = DI.getComponent().loginController();
			this.velbedexSession = velbedexSession;
		}

		/**
		 * Set to null on pause, so callbacks arriving while no dialog is resumed skip the UI
		 * updates.
		 */
		private synchronized void setFragment(LoginFragment loginFragment) {
			this.loginFragment = loginFragment;
		}

		public final void resume(Activity activity, LoginFragment loginFragment) {
			setFragment(loginFragment);
		}

		public final void pause() {
			setFragment(null);
		}

		/**
		 * If session tasks are still pending, the state is left as it is; taskFinished then logs
		 * out and returns to IDLE when the last task ends.
		 */
		public final void cancel() {
			controller.cancel();
			cancelled = true;

			if (tasks == null || tasks.isEmpty()) {
				controllerState = State.IDLE;
			}
		}

		public final void loginSuccess() {
			controllerState = State.IDLE;
		}

		/**
		 * Returns without doing anything while another request runs, when already logged in and
		 * forceLogin is false, or when the session holds no stored username or password. A failed
		 * call only returns to IDLE, with no message. On success, if the stored username changed
		 * during the call, the session is logged out before the new data is saved.
		 */
		protected final void quickLogin(boolean forceLogin) {
			synchronized (sync) {
				if (controllerState != State.IDLE) {
					return;
				}
			}

			final String username = velbedexSession.getUsername(), password = velbedexSession.getPassword();

			if ((DI.getComponent().loginState().isLoggedIn() && !forceLogin) || Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
				return;
			}

			synchronized (sync) {
				controllerState = State.QUICK_LOGIN;
			}

			controller.login(username, password, new tv.velbedex.gateway.LoginController.LoginCallback() {
				@Override
				public void onLoginCallResult(Result<tv.velbedex.gateway.LoginController.LoginCallException, RemoteUser> result) {
					if (result.isFailure()) {
						controllerState = State.IDLE;
						return;
					}
					DI.getComponent().analytics().loginSuccess(true);

					final String newUsername = velbedexSession.getUsername();
					if (!username.equals(newUsername)) {
						velbedexSession.logout();
					}
					sessionUpdater = new SessionUpdater(result.getSuccess(), password);
					updateSession();
				}
			});
		}

		/**
		 * Any running request is cancelled first, then the state becomes REQUESTING_LOGIN. Empty
		 * fields are reported to the fragment at once, the state returns to IDLE and false is
		 * returned. Otherwise true only means the request was sent; its outcome arrives in the
		 * callback.
		 */
		protected final boolean startLogin(final String username, final String password, final boolean isAutoLogin) {
			synchronized (sync) {
				if (controllerState != State.IDLE) {
					controller.cancel();
				}
				controllerState = State.REQUESTING_LOGIN;
			}

			if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
				loginFragment.errorFromController(R.string.tbl_logindlg_error_no_user_or_password);
				controllerState = State.IDLE;
				return false;
			}

			controller.login(username, password, new tv.velbedex.gateway.LoginController.LoginCallback() {
				@Override
				public void onLoginCallResult(Result<tv.velbedex.gateway.LoginController.LoginCallException, RemoteUser> result) {
					if (result.isFailure()) {
						// error
						if (loginFragment != null) {
							Context appContext = loginFragment.getAppContext();
							int message;
							// HttpError and InvalidResponse show the network error; invalid
							// credentials and an unsuccessful call each have their own message;
							// every other code shows the generic error.
							switch (result.getError().errorCode) {
								case HttpError:
								case InvalidResponse:
									message = R.string.msg_network_error;
									break;
								case LoginCallInvalidCredentials:
									message = R.string.invalid_login_credentials;
									break;
								case Unsuccessful:
									message = R.string.msg_login_error;
									break;
								case LoginCallInvalidApplication:
									message = R.string.error_occured;
									break;
								default:
									message = R.string.error_occured;
							}
							loginFragment.errorFromController(appContext.getString(message));
						}
						controllerState = State.IDLE;
					} else {
						// success
						final String newUsername = velbedexSession.getUsername();
						// Logs out only when a different, non-empty username was stored, so
						// logging in again as the same user skips the logout.
						if (!Strings.isNullOrEmpty(newUsername) && !newUsername.equals(username)) {
							velbedexSession.logout();
						}
						sessionUpdater = new SessionUpdater(result.getSuccess(), password);
						DI.getComponent().analytics().loginSuccess(isAutoLogin);
						updateSession();
					}
				}
			});

			return true;
		}

		/**
		 * Each of the two session tasks calls this once. If not cancelled, the caller is removed,
		 * and when the list is empty the state goes IDLE and successFromController is posted to
		 * the UI thread. If cancelled, the session is logged out and the state goes IDLE once the
		 * last task ends. For example, if SessionUpdater finishes first one task remains, and
		 * success follows only when the listener sees the logged-in state.
		 */
		protected final synchronized void taskFinished(Object caller) {
			if (!cancelled) {
				if (tasks == null) {
					controllerState = State.IDLE;
				} else {
					tasks.remove(caller);

					if (tasks.isEmpty()) {
						loginSuccess();
						if (loginFragment != null) {
							loginFragment.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Checked again because pause may detach the fragment between
									// posting and running.
									if (loginFragment != null) {
										loginFragment.successFromController();
									}
								}
							});
						}
					}
				}
			} else {
				if (tasks == null) {
					velbedexSession.logout();
				} else {
					tasks.remove(caller);

					if (tasks.isEmpty()) {
						velbedexSession.logout();
						controllerState = State.IDLE;
					}
				}
			}
		}

		protected SessionUpdater sessionUpdater = null;

		/**
		 * Both tasks are added before run is called, because SessionUpdater.run calls taskFinished
		 * itself; adding the listener afterwards could empty the list early and report success
		 * before the login state changed. The listener is registered last, through the main
		 * looper.
		 */
		public final void updateSession() {
			cancelled = false;

			tasks = new ArrayList<Object>();
			controllerState = State.REQUESTING_SHARE_PREF;

			loginStateChangeListener = new LoginStateChangeListener();
			tasks.add(sessionUpdater);
			tasks.add(loginStateChangeListener);
			sessionUpdater.run();

			registerLoginStateListener(loginStateChangeListener);
		}

		private void registerLoginStateListener(final LoginStateChangeListener listener) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					loginState.addListener(listener);
				}
			});
		}

		public final void clearSession() {
			velbedexSession.logout();
		}

		/**
		 * Copies the user data from the login result together with the password typed for this
		 * login, wrapping the benefits in UserBenefits.
		 */
		class SessionUpdater {
			String sessionId;
			String email;
			String profilePic;
			String displayName;
			String fullName;
			List<RemoteUser.UserChannel> rooms;
			UserBenefits userBenefits;

			@Nullable
			RemoteUser.TwitterAccount twitter;
			String username;
			String password;

			public SessionUpdater(RemoteUser details, String password) {
				sessionId = details.sessionId;
				email = details.email;
				twitter = details.twitter;
				username = details.userName;
				this.password = password;
				profilePic = details.profilePicture;
				displayName = details.displayName;
				fullName = details.fullName;
				rooms = details.channels;
				userBenefits = new UserBenefits(details.benefits);
			}

			/**
			 * Runs synchronously inside updateSession, on the thread that delivered the login
			 * callback. The Twitter token is applied only when the user has a linked account, then
			 * the session is saved and the updater marks itself finished.
			 */
			public void run() {
				velbedexSession.twitterWizard.isSessionInitialized();

				if (twitter != null) {
					velbedexSession.twitterWizard.applyAccessToken(twitter.accessToken, twitter.accessSecret);
				}

				velbedexSession.saveSession(username, password, email, sessionId, rooms, profilePic, displayName, fullName, userBenefits);

				taskFinished(this);
			}

		}
	}

	enum VisualState {
		EDITING, CONNECTING, ERROR
	}

	private static final Logger logger = LoggerFactory.getLogger(LoginFragment.class);

	private VisualStateManager visualStateManager;

	/**
	 * Used when no saved state exists and as the fallback when the saved ordinal is missing.
	 */
	private static final VisualState DEFAULT_VISUAL_STATE = VisualState.EDITING;

	private int resultCode = RESULT_CODE_CANCEL;

	/**
	 * The dialog buttons get null listeners here; onStart sets click listeners on the Button
	 * objects themselves, so a click does not close the dialog automatically.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		boolean showSignupButton = args.getBoolean(KEY_SHOW_SIGNUP_BUTTON, true);
		String username = args.getString(KEY_USERNAME);
		String password = args.getString(KEY_PASSWORD);
		String usermessage = args.getString(KEY_USER_MESSAGE);

		View rootView = getActivity().getLayoutInflater().inflate(R.layout.login_dialog, null, false);

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.tbl_logindlg_lbl_sign_in_to_velbedex)
				.setView(rootView)
				.setPositiveButton(R.string.tbl_logindlg_button_login, null)
				.setNeutralButton(R.string.btn_login_dialog_signup, null)
				.setNegativeButton(R.string.tbl_logindlg_button_cancel, null).create();

		visualStateManager = new VisualStateManager(rootView, showSignupButton, username, password, usermessage);
		visualStateManager.onRestoreInstanceState(savedInstanceState);

		// The shared controller is created if onCreate has not made it, and this instance is
		// attached to it.
		if (loginController == null) {
			loginController = new LoginController(getSession());
		}
		loginController.setFragment(this);

		Window window = dialog.getWindow();
		// The keyboard is shown only when no request is running and the restored state is not
		// CONNECTING.
		if (loginController.getControllerState() == LoginController.State.IDLE
				&& getVisualStateManager().visualState != VisualState.CONNECTING) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		} else {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		return dialog;
	}

	VisualStateManager getVisualStateManager() {
		return visualStateManager;
	}

	/**
	 * Static, so it is shared by every instance and by the static quickLogin. A login started in
	 * one dialog keeps running across recreation and is picked up by the next instance in
	 * onResume.
	 */
	private static LoginController loginController = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (loginController == null) {
			loginController = new LoginController(getSession());
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		AlertDialog dialog = (AlertDialog) getDialog();

		Button loginButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
		Button cancelButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
		Button signupButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLogin(false);
			}
		});

		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhoneLogin.openSupportPage(getContext());
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelDialog(getActivity());
			}
		});

		visualStateManager.setButtons(loginButton, signupButton);
	}

	/**
	 * Completes any dismiss deferred while paused, re-applies the visual state and attaches to the
	 * controller. When the controller is IDLE and the user is already logged in, for example
	 * because a login finished while paused, the dialog closes. A running dialog login shows
	 * CONNECTING; QUICK_LOGIN leaves the view as it is.
	 */
	@Override
	public void onResume() {
		super.onResume();
		canBeDismissed = true;
		if (dismissPending) {
			dismiss();
		}
		visualStateManager.refresh();

		loginController.resume(getActivity(), this);

		LoginController.State state = loginController.getControllerState();
		switch (state) {
			case IDLE:
				if (DI.getComponent().loginState().isLoggedIn()) {
					dismiss();
				}
				break;
			case REQUESTING_LOGIN:
			case REQUESTING_SHARE_PREF:
				visualStateManager.setVisualState(VisualState.CONNECTING);
				break;
			case QUICK_LOGIN:
				break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		visualStateManager.onSaveInstanceState(outState);
	}

	/**
	 * Detaches from the controller before dismissing is blocked.
	 */
	@Override
	public void onPause() {
		loginController.pause();
		canBeDismissed = false;
		super.onPause();
	}

	@Override
	public void setState(InstanceState inState) {

	}

	@Override
	public InstanceState getState() {
		return null;
	}

	/**
	 * True only between onResume and onPause; a dismiss asked for while false sets dismissPending,
	 * and onResume carries it out.
	 */
	private boolean canBeDismissed;
	private boolean dismissPending;


	@Override
	public void dismiss() {
		if (canBeDismissed) {
			dismissPending = false;
			super.dismiss();
		} else {
			dismissPending = true;
		}

	}

	/**
	 * Reports resultCode to the target fragment under the target request code, whether the dialog
	 * closed through success or cancel.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		Fragment targetFragment = getTargetFragment();
		if (targetFragment != null) {
			targetFragment.onActivityResult(getTargetRequestCode(), resultCode, null);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


		Bundle extras = data == null ? null : data.getExtras();

		throw new RuntimeException("Unknown requestCode: " + requestCode);
	}


	/**
	 * The tag "Login fragment" means an existing dialog is returned as it is, without new
	 * arguments. executePendingTransactions makes sure a new fragment is added before it is
	 * returned.
	 */
	public static LoginFragment showInstance(FragmentManager fragmentManager, String usermessage) {
		return showInstance(fragmentManager, usermessage, true);
	}

	public static LoginFragment showInstance(FragmentManager fragmentManager, String message, boolean showSignupButton) {
		return showInstance(fragmentManager, message, showSignupButton, null, null);

	}

	public static LoginFragment showInstance(FragmentManager fragmentManager, String message, boolean showSignupButton, String username, String password) {
		LoginFragment loginFragment = (LoginFragment) fragmentManager.findFragmentByTag("Login fragment");

		if (loginFragment == null) {
			loginFragment = new LoginFragment();

			Bundle arguments = new Bundle();
			arguments.putString(KEY_USER_MESSAGE, message);
			arguments.putBoolean(KEY_SHOW_SIGNUP_BUTTON, showSignupButton);
			arguments.putString(KEY_USERNAME, username);
			arguments.putString(KEY_PASSWORD, password);

			loginFragment.setArguments(arguments);
			loginFragment.show(fragmentManager, "Login fragment");

			fragmentManager.executePendingTransactions();
		}
		return loginFragment;
	}

	/**
	 * For screens without a support fragment manager: the dialog is shown by the holder activity,
	 * and the future completes with it once it is shown.
	 */
	public static ListenableFuture<LoginFragment> showInstanceInHolderActivity(Activity activity, String message) {
		return showInstanceInHolderActivity(activity, message, true, null, null);
	}

	/**
	 * The holder activity shows the dialog; the extras use the same keys as the fragment arguments
	 * so onCreateDialog can read them.
	 */
	public static ListenableFuture<LoginFragment> showInstanceInHolderActivity(Activity activity, String message, boolean showSignupButton, String username, String password) {
		ListenableFuture<LoginFragment> future = FragmentHolderHack.setFragmentDialogToShow(new LoginFragment());

		// The holder hands these extras to the dialog as its arguments.
		Intent intent = FragmentHolderHack.createIntent(activity, FragmentHolderHack.CallerFragmentName.LoginFragment);
		intent.putExtra(KEY_USER_MESSAGE, message);
		intent.putExtra(KEY_SHOW_SIGNUP_BUTTON, showSignupButton);
		intent.putExtra(KEY_USERNAME, username);
		intent.putExtra(KEY_PASSWORD, password);
		activity.startActivity(intent);
		return future;
	}

	/**
	 * Switches to CONNECTING before reading the fields; if the controller rejects empty fields,
	 * errorFromController switches the view to ERROR. The username is trimmed, the password is
	 * used as typed.
	 */
	public void startLogin(boolean isAutoLogin) {
		if (loginController != null) {
			visualStateManager.setVisualState(VisualState.CONNECTING);
			final String username = Utils.trim(((EditText) getDialog().findViewById(R.id.edittext_logindlg_username)).getText().toString());
			final String password = ((EditText) getDialog().findViewById(R.id.edittext_logindlg_password)).getEditableText().toString();

			loginController.startLogin(username, password, isAutoLogin);
		}
	}

	public static void quickLogin(BroadcasterSession velbedexSession) {
		quickLogin(velbedexSession, false);
	}

	/**
	 * Creates the shared controller with the given session only if none exists; an existing
	 * controller keeps the session it was built with.
	 */
	public static void quickLogin(BroadcasterSession velbedexSession, boolean forceLogin) {
		if (loginController == null) {
			loginController = new LoginController(velbedexSession);
		}

		loginController.quickLogin(forceLogin);
	}

	/**
	 * Posts to the UI thread because controller callbacks may arrive on other threads.
	 */
	protected void showToast(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.displayToast(getAppContext(), message);
			}
		});
	}

	protected void errorFromController(int resId) {
		errorFromController(getString(resId));
	}

	/**
	 * Shows the message as a toast and in the error view, clears the password and switches to
	 * ERROR, all on the UI thread.
	 */
	protected void errorFromController(final String message) {

		showToast(message);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getVisualStateManager().setErrorMessage(message);
				getVisualStateManager().clearPassword();
				getVisualStateManager().setVisualState(VisualState.ERROR);
			}
		});
	}

	/**
	 * resultCode is set before dismiss so onDismiss reports success; the dismiss itself may be
	 * deferred until the next onResume.
	 */
	protected void successFromController() {

		showToast(getString(R.string.tbl_logindlg_you_have_logged_in));
		resultCode = RESULT_CODE_SUCCESS;
		dismiss();
	}

	/**
	 * When no request runs, the dialog simply closes. Otherwise the running request is cancelled,
	 * the dialog stays open in EDITING and the keyboard is shown again for the focused field.
	 */
	protected void cancelDialog(Context context) {
		if (loginController == null || loginController.getControllerState() == LoginController.State.IDLE) {
			dismiss();
			return;
		}

		loginController.cancel();
		visualStateManager.setVisualState(VisualState.EDITING);

		Dialog dialog = getDialog();
		if (dialog == null) {
			return;
		}
		Window window = dialog.getWindow();
		if (window != null) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			View view = window.getCurrentFocus();
			if (view != null) {
				view.requestLayout();
				InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}
}
