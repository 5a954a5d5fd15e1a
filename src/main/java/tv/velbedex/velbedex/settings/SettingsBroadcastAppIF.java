/*
 * Callbacks through which SettingsBroadcastBase asks its host to start login or show creation.
 */
package tv.velbedex.velbedex.settings;

public interface SettingsBroadcastAppIF {
  public void doLogin(String msg);
  public void createShow();
}
