/*
 * Tracks whether the device has a connected active network and uses that cached state to block
 * offline actions with a warning. init registers the receiver for connectivity broadcasts,
 * onReceive updates the state, and destroy unregisters it. breakAndWarnIfNetRequired reads only
 * the cached state and shows a snackbar when offline.
 */
package tv.velbedex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.Snackbar;
import android.view.View;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class NetworkStateChecker extends BroadcastReceiver {

	private final static Logger logger = LoggerFactory.getLogger(NetworkStateChecker.class);


	public enum State {
		Connected, Disconnected;
	}


	/**
	 * Starts as Disconnected, so until the first broadcast arrives breakAndWarnIfNetRequired
	 * reports offline and warns.
	 */
	private State currentState = State.Disconnected;


	@Inject
	public NetworkStateChecker() {
		//nothing
	}

	/**
	 * Call destroy later with the same context; unregistering a receiver that was never registered
	 * throws IllegalArgumentException.
	 */
	public void init(Context context) {
		context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void destroy(Context context) {
		context.unregisterReceiver(this);
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A null active network counts as disconnected.
		Boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
		// Assigns only on a change: connected while Disconnected becomes Connected, and connected
		// while Connected is left alone.
		if (isConnected && currentState.equals(State.Disconnected)
				|| !isConnected && currentState.equals(State.Connected)) {
			currentState = isConnected ? State.Connected : State.Disconnected;
		}
	}

	/**
	 * @param view showWarning view
	 * @return <code>true</code> if we are currently not connected to internet.
	 */
	public boolean breakAndWarnIfNetRequired(View view) {
		boolean responsePrevented = currentState.equals(State.Disconnected);
		if (responsePrevented) {
			showWarning(view);
		}
		return responsePrevented;
	}

	public void showWarning(View view) {
		// A duration of 0 is Snackbar.LENGTH_LONG.
		Snackbar.make(view, tv.velbedex.velbedex.R.string.ve_not_available_offline, 0).show();
	}
}
