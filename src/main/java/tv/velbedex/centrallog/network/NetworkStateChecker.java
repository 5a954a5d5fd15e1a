package tv.velbedex.centrallog.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import tv.velbedex.centrallog.NetworkStateProvider;

/**
 * Network state checker for communicating with CentralLog.
 */
public class NetworkStateChecker extends BroadcastReceiver implements NetworkStateProvider {
    /**
     * Represents type of network.
     */
    public enum Type {
        mobile, wifi, wimax, wired, bluetooth, other, disconnected
    }

    /**
     * Stays disconnected until updateState runs, which the constructor does right after
     * registering.
     */
    private Type networkType = Type.disconnected;

    /**
     * Registers itself to the Android networking api to listen to network state changes.
     */
    public NetworkStateChecker(Context context) {
        // Registered on construction; destroy() must unregister it, and calling destroy() twice
        // makes Android throw IllegalArgumentException.
        context.registerReceiver(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // Reads the current state at once instead of waiting for the first broadcast.
        updateState(context);
    }

    @Override
    public Type getNetworkType() {
        return networkType;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are ignored; the state is read again from ConnectivityManager each
        // time.
        updateState(context);
    }

    /**
     * Should be used when you want this class NOT to listen to network state change events anymore. For example, onPause/onStop.
     */
    public void destroy(Context context) {
        context.unregisterReceiver(this);
    }

    private void updateState(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network, which counts as disconnected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        //check network is available or not!
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {

            //check network type
            switch (activeNetworkInfo.getType()) {
                case ConnectivityManager.TYPE_BLUETOOTH:
                    networkType = Type.bluetooth;
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    networkType = Type.wired;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    networkType = Type.mobile;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    networkType = Type.wifi;
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    networkType = Type.wimax;
                    break;
                // Types not listed above end up as other.
                default:
                    // any other network type
                    networkType = Type.other;
            }
        } else {
            networkType = Type.disconnected;
        }
    }
}
