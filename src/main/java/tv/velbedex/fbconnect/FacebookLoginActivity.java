/*
 * Runs the Facebook login screen in two background stages. InitForAppTask first makes sure the
 * session has an API key and secret, and initUI then shows FacebookLoginGraphDialog. When the
 * dialog reports a redirect carrying an authorization code, AccessTokenTask exchanges it, and
 * gotAccessToken finishes the activity with the resulting integer code. Across a configuration
 * change, whichever task is running is handed to the next instance and detached from the old one.
 * A result that arrives while the task is detached is cached and delivered on reattach. Both tasks
 * share the single DIALOG_LOGINPROGRESS progress dialog.
 */
package tv.velbedex.fbconnect;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;

import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.analytics.Analytics;
import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexActivity;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.utils.Either;
import tv.velbedex.utils.Success;
import tv.velbedex.utils.Unit;

public class FacebookLoginActivity extends VelbedexActivity {

	/**
	 * Defines the dialog id that is used when the user is connecting to Facebook.
	 */
	public static final int DIALOG_LOGINPROGRESS = 1;
	private static final Logger logger = LoggerFactory.getLogger(FacebookLoginActivity.class);

	/**
	 * Created only after a successful app initialization, so it is still null while InitForAppTask
	 * runs or if init failed.
	 */
	private FacebookLoginGraphDialog loginDialog = null;
	private FacebookClientGraph fbClient = null;

	private InitForAppTask initTask = null;
	private AccessTokenTask tokenTask = null;
	/**
	 * Becomes true the first time the progress dialog is prepared and is never reset. It guards
	 * dismissDialog, which throws IllegalArgumentException for a dialog id that was never shown.
	 */
	private boolean progressDShown = false;
	
	@Override
	public InstanceState getActivityState() {
		// No state is saved here; in-flight work survives recreation through the retained task
		// instead.
		return null;
	}

