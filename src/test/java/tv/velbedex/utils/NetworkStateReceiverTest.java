/*
 * Checks that a CONNECTIVITY_ACTION broadcast makes NetworkStateReceiver call its statically
 * registered listeners. Each call carries whether a network is connected and the active
 * NetworkInfo. A listener removed with removeListener hears nothing from later broadcasts.
 */
package tv.velbedex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {

    @Test
    public void connectivityBroadcastReachesListenersUntilRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each call is kept in order as a pair of the connected flag and the NetworkInfo.
        final List<Object[]> calls = new ArrayList<Object[]>();
        NetworkStateReceiver.Listener listener = new NetworkStateReceiver.Listener() {
            @Override
            public void onNetworkStateChanged(boolean connected, NetworkInfo info) {
                calls.add(new Object[] {connected, info});
            }
        };
        // Registered through the class itself, not through a receiver instance.
        NetworkStateReceiver.addListener(listener);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered through the main looper, so it is run after each send, before
        // the next state is set.
        shadowOf(Looper.getMainLooper()).idle();
        // With no active network, the second call must carry false and a null info.
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        NetworkStateReceiver.removeListener(listener);
        // Sent after removal, so the count of 2 means this third broadcast reached no listener.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly two calls arrived, one for each broadcast sent while the listener was
        // registered.
        assertEquals(2, calls.size());
        assertTrue((Boolean) calls.get(0)[0]);
        assertEquals(ConnectivityManager.TYPE_WIFI, ((NetworkInfo) calls.get(0)[1]).getType());
        assertFalse((Boolean) calls.get(1)[0]);
        assertNull(calls.get(1)[1]);
    }
}
