/*
 * Standalone phone-layout account screen that builds a SettingsAccountBase over the account
 * preferences. It registers for login status changes and forwards them, and every activity result,
 * to that base. It runs the phone login flow itself: forgot password (request 302) leads to
 * verification (303), which either restarts the forgotten-password step or logs in automatically
 * with the returned email and password. On pause and resume it detaches and reattaches the base on
 * any running static facebookLogoutTask, so the task does not touch the screen while it is paused.
 */
package tv.velbedex.velbedex.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexPreferenceActivity;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.loginmodule.LoginStatus;
import tv.velbedex.loginmodule.OnLoginStatusChangedListener;
import tv.velbedex.loginmodule.activities.PhoneForgotPassword;
import tv.velbedex.loginmodule.activities.PhoneLogin;
import tv.velbedex.loginmodule.activities.PhoneVerification;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.Launcher;

public class SettingsAccount extends VelbedexPreferenceActivity implements OnLoginStatusChangedListener, SettingsAccountAppIF
{
	private static final Logger logger = LoggerFactory.getLogger(SettingsAccount.class);
	private SettingsAccountBase base;
	/**
	 * Set once any status other than LoggedIn arrives and never cleared for this instance; it
	 * redirects back navigation.
	 */
	private boolean userLoggedOutClearBackStack = false;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.hc_settings_fragment_account);
		
		BroadcasterSession session = getSession();
		base = new SettingsAccountBase(this, this, getPreferenceManager(), session);
		
		session.addOnLoginStatusChangedListener(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if(SettingsAccountBase.facebookLogoutTask != null)
			SettingsAccountBase.facebookLogoutTask.update(base);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if(SettingsAccountBase.facebookLogoutTask != null)
			SettingsAccountBase.facebookLogoutTask.update(null);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// The base sees every result first, including the 302 and 303 codes handled below.
		base.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
			// forgot password
			case 302:
			{
				if(resultCode == Activity.RESULT_OK)
				{
					final String username = data.getStringExtra("tv.velbedex.velbedex.username");
					final Intent i = PhoneVerification.createIntent(this);
					startActivityForResult(i, 303);
				}
				break;
			}
			// verification code
			case 303:
			{
				if(resultCode == Activity.RESULT_OK)
				{
					// newcode true means the user asked for a new code, so the forgotten-password
					// step starts again and its result comes back through case 302.
					final boolean getCodeAgain = data.getBooleanExtra("newcode", false);
					if(getCodeAgain)
					{
						doForgotPassword(this);
					}
					else
					{
						// The email and password returned by the verification screen feed the
						// automatic login.
						String username = data.getStringExtra("email");
						String password = data.getStringExtra("password");
						doAutoLogin(username, password);
						break;
					}
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onLoginStatusChanged(final LoginStatus loginStatus, final String sessionId)
	{
		logger.debug("onLoginStatusChanged: {}, {}", loginStatus, sessionId);
		base.onLoginStatusChanged(loginStatus, sessionId);

		// Any status other than LoggedIn sets the flag; a null status sets it as well, because
		// equals(null) is false.
		if(!LoginStatus.LoggedIn.equals(loginStatus))
		{
			userLoggedOutClearBackStack = true;
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// After a logout, restart from the launcher instead of going back
		if(userLoggedOutClearBackStack)
		{
			final Intent intent = Launcher.createIntent(this);
			// CLEAR_TOP closes the activities above an existing launcher instance, and NEW_TASK
			// lets the launcher start as a task root.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		else
			super.onBackPressed();
	}

	@Override
	public InstanceState getActivityState()
	{
		return null;
	}

	@Override
	public void setActivityState(InstanceState state)
	{
	}

	@Override
	public void doLogin(String msg)
	{
		PhoneLogin.startAfterLogin(this, null);
	}

	@Override
	public void doForgotPassword(Activity parent)
	{
		final Intent i = new Intent(parent, PhoneForgotPassword.class);
		startActivityForResult(i, 302);
	}

	@Override
	public void doAutoLogin(String username, String password)
	{
		// The credentials reach PhoneLogin as the auth_username and auth_password extras, and the
		// activity is started without a request code.
		final Intent i = new Intent(this, PhoneLogin.class);
		i.putExtra("auth_username", username);
		i.putExtra("auth_password", password);
		startActivity(i);
	}
}