	@Override
	public void setActivityState(InstanceState bundle) {
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.onStartActivity(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Analytics.onStopActivity(this);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		
		// Pans the window to keep the focused login field visible when the soft keyboard opens,
		// instead of resizing the layout.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		fbClient = getSession().facebookClient;

		// After a configuration change the running InitForAppTask or AccessTokenTask comes back from
		// onRetainCustomNonConfigurationInstance. Reattaching it also delivers a result that
		// arrived while it was detached.
		Object retained = getLastCustomNonConfigurationInstance();
		if (retained instanceof AccessTokenTask) {
			tokenTask = (AccessTokenTask) retained;
			tokenTask.setActivity(this);
			// A retained token task means the login page already produced its code, so no init or
			// UI setup is repeated.
			return;
		}
		// At this point the retained object is either null or an InitForAppTask, since those are
		// the only two things onRetainCustomNonConfigurationInstance returns.
		initTask = (InitForAppTask) retained;
		if (initTask != null) {
			initTask.setActivity(this);
		} else {
			
			if (!fbClient.getSession().isInitializedForApp()) {
				initTask = new InitForAppTask(FacebookLoginActivity.this, fbClient);
				initTask.execute();
			} else {
				// The key and secret are already stored, so the UI is built at once from a
				// synthetic success instead of running the task.
				initUI(Success.<Integer, Unit>create(Unit.unit), fbClient);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			if (loginDialog != null) {
				loginDialog.destroy();
			}		
		} catch ( Exception e ) {
			// Teardown errors are only logged so that onDestroy always completes.
			logger.debug("onDestroy", e );
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The token task takes priority because it is the later stage. Nulling its activity stops
		// it from calling into the dying instance.
		if (tokenTask != null) {
			tokenTask.setActivity(null);
			return tokenTask;
		}
		if (initTask != null) {
			initTask.setActivity(null);
		}
		return initTask;
	}

	/**
	 * On failure the error integer from Either becomes the activity result and no login page is
	 * built.
	 */
	void initUI(Either<Integer, Unit> initForAppResult, final FacebookClientGraph client) {
		if (progressDShown)
			dismissDialog(DIALOG_LOGINPROGRESS);
		if (initForAppResult.isSuccess()) {
			// got the facebook account settings
			fbClient = client;
		} else {
			// errored; set error result
			setResult(initForAppResult.getError());
			finish();
			return;
		}
		// showing login page for the user
		loginDialog = new FacebookLoginGraphDialog(FacebookLoginActivity.this, fbClient);
		// The dialog is itself a FrameLayout, so it becomes the whole content view rather than a
		// window.
		setContentView(loginDialog);
		loginDialog.requestFocusFromTouch();
		loginDialog.show();
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs on every showDialog call, including the first, so this records that
		// dismissal is now legal.
		if (id == DIALOG_LOGINPROGRESS) {
			progressDShown = true;
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog dialog;
		// loading dialog for user
		if (id == DIALOG_LOGINPROGRESS) {
			final ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getResources().getString(R.string.tbl_fbconnect_conn_msg));
			progress.setIndeterminate(true);
			progress.setCancelable(true);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Called by the web client when a page URL contains "code=". The web view is destroyed first
	 * so it stops loading; the task's onPreExecute then shows the progress dialog again.
	 */
	public void getAccessTokenForCodeUrl(String code) {
		if (loginDialog != null) {
			loginDialog.destroy();
		}
		dismissDialog(DIALOG_LOGINPROGRESS);

		tokenTask = new AccessTokenTask(FacebookLoginActivity.this, fbClient);
		tokenTask.execute(code);
	}
	
	void gotAccessToken(int gotToken) {
		if (progressDShown)
			dismissDialog(DIALOG_LOGINPROGRESS);
		
		setResult(gotToken);
		finish();
	}
	
	/**
	 * An inner class whose activity reference is swapped on configuration change via setActivity.
	 */
	class AccessTokenTask extends AsyncTask<String, Void, Integer> {
		FacebookLoginActivity activity = null;
		FacebookClientGraph client = null;
		
		AccessTokenTask(FacebookLoginActivity activity, FacebookClientGraph client) {
			this.activity = activity;
			this.client = client;
		}
		
		@Override
		protected void onPreExecute() {
			activity.showDialog(DIALOG_LOGINPROGRESS);
		}

		@Override
		protected Integer doInBackground(String... params) {
			String url = null;
			if (params.length > 0) {
				url = params[0];
			}
			// Returned unchanged when no URL or an empty one is passed.
			int gotToken = 55;

			if (!Strings.isNullOrEmpty(url)) {
				// The code-for-token exchange runs on the background thread; its integer is passed
				// through as the activity result.
				gotToken = client.getAccessTokenForCodeUrl(url);
			}
				
			return gotToken;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The result is stored before delivery so that setActivity can replay it if no
			// activity is attached right now.
			taskResult = result;
			finished = true;
			iAmFinished(result);
		}
		
		private boolean finished = false;
		private int taskResult;
		private void iAmFinished(int result) {
			if (activity != null) {
				activity.gotAccessToken(result);
			}
		}

		public void setActivity(FacebookLoginActivity newActivity) {
			this.activity = newActivity;
			
			// Re-delivers a result that completed while detached. Reattaching after delivery calls
			// the activity a second time.
			if (finished) {
				iAmFinished(taskResult);
			}
		}
	}
	
	static class InitForAppTask extends AsyncTask<Void, Void, Either<Integer, Unit>> {
		FacebookLoginActivity activity = null;
		private final FacebookClientGraph fbClient;
		
		InitForAppTask(FacebookLoginActivity activity, FacebookClientGraph fbClient) {
			this.activity = activity;
			this.fbClient = fbClient;
		}
		
		@Override
		protected void onPreExecute() {
			activity.showDialog(DIALOG_LOGINPROGRESS);
		}

		@Override
		protected Either<Integer, Unit> doInBackground(Void... params) {
			// Yields either an error integer or Unit on success; initUI branches on which one it
			// is.
			return fbClient.initializeSessionForApp();
		}

		@Override
		protected void onPostExecute(Either<Integer, Unit> result) {
			taskResult = result;
			finished = true;
			iAmFinished(result);
		}
		
		private boolean finished = false;
		private Either<Integer, Unit> taskResult;
		private void iAmFinished(Either<Integer, Unit> result) {
			if (activity != null) {
				activity.initUI(result, fbClient);
			}
		}
		
		public void setActivity(FacebookLoginActivity activity) {
			this.activity = activity;
			
			if (finished) {
				iAmFinished(taskResult);
			}
		}
	}
}
