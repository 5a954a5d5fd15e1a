/*
 * Tests the offline start: the connectivity shadow is emptied, the launcher is built, and its
 * started intent is followed to the no-network dispatch screen and then to the screen for the
 * device size. The phone test sends connectivity broadcasts of a mobile and then a Wi-Fi
 * connection and checks the status text and the continue button after each. It also checks the
 * Wi-Fi settings button and continue. The tablet test checks only which screen is dispatched.
 */
package tv.velbedex.velbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import tv.velbedex.activity.ATTNoNetworkPhone;
import tv.velbedex.activity.ATTNoNetworkScreen;
import tv.velbedex.activity.ATTNoNetworkTablet;

/**
 * Starting without a network: the launcher adds the no-network screen of the device, which shows
 * the connection the system reports and lets the user go on only over Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class NoNetworkTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the shadow of the application's connectivity manager. Both helpers change it, and
     * the screens under test read it.
     */
    private final ShadowConnectivityManager connectivity =
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));

    /** Starts the app without a network and returns the no-network screen it dispatches to. */
    private Intent startOffline() {
        // Clearing every network and the active one means the launcher sees no connection at all.
        connectivity.clearAllNetworks();
        connectivity.setActiveNetworkInfo(null);
        Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        Intent noNetwork = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ATTNoNetworkScreen.class.getName(), noNetwork.getComponent().getClassName());
        // The dispatch screen decides by device size and starts the real screen; the intent is
        // returned without being launched, so the caller builds it.
        Activity dispatch = Robolectric.buildActivity(ATTNoNetworkScreen.class, noNetwork).setup().get();
        return shadowOf(dispatch).getNextStartedActivity();
    }

    /** The system reports a connection of the given type, as a connectivity broadcast. */
    private void connect(int type) {
        // The network is built as connected at both the detailed and the plain state, with subtype
        // 0 and availability true, so only its type differs between calls.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        // The network is set both per type and as the active one, so it is seen whichever of the
        // two the screen asks for.
        connectivity.setNetworkInfo(type, info);
        connectivity.setActiveNetworkInfo(info);
        // Receivers run on the main looper, so idling it makes the screen react before the next
        // assertion.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void phoneScreenContinuesOnlyOverWifiAndOpensTheWifiSettings() {
        Intent screen = startOffline();
        assertEquals(ATTNoNetworkPhone.class.getName(), screen.getComponent().getClassName());
        ATTNoNetworkPhone activity = Robolectric.buildActivity(ATTNoNetworkPhone.class, screen).setup().get();
        TextView status = activity.findViewById(R.id.lbl_ConnectionStatus);
        TextView proceed = activity.findViewById(R.id.buttonContinue);
        // With no network reported yet, continue starts disabled.
        assertFalse(proceed.isEnabled());

        // A mobile connection changes nothing: the status still says no network and continue stays
        // disabled.
        connect(ConnectivityManager.TYPE_MOBILE);
        assertEquals(app.getString(R.string.att_nonetwork_no_network), status.getText().toString());
        assertFalse(proceed.isEnabled());

        connect(ConnectivityManager.TYPE_WIFI);
        assertEquals(app.getString(R.string.att_nonetwork_network_found), status.getText().toString());
        assertTrue(proceed.isEnabled());

        // The Wi-Fi settings button starts the system's Wi-Fi settings action.
        activity.findViewById(R.id.WIFISettings).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Continue closes the no-network screen.
        proceed.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletGetsItsOwnScreen() {
        // Under the "large" qualifier, the same offline start dispatches to the tablet screen.
        assertEquals(ATTNoNetworkTablet.class.getName(), startOffline().getComponent().getClassName());
    }
}
