package tv.velbedex.velbedex.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import tv.velbedex.velbedex.R;

/**
 * Shows one settings screen; without a screen in the intent it shows the list of screens.
 */
public class SettingsActivityCompat extends AppCompatActivity {

	private static final String EXTRA_SCREEN = "settingsScreen";
	private static final String FRAGMENT_TAG = "settings";

	public static Intent createIntent(Context context) {
		return createIntent(context, SettingsFragment.SettingsScreen.Base);
	}

	public static Intent createIntent(Context context, SettingsFragment.SettingsScreen settingsScreen) {
		Intent intent = new Intent(context, SettingsActivityCompat.class);
		intent.putExtra(EXTRA_SCREEN, settingsScreen);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The preference screens need a theme that names their preference theme.
		setTheme(R.style.SettingsTheme);
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager brings the screen back by itself.
		if (savedInstanceState == null) {
			SettingsFragment.SettingsScreen screen = (SettingsFragment.SettingsScreen) getIntent().getSerializableExtra(EXTRA_SCREEN);
			if (screen == null) {
				screen = SettingsFragment.SettingsScreen.Base;
			}
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, SettingsFragment.newInstance(screen), FRAGMENT_TAG)
					.commit();
		}
	}
}
