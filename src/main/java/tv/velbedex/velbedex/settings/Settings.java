/*
 * Maps each settings section to its fragment class, its standalone activity class and its title
 * string. createIntent builds the intent that opens a section in the layout matching the device's
 * UI type.
 */
package tv.velbedex.velbedex.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import tv.velbedex.android.client.HWDep;
import tv.velbedex.kombajn.core.R;

public class Settings
{
	public enum SettingsHeaders
	{
		/**
		 * Below Honeycomb the fragment class is null, because PreferenceFragment needs API 11; on
		 * those versions only the activity class can be used.
		 */
		BROADCAST(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? BroadcastSettingsFragment.class : null,
				SettingsBroadcast.class, R.string.tbl_settings_header_broadcast),
		ACCOUNT(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? AccountFragment.class : null,
				SettingsAccount.class, R.string.tbl_settings_header_account),
		ABOUT(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? AboutFragment.class : null,
				SettingsAbout.class, R.string.tbl_about);

		Class<?> fragment;
		Class<?> activity;
		int title;

		SettingsHeaders(Class<?> fragment, Class<?> activity, int title)
		{
			this.fragment = fragment;
			this.activity = activity;
			this.title = title;
		}
	}

	public static Intent createIntent(Context context, SettingsHeaders header)
	{
		Intent intent;

		switch(HWDep.getUserInterface())
		{
			case Phone:
				intent = SettingsActivity.createIntent(context, header);
				break;

			case Tablet:
				intent = TabletSettings.createIntent(context, header);
				break;

			default:
				// Any UI type other than Phone or Tablet is rejected with an exception instead of
				// returning a null intent.
				throw new IllegalStateException();
		}

		return intent;
	}
}
