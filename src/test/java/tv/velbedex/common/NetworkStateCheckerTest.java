/*
 * Exercises NetworkStateChecker against Robolectric's ConnectivityManager shadow. After init is
 * given a themed FragmentActivity, the active network is set to null and then restored. Each
 * change is announced with a CONNECTIVITY_ACTION broadcast. After each change the test checks
 * breakAndWarnIfNetRequired's answer, and while offline also the snackbar text it shows. destroy
 * is called at the end with the same activity that init received.
 */
package tv.velbedex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateCheckerTest {

    @Test
    public void offlineWarningIsShownUntilTheNetworkComesBack() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        FragmentActivity activity = controller.setup().get();
        View content = activity.findViewById(android.R.id.content);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkStateChecker checker = new NetworkStateChecker();
        checker.init(activity);

        // The original network is kept so it can be restored later; setting null makes
        // getActiveNetworkInfo report no connection.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast to the checker before it is asked, so it sees the offline
        // state.
        ShadowLooper.idleMainLooper();
        assertTrue(checker.breakAndWarnIfNetRequired(content));
        // The snackbar is shown through the main looper, so a second idle lets its text view be
        // added before the lookup by snackbar_text.
        ShadowLooper.idleMainLooper();
        TextView warning = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(tv.velbedex.velbedex.R.string.ve_not_available_offline), warning.getText().toString());

        shadowOf(cm).setActiveNetworkInfo(online);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // With the network back the method answers false, which tells the caller it may go on; no
        // new warning is expected.
        assertFalse(checker.breakAndWarnIfNetRequired(content));

        checker.destroy(activity);
    }
}
