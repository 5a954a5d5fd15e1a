/*
 * Base activity that, after the framework's onResume, reports each resume to the injected
 * analytics component.
 */
package tv.velbedex.objects.base;

import android.support.v7.app.AppCompatActivity;

import tv.velbedex.velbedex.DI;

public class CustomActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        DI.getComponent().veAnalytics().onActivityResumed(this);
    }
}
