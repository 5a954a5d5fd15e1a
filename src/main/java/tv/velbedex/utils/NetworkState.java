package tv.velbedex.utils;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * The network type as an index for the native player: 0 none, 1 mobile (3G), 2 Wi-Fi or other
 * fast network, the ordinal of NetworkChecker.NetworkType. It is read again on update().
 */
public class NetworkState {

	private final NetworkChecker networkChecker;
	private volatile int typeIdx;

	public NetworkState(Context context) {
		networkChecker = new AndroidNetworkChecker(
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		update();
	}

	public void update() {
		typeIdx = networkChecker.getNetworkType().ordinal();
	}

	public int getTypeIdx() {
		return typeIdx;
	}
}
