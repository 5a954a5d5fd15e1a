/*
 * Activity that only shows the disabled_feature layout and keeps no instance state:
 * getActivityState returns null and setActivityState ignores its argument, while createIntent
 * builds an explicit intent that opens it.
 */
package tv.velbedex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexActivity;
import tv.velbedex.velbedex.R;

public class DisabledScreen extends VelbedexActivity {
    
    public static Intent createIntent(Context context) {
        return new Intent(context, DisabledScreen.class);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.disabled_feature);
    }
    
    @Override
    public InstanceState getActivityState() {
        return null;
    }
    
    @Override
    public void setActivityState(InstanceState activityState) {
    }
    
}
