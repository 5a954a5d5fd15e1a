/*
 * Serves the about screen as a standalone preference activity and supplies static helpers that
 * AboutFragment reuses, so both layouts share the same version, legal and market logic. init
 * writes the version summary from the package's version name and code, and points the legal entry
 * at the app's legal intent. setMarketPreference runs on each resume and enables or disables the
 * market entry depending on whether any activity can handle the link.
 */
package tv.velbedex.velbedex.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.google.common.base.Optional;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexPreferenceActivity;
import tv.velbedex.android.Utils;
import tv.velbedex.android.client.HWDep;
import tv.velbedex.config.Config;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.velbedex.VelbedexApp;
import tv.velbedex.velbedex.helper.IntentHelper;
import tv.velbedex.utils.Either;
import tv.velbedex.utils.Util;

public class SettingsAbout extends VelbedexPreferenceActivity
{
	private static final Logger logger = LoggerFactory.getLogger(SettingsAbout.class);
	/**
	 * The field is static, so it is set once per process by SettingsAbout$$StaticInjection rather
	 * than on each instance.
	 */
	@Inject
	static Config config;

	/**
	 * The constant names double as preference keys through name(), so a renamed constant must
	 * match its key in the about XML.
	 */
	public enum LocalPreferenceKey
	{
		version,
		android_market,
		legal_information,
	}

	public static final String MARKET_URI_FORMAT = "market://details?id=%s";

	public static void init(Activity activity, PreferenceManager preferenceManager)
	{
		Preference version = preferenceManager.findPreference(LocalPreferenceKey.version.name());

		try
		{
			// Flag 0 fetches only basic package info, which is enough for versionName and
			// versionCode. If the lookup fails, the error is logged and the summary is left
			// unchanged.
			PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			logger.info("{} {} {}", new Object[] {activity.getComponentName(), pinfo, version});
			version.setSummary(versionString(activity, pinfo));
		}
		catch(PackageManager.NameNotFoundException e)
		{
			logger.error("", e);
		}

		preferenceManager.findPreference(LocalPreferenceKey.legal_information.name()).setIntent(VelbedexApp.getLegalInformationIntent());
	}

	private static String versionString(Activity activity, PackageInfo pinfo)
	{
		// The version name and code fill the two arguments of tbl_about_version_string, and the
		// result then passes through Utils.escapeFormatString.
		String versionString = Utils.escapeFormatString
				(
						activity.getString
						(
								R.string.tbl_about_version_string,
								pinfo.versionName,
								pinfo.versionCode
						)
				);
		return versionString;
	}

	private static String getBuildInfo(Activity activity)
	{
		final Optional<InputStream> streamOpt = Util.openAsset(activity, "build_info_extra.txt").<IOException>successOpt();

		Optional<String> extra;
		if(streamOpt.isPresent())
		{
			Either<IOException,String> result = Util.toString(streamOpt.get());
			if (result.isError())
			{
				logger.debug("Could not read build_info_extra.txt", result.getError());
			}
			extra = Optional.of(result.<IOException>successOpt().or("Oops"));
		}
		else
			extra  = Optional.absent();

		return extra.isPresent() ? String.format("%s]\n[%s", config.buildInfo(), extra.get().trim()) : config.buildInfo();
	}

	public static void setMarketPreference(Activity activity, PreferenceManager preferenceManager)
	{
		final Preference marketPreference = preferenceManager.findPreference(LocalPreferenceKey.android_market.name());
		final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(MARKET_URI_FORMAT, activity.getPackageName())));

		// With no handler for the market intent, the entry is disabled and its summary says so.
		// Otherwise it is enabled and given the intent, so a later resume can re-enable an entry
		// that was disabled earlier.
		if (!IntentHelper.isIntentAvailable(activity.getApplicationContext(), marketIntent))
		{
			marketPreference.setEnabled(false);
			marketPreference.setSummary(R.string.tbl_about_no_android_market_summary);
		}
		else
		{
			marketPreference.setEnabled(true);
			marketPreference.setSummary(R.string.tbl_about_android_market_summary);
			marketPreference.setIntent(marketIntent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.hc_settings_fragment_about);
		init(this, getPreferenceManager());
		
		// Same handling as AboutFragment: the entry either opens the configured URL or is removed
		// from the screen.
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
	protected void onResume()
	{
		super.onResume();
		setMarketPreference(this, getPreferenceManager());
	}

	/**
	 * No activity state is kept, and setActivityState ignores its input.
	 */
	@Override
	public InstanceState getActivityState()
	{
		return null;
	}

	@Override
	public void setActivityState(InstanceState state)
	{
	}
}
