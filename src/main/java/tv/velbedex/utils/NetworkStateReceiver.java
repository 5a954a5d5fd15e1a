package tv.velbedex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Receives the connectivity broadcast (ConnectivityManager.CONNECTIVITY_ACTION) and passes each one
 * on to every listener in the static registry. Listeners are held strongly until removed.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	public interface NetworkStateListener {
		/**
		 * @param connected whether the active network is connected
		 * @param networkInfo the active network, or null when there is none
		 */
		void onNetworkStateChanged(boolean connected, NetworkInfo networkInfo);
	}

	public interface Listener extends NetworkStateListener {
	}

	private static final Set<NetworkStateListener> listeners = new LinkedHashSet<NetworkStateListener>();

	public static void addListener(NetworkStateListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public static void removeListener(NetworkStateListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public static void register(NetworkStateListener listener) {
		addListener(listener);
	}

	public static void unregister(NetworkStateListener listener) {
		removeListener(listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean connected = activeNetwork != null && activeNetwork.isConnected();
		// A copy, so listeners may add or remove themselves while being notified.
		List<NetworkStateListener> current;
		synchronized (listeners) {
			current = new ArrayList<NetworkStateListener>(listeners);
		}
		for (NetworkStateListener listener : current) {
			listener.onNetworkStateChanged(connected, activeNetwork);
		}
	}
}
