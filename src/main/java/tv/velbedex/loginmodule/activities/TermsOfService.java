/*
 * Shows a terms page in a web view and lets the user accept or cancel, reporting the outcome as
 * the activity result. The page is reloaded on every resume, only when
 * BroadcasterUtils.hasNetworkWithDialog returns true. Accept starts AcceptTask, which calls
 * Gateway.acceptTos off the UI thread. The task outlives configuration changes: the whole activity
 * is retained, the next instance takes its acceptTask, and the task is detached in onPause and
 * reattached in onResume. A result that arrives while no activity is attached is held in the task
 * until one is.
 */
package tv.velbedex.loginmodule.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;

import java.util.Locale;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexActivity;
import tv.velbedex.android.Utils;
import tv.velbedex.gateway.Gateway;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.utils.Either;
import tv.velbedex.loginmodule.activities.helper.TOSWebView;
import tv.velbedex.velbedex.BuildConfig;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.helper.BroadcasterUtils;

public class TermsOfService extends VelbedexActivity implements DialogInterface.OnCancelListener {
	private static final String TAG = "TermsOfService";
	private static final String USERNAME = "username";
	private static final String SESSION_ID = "sessionId";
	private static final String TOS_URL = "http://www.videosite.example/mobile/tos";

	protected String username;
	protected String sessionId;
	Button cancelButton;
	Button acceptButton;
	private TOSWebView webView;
	AcceptTask acceptTask;

	private final View.OnClickListener onClickButtonCancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	private final View.OnClickListener onClickButtonAccept = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			acceptTask = new AcceptTask(TermsOfService.this, username, sessionId);
			acceptTask.execute();
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle;
		// Saved state wins over the intent extras; onSaveInstanceState writes the same two keys,
		// so both sources are read the same way.
		if ( savedInstanceState != null ) {
			bundle = savedInstanceState;
		} else {
			bundle = getIntent().getExtras();
		}
		username = bundle.getString( USERNAME );
		sessionId = bundle.getString( SESSION_ID );

		setContentView(R.layout.tos);

		cancelButton = (Button) findViewById(R.id.tos_cancel);
		cancelButton.setOnClickListener(onClickButtonCancel);

		acceptButton = (Button) findViewById(R.id.tos_accept);
		acceptButton.setOnClickListener(onClickButtonAccept);
		
		webView = (TOSWebView)findViewById(R.id.tos_webview);
		
		WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(false);
        ws.setPluginsEnabled(false);
        ws.setSupportMultipleWindows(false);
		
		// Buttons start enabled; if a running task is carried over below, updateActivity disables
		// them again.
		enableButtons();

