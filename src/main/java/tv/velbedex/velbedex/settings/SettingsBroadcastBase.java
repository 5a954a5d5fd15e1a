/*
 * Drives the broadcast preferences: the default camera list, the default show list, and the
 * entries shown in place of that list when the user is logged out or has no shows. The constructor
 * fills both lists from HWDep and the BroadcasterSession. Later login status changes arrive
 * through onLoginStatusChanged, are posted to a Handler, and switch the category to the logged-in
 * or logged-out layout. Clicks on the login and create-show entries go to the
 * SettingsBroadcastAppIF host, and a create-show result triggers a forced quick login.
 */
package tv.velbedex.velbedex.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import tv.velbedex.android.Assert;
import tv.velbedex.android.Utils;
import tv.velbedex.android.client.HWDep;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.loginmodule.LoginSettings;
import tv.velbedex.loginmodule.LoginStatus;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.fragments.LoginFragment;
import tv.velbedex.velbedex.helper.OnHackDialogFragmentResult;
import tv.velbedex.velbedex.tablet.CameraTypeResource;

import velbedex.bc.camera.CameraType;

public class SettingsBroadcastBase implements Preference.OnPreferenceClickListener, OnHackDialogFragmentResult {
  /**
   * The host activity starts show creation under this code and routes the result back through
   * onActivityResult.
   */
  public static final int REQUEST_CODE_CREATE_SHOW = 1;
  /**
   * Constant names double as preference keys: they are looked up with name() and parsed back with
   * valueOf in onPreferenceClick.
   */
  enum LocalPreferenceKey {
    default_settings_category, 
    create_show, 
    default_show_not_logged_in 
  }

  private static final int MSG_LOGIN_STATUS_CHANGED = 1;
  private List<CameraType> supportedCameraTypes;
  private PreferenceCategory defaultSettingsCategory;
  private Preference defaultShowNotLoggedInPreference;
  private Preference createShowPreference;
  private Activity activity;
  private BroadcasterSession session;
  private SettingsBroadcastAppIF appIF;
  
  private ListPreference defaultCameraPreference;
  private ListPreference defaultShowPreference;

