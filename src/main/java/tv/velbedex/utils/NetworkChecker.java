package tv.velbedex.utils;

/**
 * Tells whether the device has a network connection, and of which kind.
 */
public interface NetworkChecker {

	/**
	 * NETWORK_3G is a mobile-only connection; any other connection counts as NETWORK_WIFI.
	 */
	enum NetworkType {
		NETWORK_NONE, NETWORK_3G, NETWORK_WIFI
	}

	boolean hasNetwork();

	NetworkType getNetworkType();
}