		// Non-null only when this instance replaces one retained by
		// onRetainCustomNonConfigurationInstance, so the loading toast shows only on a fresh
		// start.
		TermsOfService last = (TermsOfService) getLastCustomNonConfigurationInstance();
		if( last != null ) {
			acceptTask = last.acceptTask; // one time action, ownership is moved
			if ( acceptTask != null ) {
				// Reattaching disables the buttons if the task is still running, or reports its
				// stored result if it finished meanwhile.
				acceptTask.updateActivity(this);
			}
		} else {
			Utils.displayToast(this, R.string.msg_loading_termofservice);
		}
	}
	
	public static Intent createIntent( Context context, String username, String sessionId ) {
		Bundle bundle = new Bundle();
		bundle.putString( USERNAME, username );
		bundle.putString( SESSION_ID, sessionId );
		Intent intent = new Intent();
		intent.putExtras( bundle );
		intent.setClass(context, TermsOfService.class);
		return intent;
	}	

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Detaches the task so it never reports to the instance being torn down; returning the
		// activity itself lets the next instance read its acceptTask field.
		if( acceptTask != null )
			acceptTask.updateActivity(null);
		return this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if( acceptTask != null ) {
			acceptTask.updateActivity(this);
		}
		
		// The URL is built from BuildConfig.server plus the default locale as the lang parameter.
		if ( BroadcasterUtils.hasNetworkWithDialog(this) ) {
			if(webView != null) {
				String tosurl = BuildConfig.server("http://www.videosite.example") + "/mobile/tos?lang=" + Locale.getDefault();
				webView.loadUrl(tosurl);
			}
		}
	}

	@Override
	public void onSaveInstanceState( Bundle outstate ) {
		super.onSaveInstanceState(outstate);
		// The scroll is saved as a fraction of content height, so onRestoreInstanceState can
		// reapply it once the web view has content.
		outstate.putFloat("scroll", webView.getScroll());
        outstate.putString( USERNAME, username );
        outstate.putString( SESSION_ID, sessionId );
	}

	@Override
	public void onRestoreInstanceState (Bundle state) {
		super.onRestoreInstanceState(state);
		webView.setScroll(state.getFloat("scroll", 0));
	}

	@Override
	public void onConfigurationChanged( Configuration config ){
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_UNDEFINED;
		super.onConfigurationChanged( config );
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// When finishing, the task is also cancelled with cancel(false), so AsyncTask skips
		// onPostExecute and no result is reported; otherwise it keeps running detached until
		// onResume.
		if( isFinishing() ) {
			if( acceptTask != null ){
				acceptTask.updateActivity(null);
				acceptTask.cancel(false);
			}
		} else if( acceptTask != null ) {
			acceptTask.updateActivity(null);
		}
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog ret;
		// Closing the no-network dialog ends the screen as cancelled, the same as the Cancel
		// button.
		if( id == BroadcasterUtils.NO_NETWORK_DIALOG )
			ret = BroadcasterUtils.noNetworkAlert(this, new Runnable() {
				@Override
				public void run() {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
		else
			ret = super.onCreateDialog(id);
		return ret;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		setResult(RESULT_CANCELED);
		finish();
	}	

	protected void disableButtons(){
		acceptButton.setEnabled(false);
		cancelButton.setEnabled(false);
	}

	protected void enableButtons(){
		acceptButton.setEnabled(true);
		cancelButton.setEnabled(true);
	}

	/**
	 * On success the username goes back under the "username" extra with RESULT_OK.
	 */
	protected void successAction() {
		Intent result = new Intent();
		result.putExtra("username", username);
		setResult(RESULT_OK , result);
		finish();
	}

	/**
	 * Static, so it holds no implicit activity reference; the activity is swapped through
	 * updateActivity, and success plus finished keep the result for a later attach.
	 */
	private static class AcceptTask extends AsyncTask<Void, Void, Boolean>{
		private TermsOfService activity;
		private String username;
		private String sessionId;
		private boolean success;
		private boolean finished;

		public AcceptTask( TermsOfService activity, String username, String sessionId ){
			this.activity = activity;
			this.username = username;
			this.sessionId = sessionId;
		}
		
		/**
		 * Null detaches; a non-null activity either gets the stored result or has its buttons
		 * disabled while the call runs.
		 */
		public void updateActivity(TermsOfService newActivity) {
			activity = newActivity;
			if( activity != null ){
				if(finished)
					tryReportResult();
				else
					activity.disableButtons();
			}
		}

		@Override
		protected void onPreExecute(){
			// Runs synchronously inside execute() from the Accept click, so the activity is still
			// attached here.
			activity.disableButtons();
		}

		@Override
		protected Boolean doInBackground( Void... params ) {
			boolean ret;
			// Any failure in the Either response becomes false.
			Either<GatewayException, AmfObject> response = Gateway.acceptTos(username, sessionId, Locale.getDefault());
			if ( response.isSuccess() ) {
				ret = true;
			} else {
				ret = false;
			}
			return ret;
		}

		@Override
		protected void onPostExecute( Boolean result ) {
			this.success = result;
			
			// finished is set before reporting so that, if no activity is attached now, a later
			// updateActivity reports the result.
			finished = true;
			tryReportResult();
		}
		
		private void tryReportResult() {
			// Clearing the activity's acceptTask makes onResume and onPause stop reaching this
			// task, so the result is reported once.
			if( activity != null ){
				activity.acceptTask = null;
				if( success )
					activity.successAction();
				else {
					activity.enableButtons();
					// On failure the buttons are re-enabled so the user can retry.
					Utils.displayToast(activity, R.string.tbl_enable_internet);
				}
			}
		}
	}

	@Override
	public InstanceState getActivityState() {
		return null;
	}

	@Override
	public void setActivityState(InstanceState state) {
	}
}
