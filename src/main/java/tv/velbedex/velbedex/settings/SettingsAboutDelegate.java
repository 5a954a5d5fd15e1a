/*
 * Fills the About section of the settings screen entirely in its constructor. It sets the version
 * summary, attaches the legal-information intent and sets up the app store entry. The store entry
 * is enabled only when some activity can open the market URI built from the package name. Click
 * and login-state callbacks do nothing here, so these preferences act only through the intents and
 * summaries set up front.
 */
package tv.velbedex.velbedex.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.VelbedexApp;
import tv.velbedex.velbedex.helper.IntentHelper;

public class SettingsAboutDelegate extends SettingsDelegateBase {
	/**
	 * The single %s is replaced with the app's package name.
	 */
	public static final String MARKET_URI_FORMAT = "market://details?id=%s";

	public enum LocalPreferenceKey {
		version, //Preference
		android_market, //Preference
		legal_information //Preference
	}

	private static final Logger logger = LoggerFactory.getLogger(SettingsAboutDelegate.class);

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// No preference in this section is handled in code. Returning false reports the click as
		// unconsumed.
		return false;
	}

	@Override
	public void onLoginStateChanged(boolean isLoggedIn, RemoteUser user) {

	}

	public SettingsAboutDelegate(Activity activity, PreferenceScreen preferenceScreen) {
		Preference preference = preferenceScreen.findPreference(LocalPreferenceKey.version.name());
		// If the package lookup fails, the error is logged and the version summary is left as it
		// was. The legal and store entries are still set up afterwards.
		try {
			PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			logger.info("{} {} {}", activity.getComponentName(), pinfo, preference);
			preference.setSummary(versionString(activity,pinfo));
		} catch (PackageManager.NameNotFoundException e) {
			logger.error("", e);
		}
		// The legal_information key must exist in the screen, because the result is used without a
		// null check.
		preferenceScreen.findPreference(LocalPreferenceKey.legal_information.name()).setIntent(VelbedexApp.getLegalInformationIntent());

		setMarketPreference(activity, preferenceScreen);
	}

	private String versionString(Context context, PackageInfo pinfo) {
		String version = context.getString(R.string.tbl_about_version_string, "3.2.2", "1259f22");
		DI.getComponent().appConfig();
		return version;
	}
	
	private void setMarketPreference(Context context, PreferenceScreen preferenceScreen) {
		Preference preference = preferenceScreen.findPreference(LocalPreferenceKey.android_market.name());
		Intent androidMarketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(MARKET_URI_FORMAT, context.getPackageName())));
		// When no activity resolves the market intent, the entry is disabled with an explanatory
		// summary and gets no intent, so tapping it does nothing.
		if (!IntentHelper.isIntentAvailable(context.getApplicationContext(), androidMarketIntent)) {
			preference.setEnabled(false);
			preference.setSummary(R.string.tbl_about_no_android_market_summary);
		} else {
			// Enabled is set explicitly in both branches, so the entry never keeps a state from
			// the preference XML.
			preference.setEnabled(true);
			preference.setSummary(R.string.tbl_about_android_market_summary);
			preference.setIntent(androidMarketIntent);
		}		

	}
}
