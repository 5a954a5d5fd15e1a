/*
 * Checks how AndroidNetworkChecker, built on a ConnectivityManager, maps the connection state to a
 * NetworkType and to whether any network exists. Robolectric's shadow sets both the per-type and
 * the active network info. No network gives NETWORK_NONE and UMTS mobile gives NETWORK_3G. LTE
 * mobile, and any connected Wi-Fi entry, give NETWORK_WIFI.
 */
package tv.velbedex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import tv.velbedex.utils.NetworkChecker.NetworkType;

@RunWith(RobolectricTestRunner.class)
public class AndroidNetworkCheckerTest {

    private static NetworkInfo connected(int type, int subtype) {
        // Gives a connected, available NetworkInfo of the given type and subtype. Wi-Fi passes 0
        // as its subtype.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void mapsConnectionsToNetworkTypes() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(cm);
        AndroidNetworkChecker checker = new AndroidNetworkChecker(cm);

        // Clears both typed entries and the active network, so no lookup finds a connection.
        shadow.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadow.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadow.setActiveNetworkInfo(null);
        assertEquals(NetworkType.NETWORK_NONE, checker.getNetworkType());
        assertFalse(checker.hasNetwork());

        NetworkInfo umts = connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        shadow.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, umts);
        shadow.setActiveNetworkInfo(umts);
        // Connected UMTS on mobile, with no Wi-Fi entry, counts as 3G.
        assertEquals(NetworkType.NETWORK_3G, checker.getNetworkType());

        // mobile LTE counts as a fast network
        shadow.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        // Only the subtype differs from the UMTS case, yet LTE lands in the same type as Wi-Fi.
        assertEquals(NetworkType.NETWORK_WIFI, checker.getNetworkType());

        // mobile beside Wi-Fi is Wi-Fi
        shadow.setActiveNetworkInfo(umts);
        // The active network is UMTS again, but a connected Wi-Fi entry turns the result into
        // NETWORK_WIFI. The Wi-Fi entry wins over the active mobile one.
        shadow.setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected(ConnectivityManager.TYPE_WIFI, 0));
        assertEquals(NetworkType.NETWORK_WIFI, checker.getNetworkType());
        // NetworkState, built from the application, sees the same shadowed state and reports index
        // 2 in this Wi-Fi case.
        assertEquals(2, new NetworkState(RuntimeEnvironment.getApplication()).getTypeIdx());
    }
}
