/*
 * Builds one settings screen from the SettingsScreen in its arguments, inflating that screen's
 * preference XML first. For the base screen it wires each entry to start an activity. For account
 * and about it creates a delegate, which stays registered with the login state from onStart to
 * onStop and receives forwarded activity results. As the SettingsCallback, the fragment shows the
 * login dialog when asked.
 */
package tv.velbedex.velbedex.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import tv.velbedex.android.client.HWDep;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.fragments.LoginFragment;

/**
 * One settings screen. The base screen lists the screens: account and about open in their own
 * SettingsActivityCompat and are run by their delegates, broadcast opens the broadcast settings
 * activity.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SettingsCallback {

	/**
	 * The arguments are the fragment's own bundle, so this key does not clash with the activity's
	 * extra of the same name.
	 */
	private static final String KEY_SCREEN = "settingsScreen";

	public enum SettingsScreen {
		Base(R.xml.hc_settings_fragment_base),
		Account(R.xml.hc_settings_fragment_account),
		About(R.xml.hc_settings_fragment_about);

		final int preferencesResId;

		SettingsScreen(int preferencesResId) {
			this.preferencesResId = preferencesResId;
		}
	}

	/**
	 * Keys of the base screen's entries.
	 */
	private enum BasePreferenceKey {
		/**
		 * The constants' names are used as the preference keys, so they must match the keys in the
		 * base screen's XML.
		 */
		preference_broadcast,
		preference_account,
		preference_about
	}

	private SettingsDelegateBase delegate;

	public static SettingsFragment newInstance(SettingsScreen screen) {
		Bundle args = new Bundle();
		// Arguments survive when the fragment is recreated, so the same screen is built again.
		args.putSerializable(KEY_SCREEN, screen);
		SettingsFragment fragment = new SettingsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	SettingsScreen getScreen() {
		// Needs the arguments that newInstance sets; a fragment made any other way has none.
		return (SettingsScreen) getArguments().getSerializable(KEY_SCREEN);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		SettingsScreen screen = getScreen();
		// The preferences are added before the delegate is built, so the delegate gets a screen
		// that already holds its entries.
		addPreferencesFromResource(screen.preferencesResId);
		switch (screen) {
			case Base:
				setUpBaseScreen();
				break;
			case Account:
				// The fragment is passed twice, once in each of the two roles the delegate's
				// constructor takes, with the session from the graph.
				delegate = new SettingsAccountDelegate(this, this, getPreferenceScreen(), DI.getComponent().session());
				break;
			case About:
				delegate = new SettingsAboutDelegate(getActivity(), getPreferenceScreen());
				break;
			// No case reaches this while the enum has only its three screens; the base screen
			// never gets a delegate.
			default:
				break;
		}
	}

	/**
	 * Without a usable camera the broadcast entry is removed, as nothing can be broadcast.
	 */
	private void setUpBaseScreen() {
		Preference broadcast = findPreference(BasePreferenceKey.preference_broadcast.name());
		if (HWDep.isCameraUsable(getActivity())) {
			// With a usable camera, the entry opens SettingsBroadcast rather than another
			// SettingsActivityCompat.
			startOnClick(broadcast, new Intent(getActivity(), SettingsBroadcast.class));
		} else {
			getPreferenceScreen().removePreference(broadcast);
		}
		startOnClick(findPreference(BasePreferenceKey.preference_account.name()),
				SettingsActivityCompat.createIntent(getActivity(), SettingsScreen.Account));
		startOnClick(findPreference(BasePreferenceKey.preference_about.name()),
				SettingsActivityCompat.createIntent(getActivity(), SettingsScreen.About));
	}

	private void startOnClick(Preference preference, final Intent intent) {
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(intent);
				// Returning true marks the click as handled.
				return true;
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		if (delegate != null) {
			// Added here and removed in onStop, so the delegate hears login changes only while the
			// screen is started.
			DI.getComponent().loginState().addListener(delegate);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (delegate != null) {
			DI.getComponent().loginState().removeListener(delegate);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (delegate != null) {
			// The base screen has no delegate, so its results go no further than super.
			delegate.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void doLogin(String msg) {
		LoginFragment.showInstance(getFragmentManager(), msg, false);
	}
}