  /**
   * The no-argument Handler binds to the looper of the thread that creates this object, so status
   * changes are replayed there before any preference is touched; Unknown is handled like
   * NotLoggedIn.
   */
  private Handler loginStatusChangeHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch(msg.what) {
      case MSG_LOGIN_STATUS_CHANGED:
        LoginStatus loginStatus = (LoginStatus)msg.obj;
        switch(loginStatus) {
        case Unknown:
        case NotLoggedIn:
          onLoggedOut();
          break;
        case LoggedIn:
          onLoggedIn();
          break;
        }
        break;
      default:
        break;
      }
    }
  };

  public SettingsBroadcastBase(Activity activity, SettingsBroadcastAppIF appIF, PreferenceManager preferenceManager, BroadcasterSession session) {
    this.activity = activity;
    this.session = session;
    this.appIF = appIF;
    
    // The lookups must come before the setup calls, which read the fields they fill.
    initDefaultShowPreference(preferenceManager);
    initDefaultCameraPreference(this.activity, preferenceManager);
    setupDefaultCameraPreference();
    setupDefaultChannelPreference(session);
    
    // Only Unknown switches to the logged-out layout here; any other status keeps the XML layout
    // until a status change arrives.
    if(session.getLoginStatus() == LoginStatus.Unknown) {
      onLoggedOut();
    }
  }

  private void initDefaultShowPreference(PreferenceManager preferenceManager) {
    defaultSettingsCategory = (PreferenceCategory) preferenceManager.findPreference(LocalPreferenceKey.default_settings_category.name());
    
    createShowPreference = preferenceManager.findPreference(LocalPreferenceKey.create_show.name());
    defaultShowNotLoggedInPreference = preferenceManager.findPreference(LocalPreferenceKey.default_show_not_logged_in.name());
    // The default show list's key comes from LoginSettings, not from LocalPreferenceKey.
    defaultShowPreference = (ListPreference) preferenceManager.findPreference(new LoginSettings(activity).getDefaultRoomKey());
    
    createShowPreference.setOnPreferenceClickListener(this);
    defaultShowNotLoggedInPreference.setOnPreferenceClickListener(this);
  }
  
  private void initDefaultCameraPreference(Context context, PreferenceManager preferenceManager) {
    supportedCameraTypes = HWDep.getCameraTypes();
    
    defaultCameraPreference = (ListPreference) preferenceManager.findPreference(BroadcasterSession.SettingsKey.DEFAULT_CAMERA.name());
    // The list is disabled when HWDep lists no camera types, and setupDefaultCameraPreference may
    // also disable it afterwards.
    defaultCameraPreference.setEnabled(supportedCameraTypes.size() >= 1);
  }

  private void setupDefaultCameraPreference() {
    if(HWDep.isCameraUsable(activity)) {
      CameraType defaultCamera = session.getDefaultCamera().get();
      String[] cameraNames = new String[supportedCameraTypes.size()];
      String[] cameraValues = new String[supportedCameraTypes.size()];
      // Names and values are parallel arrays: index i holds the display string and the enum name
      // of the same camera type, which is how ListPreference maps a stored value to its label.
      for(int i = 0; i < supportedCameraTypes.size(); ++i) {
        CameraType cameraType = supportedCameraTypes.get(i);
        cameraNames[i] = CameraTypeResource.get(cameraType).getString(activity);
        cameraValues[i] = cameraType.name();
      }
      // For example, with supported types [A, B] and B as the session default, index 1 is selected
      // and the summary shows B's display string.
      int indexOfDefaultCam = supportedCameraTypes.indexOf(defaultCamera);
      defaultCameraPreference.setEntries(cameraNames);
      defaultCameraPreference.setEntryValues(cameraValues);
      defaultCameraPreference.setValueIndex(indexOfDefaultCam);
      defaultCameraPreference.setSummary(Utils.escapeFormatString(defaultCameraPreference.getEntry()));
    } else {
      defaultCameraPreference.setSummary(R.string.tbl_settings_no_supported_camera_presented);
      defaultCameraPreference.setEnabled(false);
    }
  }

  private void setupDefaultChannelPreference(BroadcasterSession session) {
    if(!HWDep.isCameraUsable(activity)) {
      defaultShowPreference.setEnabled(false);
    } else {
      List<RemoteUser.UserChannel> showList = session.getChannels();
      // A null or empty channel list returns early and leaves the entries and the enabled state as
      // they were.
      if(showList == null || showList.size() == 0) {
        return;
      }
      ArrayList<String> showNames = new ArrayList<String>(showList.size());
      ArrayList<String> showValues = new ArrayList<String>(showList.size());
      for(RemoteUser.UserChannel show : showList) {
        showNames.add(show.title);
        showValues.add(show.channelCode);
      }
      defaultShowPreference.setEntries(showNames.toArray(new String[showList.size()]));
      defaultShowPreference.setEntryValues(showValues.toArray(new String[showList.size()]));
      RemoteUser.UserChannel defaultShow;
      // Falls back to the first channel when the session has none selected.
      if(session.getChannel().isPresent()) {
        defaultShow = session.getChannel().get();
      } else {
        defaultShow = showList.get(0);
      }
      
      // A channel code that is not in the list gives -1, which is clamped to 0. For example, with
      // codes [a, b] and session code c, the first show is selected.
      int defaultShowIndex = Math.max(showValues.indexOf(defaultShow.channelCode), 0);
      defaultShowPreference.setValueIndex(defaultShowIndex);
      defaultShowPreference.setSummary(Utils.escapeFormatString(defaultShowPreference.getEntry()));
      defaultShowPreference.setEnabled(true);
    }
  }

  public void onLoggedIn() {
    // Both branches remove the other two entries before adding one, so of the three only the
    // create-show entry or the default show list remains; removing an entry that is not present
    // changes nothing.
    List<RemoteUser.UserChannel> showList = session.getChannels();
    if(showList.isEmpty()) {
      defaultSettingsCategory.removePreference(defaultShowNotLoggedInPreference);
      defaultSettingsCategory.removePreference(defaultShowPreference);
      defaultSettingsCategory.addPreference(createShowPreference);
    }
    else {
      // The entries are refilled so the list matches the session's current channels.
      setupDefaultChannelPreference(session);
      defaultSettingsCategory.removePreference(defaultShowNotLoggedInPreference);
      defaultSettingsCategory.removePreference(createShowPreference);
      defaultSettingsCategory.addPreference(defaultShowPreference);
    }
  }

  public void onLoggedOut() {
    // Hides both logged-in entries and shows the single entry that leads to login.
    defaultSettingsCategory.removePreference(defaultShowPreference);
    defaultSettingsCategory.removePreference(createShowPreference);
    defaultSettingsCategory.addPreference(defaultShowNotLoggedInPreference);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    handleResult(requestCode, resultCode, data);
  }

  @Override
  public void onDialogFragmentResult(int requestCode, int resultCode) {
    handleResult(requestCode, resultCode, null);
  }

  /**
   * Activity results and dialog-fragment results share this path; the data intent is never read,
   * so the dialog path passes null.
   */
  private void handleResult(int requestCode, int resultCode, Intent data) {
    switch(requestCode){
    case REQUEST_CODE_CREATE_SHOW:
      // Only result code 1 is acted on: a forced quick login fetches the new show list.
      switch(resultCode) {
      case 1:
        LoginFragment.quickLogin(session, true);
        break;
      }
      break;
    }
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    boolean clickHandled = true;
    // Only the two entries registered in initDefaultShowPreference reach this method, and both
    // keys are LocalPreferenceKey names, so valueOf finds a constant.
    LocalPreferenceKey localPreferenceKey = LocalPreferenceKey.valueOf(preference.getKey());
    if(localPreferenceKey == LocalPreferenceKey.default_show_not_logged_in) {
      // The not-logged-in entry is in the category only while the user is logged out.
      Assert.assertTrue(session.getLoginStatus()!=LoginStatus.LoggedIn);
      appIF.doLogin(activity.getString(R.string.tbl_logindlg_usermessage_please_sign_in));
    }
    else if(localPreferenceKey == LocalPreferenceKey.create_show) {
      appIF.createShow();
    }
    else {
      clickHandled = false;
    }
    return clickHandled;
  }

  public void onLoginStatusChanged(LoginStatus loginStatus, String sessionId) {
    // Posting instead of acting directly runs the layout change on the handler's thread, whatever
    // thread reports the status.
    loginStatusChangeHandler.sendMessage(loginStatusChangeHandler.obtainMessage(MSG_LOGIN_STATUS_CHANGED, loginStatus));
  }
}
