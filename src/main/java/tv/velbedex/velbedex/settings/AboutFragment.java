/*
 * Fills the about preference screen for the fragment-based settings UI and shares its setup with
 * SettingsAbout. onCreate inflates the about XML, lets SettingsAbout.init fill the version and
 * legal entries, and either wires or removes the vzw_features entry. onResume re-runs the market
 * check on each resume, so the entry's enabled state follows whether a handler for the market link
 * exists at that moment.
 */
package tv.velbedex.velbedex.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import tv.velbedex.android.client.HWDep;
import tv.velbedex.kombajn.core.R;

final public class AboutFragment extends PreferenceFragment
{
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.hc_settings_fragment_about);

		SettingsAbout.init(getActivity(), getPreferenceManager());
		
		// The entry may be absent from the XML, so the null check skips both branches; when
		// HWDep's device and build check fails, the entry is removed rather than left without a
		// click handler.
		Preference vzwFeatures = findPreference("vzw_features");
		if(null != vzwFeatures)
		{
			if(HWDep.isVerizonDeviceAndBuild()) 
			{
				vzwFeatures.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.preferences_about_vzw_features_url))));
						return true;
					}
				});
			}
			else
			{
				getPreferenceScreen().removePreference(vzwFeatures);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		SettingsAbout.setMarketPreference(getActivity(), getPreferenceManager());
	}
}
