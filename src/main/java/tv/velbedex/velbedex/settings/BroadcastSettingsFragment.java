/*
 * Hosts the broadcast preference screen on the fragment-based UI. It forwards login changes and
 * activity results to a SettingsBroadcastBase and answers that base's requests to log in or create
 * a show. Unlike AccountFragment it is not retained, so each onCreate builds a new base.
 */
package tv.velbedex.velbedex.settings;

import android.content.Intent;
import android.os.Bundle;

import tv.velbedex.activity.FragmentHolderHack;
import tv.velbedex.android.InstanceState;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.loginmodule.activities.CreateShowFragment;
import tv.velbedex.velbedex.fragments.LoginFragment;

final public class BroadcastSettingsFragment extends XBaseFragment implements SettingsBroadcastAppIF
{
	private SettingsBroadcastBase base;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.hc_settings_fragment_broadcast);
		base = new SettingsBroadcastBase(getActivity(), this, getPreferenceManager(), getSession());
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
	public void createShow()
	{
		// The dialog is registered with FragmentHolderHack before the holder activity is launched,
		// and its result is routed back to base under request code 1.
		final CreateShowFragment createShow = new CreateShowFragment();
		createShow.setOnHackDialogFragmentResultListener(base, 1);
		FragmentHolderHack.setFragmentDialogToShow(createShow);
		CreateShowFragment.showInstanceInHolderActivity(getActivity());
	}
}
