package tv.velbedex.velbedex.settings;

/**
 * What a settings delegate asks of the screen that hosts it.
 */
public interface SettingsCallback {
	/**
	 * Shows the login dialog with the given message.
	 */
	void doLogin(String msg);
}
