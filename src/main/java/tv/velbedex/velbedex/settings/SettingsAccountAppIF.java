/*
 * Callbacks a host screen supplies, as the second SettingsAccountBase constructor argument, for
 * login, forgotten password and automatic login.
 */
package tv.velbedex.velbedex.settings;

import android.app.Activity;

public interface SettingsAccountAppIF
{
	void doLogin(String msg);
	void doForgotPassword(Activity parent);
	void doAutoLogin(String username, String password);
}
