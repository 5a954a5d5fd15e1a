/*
 * Base activity that reports every resume to the injected analytics component, passing itself as
 * the resumed activity.
 */
package tv.velbedex.ve.objects.base;

import android.support.v7.app.AppCompatActivity;

import tv.velbedex.ve.di.DI;

public class CustomActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        DI.getComponent().analytics().onResume(this);
    }
}
