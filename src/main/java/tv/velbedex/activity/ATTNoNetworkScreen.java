/*
 * Entry point for the no-network screen: select() asks the dispatch table for the concrete
 * activity class, and createIntent targets this dispatcher rather than that class.
 */
package tv.velbedex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import tv.velbedex.velbedex.helper.ActivityDispatch;

public class ATTNoNetworkScreen extends ActivityDispatch {
    @Override
    protected Class<? extends Activity> select() {
        return getActivityDispatchTable().selectATTNoNetworkScreen();
    }
    public static Intent createIntent(final Context context) {
        return new Intent(context, ATTNoNetworkScreen.class);
    }
}
