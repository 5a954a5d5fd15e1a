package tv.velbedex.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * NetworkChecker over the system ConnectivityManager. Wi-Fi, WiMAX, Ethernet and mobile LTE count
 * as NETWORK_WIFI; another mobile connection alone is NETWORK_3G.
 */
public class AndroidNetworkChecker implements NetworkChecker {

	private final ConnectivityManager connectivityManager;

	public AndroidNetworkChecker(ConnectivityManager connectivityManager) {
		this.connectivityManager = connectivityManager;
	}

	@Override
	public boolean hasNetwork() {
		return getNetworkType() != NetworkType.NETWORK_NONE;
	}

	@Override
	public NetworkType getNetworkType() {
		boolean wifi = isConnected(ConnectivityManager.TYPE_WIFI)
				|| isConnected(ConnectivityManager.TYPE_WIMAX)
				|| isConnected(ConnectivityManager.TYPE_ETHERNET)
				|| isActiveMobileLte();
		if (wifi) {
			return NetworkType.NETWORK_WIFI;
		}
		return isConnected(ConnectivityManager.TYPE_MOBILE) ? NetworkType.NETWORK_3G : NetworkType.NETWORK_NONE;
	}

	/**
	 * A type the device does not have gives null NetworkInfo, which counts as not connected.
	 */
	private boolean isConnected(int type) {
		NetworkInfo info = connectivityManager.getNetworkInfo(type);
		return info != null && info.isConnected();
	}

	private boolean isActiveMobileLte() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
				&& ("LTE".equalsIgnoreCase(info.getSubtypeName()) || info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE);
	}
}
