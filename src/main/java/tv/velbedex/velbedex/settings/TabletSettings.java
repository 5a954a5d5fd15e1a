/*
 * A multi-pane settings activity with one header per SettingsHeaders constant; the broadcast
 * header is left out when no camera is usable. Callers can name a starting fragment in an intent
 * extra. onCreate then finds the matching header and either switches to it or, in a single-pane
 * layout, opens it as its own panel and finishes. Activity results go to the SettingsAccountBase
 * registered through the helper interface, and after a logout the back key returns to the
 * Launcher.
 */
package tv.velbedex.velbedex.settings;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;

import com.google.common.base.Optional;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexPreferenceActivity;
import tv.velbedex.android.client.HWDep;
import tv.velbedex.loginmodule.LoginStatus;
import tv.velbedex.loginmodule.OnLoginStatusChangedListener;
import tv.velbedex.velbedex.Launcher;

/**
 * A container of settings screen fragments.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class TabletSettings extends VelbedexPreferenceActivity implements OnLoginStatusChangedListener, SettingsAccountBase.SettingsAccountBaseHelper {
  /**
   * The intent extra's value is a serialized SettingsFragment constant.
   */
  private static final String KEY_STARTING_HEADER = "StartingHeader";
  private static final int SDK_VERSION_ICS = 14;
  private static final Logger logger = LoggerFactory.getLogger(TabletSettings.class);
  private SettingsAccountBase settingsAccountBase = null;

  // Headers correspond to standalone fragments shown in multi-pane view
  private List<Header> headers;

  /**
   * Set by any status other than LoggedIn and never cleared in this class, so it holds for the
   * rest of this instance.
   */
  private boolean userLoggedOutClearBackStack = false;

  @Override
  public void onBuildHeaders(List<Header> target) {
    // PreferenceActivity calls this from its own onCreate, so headers is already filled when
    // getStartingHeader runs after super.onCreate.
    for (Settings.SettingsHeaders setting : Settings.SettingsHeaders.values()) {
      Header header = new Header();
      header.titleRes = setting.title;
      header.fragment = setting.fragment.getName();
      // The broadcast header is skipped when no camera is usable, so a Broadcast starting fragment
      // then matches no header.
      if (header.fragment != Settings.SettingsHeaders.BROADCAST.fragment.getName() || HWDep.isCameraUsable(this)) {
        target.add(header);
      }
    }
    headers = target;
  }

  static Intent createIntent(Context context, Settings.SettingsHeaders settingsHeader) {
    Intent intent = new Intent(context, TabletSettings.class);
    // Null when no SettingsFragment constant has this header's fragment class.
    SettingsFragment startingFragment = getSettingsFragment(settingsHeader.fragment);
    intent.putExtra(KEY_STARTING_HEADER, startingFragment);
    return intent;
  }

  /**
   * Create an intent which can be used to start the activity.
   * 
   * @param context
   *          the context which will start the activity
   * @param startingFragment
   *          the fragment to show
   * @return an Intent which can be used to start this activity.
   */
  public static Intent createIntent(Context context, SettingsFragment startingFragment) {
    Intent intent = new Intent(context, TabletSettings.class);
    intent.putExtra(KEY_STARTING_HEADER, startingFragment);
    return intent;
  }

  public static Intent createIntent(Context context) {
    return new Intent(context, TabletSettings.class);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // The whole instance is retained so the instance created after a configuration change can
    // reuse its headers list.
    return this;
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // A retained instance means the activity is being recreated, so the starting header is applied
    // only on the first creation.
    if (getLastNonConfigurationInstance() != null) {
      headers = ((TabletSettings) getLastNonConfigurationInstance()).headers;
    }
    else {
      Optional<Header> header = getStartingHeader();
      if (header.isPresent()) {
        PreferenceActivity.Header h = header.get();
        if (this.isMultiPane()) {
          switchToHeader(h);
        }
        else {
          // Single-pane layout: start the fragment in a new activity
          this.startPreferencePanel(h.fragment, h.fragmentArguments, h.titleRes, h.title, null, 0);
          // After finish, the panel activity stands in place of this header list.
          finish();
        }
      }
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowTitleEnabled(true);

    // setHomeButtonEnabled sits in a separate TargetApi(14) method so that only API 14 and later
    // reach it.
    if (Build.VERSION.SDK_INT >= SDK_VERSION_ICS) {
      // make the home icon clickable
      enableHomeButton(actionBar, true);
    }
  }

  @TargetApi(SDK_VERSION_ICS)
  private static void enableHomeButton(ActionBar actionBar, boolean actionBarLogoNavigation) {
    actionBar.setHomeButtonEnabled(actionBarLogoNavigation);
  }

  private Optional<Header> getStartingHeader() {
    String fragmentToShow;
    // The result is absent when headers are not built yet, when no extra was given, or when the
    // named fragment has no header.
    if (headers != null && getIntent().hasExtra(KEY_STARTING_HEADER)) {
      SettingsFragment startingFragment = (SettingsFragment) getIntent().getSerializableExtra(KEY_STARTING_HEADER);
      fragmentToShow = startingFragment.className;
      for (Header h : headers) {
        if (h.fragment.equals(fragmentToShow)) {
          return Optional.of(h);
        }
      }
    }
    return Optional.absent();
  }

  @Override
  public InstanceState getActivityState() {
    return null;
  }

  @Override
  public void setActivityState(InstanceState state) {
  }

  private static SettingsFragment getSettingsFragment(Class<?> fragmentClass) {
    SettingsFragment fragmentValue = null;
    // Returns the first constant whose className equals the class's name, or null if none does.
    for (SettingsFragment fragment : SettingsFragment.values()) {
      if (fragment.className.equals(fragmentClass.getName())) {
        fragmentValue = fragment;
        break;
      }
    }
    return fragmentValue;
  }

  @SuppressLint("ValidFragment")
  public enum SettingsFragment {
    /**
     * Each constant carries its fragment's class name, so it can travel as a Serializable extra
     * and be compared with Header.fragment.
     */
    Broadcast(BroadcastSettingsFragment.class), Accounts(AccountFragment.class), About(AboutFragment.class);
    /**
     * The name of the class which implements this fragment.
     */
    final String className;

    SettingsFragment(Class<? extends PreferenceFragment> clazz) {
      this.className = clazz.getName();
    }
  };

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    logger.debug("onActivityResult: {}, {}", requestCode, resultCode);
    super.onActivityResult(requestCode, resultCode, data);
    // Null until a fragment registers through updateSettingsAccountBase; until then only the
    // superclass sees the result.
    if (settingsAccountBase != null) {
      settingsAccountBase.onActivityResult(requestCode, resultCode, data);
    }

  }

  /**
   * Update the reference to SettingsAccountBase
   * */
  @Override
  public void updateSettingsAccountBase(SettingsAccountBase base) {
    settingsAccountBase = base;
  }
  
  @Override
  public void onLoginStatusChanged(LoginStatus loginStatus, String sessionId) {
    if (!LoginStatus.LoggedIn.equals(loginStatus)) {
      userLoggedOutClearBackStack = true;
    }
  }

  @Override
  public void onBackPressed() {
    // After a logout the Launcher is started with CLEAR_TOP and NEW_TASK instead of popping back,
    // which clears activities above an existing Launcher in the task.
    if(userLoggedOutClearBackStack) {
      Intent intent = Launcher.createIntent(this);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } else {
      super.onBackPressed();
    }
  }
}
