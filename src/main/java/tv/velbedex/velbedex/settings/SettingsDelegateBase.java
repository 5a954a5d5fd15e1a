package tv.velbedex.velbedex.settings;

import android.content.Intent;
import android.support.v7.preference.Preference;

import tv.velbedex.ve.remoteservice.data.LoginState;

/**
 * The logic of one settings screen. The hosting fragment passes it preference clicks, login state
 * changes and the results of the activities it starts.
 */
public abstract class SettingsDelegateBase implements Preference.OnPreferenceClickListener, LoginState.LoginStateListener {

	/**
	 * Screens that start no activity ignore results.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
