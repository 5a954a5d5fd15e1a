/*
 * Hosts the account preference screen on the fragment-based UI and passes login changes and
 * activity results to a SettingsAccountBase. The fragment gives itself to that base as the
 * SettingsAccountAppIF for login, forgotten password and automatic login. Because the fragment is
 * retained across configuration changes, the base built in onCreate survives them. onResume hands
 * that base to the host activity when the activity implements SettingsAccountBaseHelper.
 */
package tv.velbedex.velbedex.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.InstanceState;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.velbedex.fragments.LoginFragment;

@TargetApi(11)
final public class AccountFragment extends XBaseFragment implements SettingsAccountAppIF
{
	private static final Logger logger = LoggerFactory.getLogger(AccountFragment.class);
	SettingsAccountBase base;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the same base object across activity recreation instead of
		// building a new one.
		setRetainInstance(true);
		addPreferencesFromResource(R.xml.hc_settings_fragment_account);
		base = new SettingsAccountBase(getActivity(), this, getPreferenceManager(), getSession());
		// Called unconditionally, so the screen always starts here in its logged-out state.
		onLoggedOut();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		Activity activity = getActivity();
		// Only hosts that implement the helper interface receive the base; other activities are
		// left untouched.
		if(activity instanceof SettingsAccountBase.SettingsAccountBaseHelper)
			((SettingsAccountBase.SettingsAccountBaseHelper)activity).updateSettingsAccountBase(base);
	}
	
	@Override
	void onLoggedIn()
	{
		base.onLoggedIn();
	}

	@Override
	void onLoggedOut()
	{
		base.onLoggedOut();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		base.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setState(InstanceState state)
	{
	}

	/**
	 * Returns no state, and setState likewise ignores its input.
	 */
	@Override
	public InstanceState getState()
	{
		return null;
	}

	@Override
	public void doLogin(String msg)
	{
		LoginFragment.showInstanceInHolderActivity(getActivity(), msg);
	}

	@Override
	public void doForgotPassword(Activity parent)
	{
		TabletForgotPasswordFragment.start(parent, "");
	}

	@Override
	public void doAutoLogin(String username, String password)
	{
		String msg = getContext().getString(R.string.login_in_progress);
		// The holder activity shows the login fragment with the credentials. startLogin is
		// deferred to the callback because the fragment is only delivered through the future.
		ListenableFuture<LoginFragment> future = LoginFragment.showInstanceInHolderActivity(getActivity(), msg, true, username, password);
		Futures.addCallback(future, new FutureCallback<LoginFragment>()
		{
			@Override
			public void onSuccess(LoginFragment result)
			{
				result.startLogin(true);
			}

			@Override
			public void onFailure(Throwable t)
			{
				logger.error("", t);
			}
		}, MoreExecutors.directExecutor());
	}
}
