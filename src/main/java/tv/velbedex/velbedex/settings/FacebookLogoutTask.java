/*
 * Logs the session out of its Facebook client on a background thread. It then resets the owning
 * SettingsAccountBase's connect and share preferences, saves them and shows a toast. Because the
 * screen may be paused when the task ends, update can swap or clear the base. finish does its work
 * at most once, either from onPostExecute or from a later update that supplies a base after the
 * task has finished. It also clears the static SettingsAccountBase.facebookLogoutTask so screens
 * stop handing it bases.
 */
package tv.velbedex.velbedex.settings;

import android.os.AsyncTask;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.Utils;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.velbedex.BroadcasterSession;

public class FacebookLogoutTask extends AsyncTask<Void, Void, Void>
{
	private static final Logger logger = LoggerFactory.getLogger(FacebookLogoutTask.class);
	
	public BroadcasterSession session;
	public SettingsAccountBase base;
	private boolean finishExecuted = false;

	public FacebookLogoutTask(BroadcasterSession session, SettingsAccountBase base)
	{
		this.session = session;
		this.base = base;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		logger.debug("doInBackground");
		if(session.facebookClient != null)
			session.facebookClient.logoutSession();
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		logger.debug("onPostExecute");
		super.onPostExecute(result);
		finish();
	}
	
	private void finish()
	{
		logger.debug("finish: this.finishExecuted: {}, SettingsAccountBase.facebookLogoutTask: {}", finishExecuted, SettingsAccountBase.facebookLogoutTask);
		// With base null, as while the screen is paused, nothing happens and finishExecuted stays
		// false, which leaves the work for a later update.
		if(!finishExecuted && base != null)
		{
			finishExecuted = true;
			SettingsAccountBase.facebookLogoutTask = null;
			base.connectToFacebook.setEnabled(true);
			base.connectToFacebook.setChecked(false);
			base.shareToFacebook.setChecked(false);
			base.updateShareToFacebookSummary();
			base.saveFacebookSettings();
			Utils.displayToast(base.getApplicationContext(), R.string.tbl_fbconnect_disconned_msg, Toast.LENGTH_SHORT);
		}
	}

	public void update(SettingsAccountBase base)
	{
		logger.debug("update: {}", base);
		this.base = base;
		// A base that arrives before completion is only stored, and onPostExecute uses it.
		if(getStatus().equals(AsyncTask.Status.FINISHED))
			finish();
	}
}
