/*
 * Watches CONNECTIVITY_ACTION broadcasts and turns them into Connected or Disconnected transitions
 * for registered listeners. init records the present state and registers the receiver. onReceive
 * compares each fresh reading with the stored one and notifies only on a change, and destroy
 * unregisters the receiver. Calls must go init, then destroy, on the same context.
 */
package tv.velbedex.android.chat2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the connectivity broadcasts and tells its listeners when the network comes or goes.
 */
public class NetworkStateChecker extends BroadcastReceiver {

    public enum State {
        Connected, Disconnected
    }

    public enum Type {
        Wifi, Mobile, Other, None
    }

    public interface NetworkStateChangeListener {
        void onNetworkStateChanged(State state, boolean isWifi, Type type);
    }

    /**
     * Kept in order of addition; the same listener added twice is called twice.
     */
    private final List<NetworkStateChangeListener> listeners = new ArrayList<>();

    /**
     * Read in init(), so the first broadcast (sent at registration) reports only a real change.
     */
    private State currentState = State.Disconnected;

    /**
     * Must be paired with destroy() on the same context.
     */
    public void init(Context context) {
        currentState = getCurrentState(context);
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void destroy(Context context) {
        context.unregisterReceiver(this);
    }

    public void addListener(NetworkStateChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NetworkStateChangeListener listener) {
        listeners.remove(listener);
    }

    public static State getCurrentState(Context context) {
        NetworkInfo activeNetwork = getActiveNetwork(context);
        // No active network counts as Disconnected, as does one that exists but is not connected.
        return activeNetwork != null && activeNetwork.isConnected() ? State.Connected : State.Disconnected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        State state = getCurrentState(context);
        // Listeners hear only of a real transition between the two states.
        if (state != currentState) {
            currentState = state;
            // On a transition to Disconnected the type is None, since getType returns None for a
            // missing or unconnected network.
            Type type = getType(getActiveNetwork(context));
            // Iterating over a copy lets a listener add or remove listeners from its callback
            // without a ConcurrentModificationException.
            for (NetworkStateChangeListener listener : new ArrayList<>(listeners)) {
                listener.onNetworkStateChanged(state, type == Type.Wifi, type);
            }
        }
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Example: a connected TYPE_WIFI network maps to Wifi, so isWifi is true; any other connected
     * type besides mobile maps to Other.
     */
    private static Type getType(NetworkInfo networkInfo) {
        if (networkInfo == null || !networkInfo.isConnected()) {
            return Type.None;
        }
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return Type.Wifi;
            case ConnectivityManager.TYPE_MOBILE:
                return Type.Mobile;
            default:
                return Type.Other;
        }
    }
}
