/*
 * Builds the basic settings screen from an XML resource and wires its broadcast, account and about
 * entries to open other activities. Each entry gets an ActivityStarter that holds an index into
 * the Settings.SettingsHeaders values, and a click starts that header's activity class. The
 * broadcast entry is removed from the screen when HWDep reports no usable camera.
 */
package tv.velbedex.velbedex.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexPreferenceActivity;
import tv.velbedex.android.client.HWDep;
import tv.velbedex.kombajn.core.R;

public class SettingsActivity extends VelbedexPreferenceActivity {
  private static final Logger logger = LoggerFactory.getLogger(SettingsActivity.class);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.hc_settings_fragment_base);
    Preference myPref_broadcast = findPreference("preference_broadcast");
    if (HWDep.isCameraUsable(this)) {
      // Indices 0, 1 and 2 pick SettingsHeaders constants in declaration order, so reordering that
      // enum changes which activity each entry opens.
      myPref_broadcast.setOnPreferenceClickListener(new ActivityStarter(0));
    } else {
      getPreferenceScreen().removePreference(myPref_broadcast);
    }
    Preference myPref_account = findPreference("preference_account");
    myPref_account.setOnPreferenceClickListener(new ActivityStarter(1));
    Preference myPref_about = findPreference("preference_about");
    myPref_about.setOnPreferenceClickListener(new ActivityStarter(2));
  }

  @Override
  public InstanceState getActivityState() {
    return null;
  }

  @Override
  public void setActivityState(InstanceState state) {
  }

  class ActivityStarter implements Preference.OnPreferenceClickListener {
    int activityIdx;
    ActivityStarter(int activityIdx){
      this.activityIdx = activityIdx;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
      Settings.SettingsHeaders[] values = Settings.SettingsHeaders.values();
      // An index at or past the number of headers is logged instead of thrown, so such a click
      // opens nothing.
      if(values!= null && activityIdx < values.length) {
        Intent intent = new Intent(SettingsActivity.this, values[activityIdx].activity);
        startActivity(intent);
      } else{
        logger.error("Invalid activityIdx: {}", activityIdx);
      }
      // Returning false tells the preference framework that the click was not consumed here.
      return false;
    }
  };

  /**
   * Like ActivityStarter, this targets the header's own activity class directly.
   */
  static android.content.Intent createIntent(android.content.Context context, Settings.SettingsHeaders header) {
    return new Intent(context, header.activity);
  }
}
