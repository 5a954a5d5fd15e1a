/*
 * Shared base for settings fragments that react to login state. It listens for status changes only
 * while resumed and replays each one on its handler, which calls the subclass's onLoggedIn or
 * onLoggedOut. Unknown counts as logged out.
 */
package tv.velbedex.velbedex.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import tv.velbedex.android.VelbedexPreferenceFragment;
import tv.velbedex.loginmodule.LoginStatus;
import tv.velbedex.loginmodule.OnLoginStatusChangedListener;

/**
 *  Fragments' shared logic
 * */
public abstract class XBaseFragment extends VelbedexPreferenceFragment implements OnLoginStatusChangedListener {
  
  private static final int MSG_LOGIN_STATUS_CHANGED = 1;
  
  private XHandler handler;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The handler is created in onCreate, before onResume registers the listener, so it exists
    // when the first status arrives.
    handler = new XHandler();
  }

  @Override
  public void onResume() {
    super.onResume();
    getSession().addOnLoginStatusChangedListener(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Because the listener is removed on pause, status changes made while paused never reach this
    // fragment.
    getSession().removeOnLoginStatusChangedListener(this);
  }
  
  @Override
  public void onLoginStatusChanged(LoginStatus loginStatus, String sessionId) {
    handler.sendMessage(handler.obtainMessage(MSG_LOGIN_STATUS_CHANGED, loginStatus));
  }
  
  /**
   * Both run on the thread that created the handler in onCreate.
   */
  abstract void onLoggedIn();
  abstract void onLoggedOut();
  
  final class XHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      switch(msg.what) {
      case MSG_LOGIN_STATUS_CHANGED:
        LoginStatus loginStatus = (LoginStatus)msg.obj;
        switch(loginStatus) {
        case Unknown:
        case NotLoggedIn:
          XBaseFragment.this.onLoggedOut();
          break;
        case LoggedIn:
          XBaseFragment.this.onLoggedIn();
          break;
        }
        break;
      default:
        break;
      }
    }
  };
}
