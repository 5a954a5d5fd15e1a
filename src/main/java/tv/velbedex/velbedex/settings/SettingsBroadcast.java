/*
 * Hosts the broadcast preferences in a standalone activity and leaves the preference logic to
 * SettingsBroadcastBase. It forwards activity results and login status changes to that base. In
 * return it serves as the base's SettingsBroadcastAppIF, opening the login screen or the show
 * creation screen.
 */
package tv.velbedex.velbedex.settings;

import android.content.Intent;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexPreferenceActivity;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.loginmodule.LoginStatus;
import tv.velbedex.loginmodule.OnLoginStatusChangedListener;
import tv.velbedex.loginmodule.activities.PhoneCreateShow;
import tv.velbedex.loginmodule.activities.PhoneLogin;

public class SettingsBroadcast extends VelbedexPreferenceActivity implements OnLoginStatusChangedListener, SettingsBroadcastAppIF {
  private static final Logger logger = LoggerFactory.getLogger(SettingsBroadcast.class);
  private SettingsBroadcastBase base;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.hc_settings_fragment_broadcast);
    // The XML must be loaded first, because the base looks up its preferences by key as soon as it
    // is constructed.
    base = new SettingsBroadcastBase(this, this, getPreferenceManager(), getSession());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    base.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onLoginStatusChanged(LoginStatus loginStatus, String sessionId) {
    logger.debug("onLoginStatusChanged: {}, {}", loginStatus, sessionId);
    base.onLoginStatusChanged(loginStatus, sessionId);
  }

  @Override
  public InstanceState getActivityState() {
    return null;
  }

  @Override
  public void setActivityState(InstanceState state) {
  }

  @Override
  public void doLogin(String msg) {
    PhoneLogin.startAfterLogin(this, null);
  }

  @Override
  public void createShow() {
    // Using the base's request code lets the returned result reach its create-show handling
    // through onActivityResult.
    startActivityForResult(new Intent(this, PhoneCreateShow.class), SettingsBroadcastBase.REQUEST_CODE_CREATE_SHOW);
  }
}
