package tv.velbedex.velbedex.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import tv.velbedex.library.player.impl.util.ULog;

public class NetworkChecker {
	private static final String TAG = "NetworkChecker";

	/**
	 * Returns the system {@link ConnectivityManager}
	 * @param context
	 */
	public static ConnectivityManager getConnectivityManager(Context context){
		// Every check below calls into this manager without a null check.
		return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	public static boolean checkEthernet(Context context) {
		return NetworkChecker.checkEthernet(NetworkChecker.getConnectivityManager(context));
	}
	@SuppressLint("NewApi")
	public static boolean checkEthernet(ConnectivityManager connManager) {
		boolean has_network;
	    // Below HONEYCOMB_MR2 the named constant is not referenced; the raw type code 9 is passed
	    // instead.
	    if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB_MR2) {
	    	has_network = isNetworkConnected(connManager,ConnectivityManager.TYPE_ETHERNET);
		}
	    else {
	    	has_network = isNetworkConnected(connManager,9);
	    }
		return has_network;
	}
	
	/**
	 * Checks network with WiFi {@link ConnectivityManager#TYPE_WIFI}
	 * @see #getConnectivityManager(Context)
	 * @param context
	 */
	public static boolean checkWifi(Context context) {
		return NetworkChecker.checkWifi(NetworkChecker.getConnectivityManager(context));
	}
	
	
	
	/**
	 * Checks network with WiFi {@link ConnectivityManager#TYPE_WIFI}
	 * @param connManager
	 */
	public static boolean checkWifi(ConnectivityManager connManager) {
		return isNetworkConnected(connManager,ConnectivityManager.TYPE_WIFI);
	}
	
	
	


    /**
	 * Checks network with WiMAX {@link ConnectivityManager#TYPE_WIMAX}
	 * @see #getConnectivityManager(Context)
	 * @param context
	 */
	public static boolean checkSprint4G(Context context) {
		return NetworkChecker.checkSprint4G(NetworkChecker.getConnectivityManager(context));
	}
	
	
	
	/**
	 * Checks network with WiMAX {@link ConnectivityManager#TYPE_WIMAX}
	 * @param connManager
	 */
	public static boolean checkSprint4G(ConnectivityManager connManager) {
		return isNetworkConnected(connManager, ConnectivityManager.TYPE_WIMAX);
	}


    /**
     * Checks network with mobile {@link ConnectivityManager#TYPE_MOBILE}
     * @see #getConnectivityManager(Context)
     * @param context
     */
    public static boolean check3G(Context context) {
        return NetworkChecker.check3G(NetworkChecker.getConnectivityManager(context));
    }



    /**
     * Checks network with mobile {@link ConnectivityManager#TYPE_MOBILE}
     * @param connManager
     */
    public static boolean check3G(ConnectivityManager connManager) {
        return isNetworkConnected(connManager, ConnectivityManager.TYPE_MOBILE);
    }


	/**
	 * A type the device does not have yields null NetworkInfo, which counts as not connected.
	 */
	private static boolean isNetworkConnected(ConnectivityManager connManager, int networkType){
		NetworkInfo ni = connManager.getNetworkInfo(networkType);
		return  ni== null? false: ni.isConnected();
	}




	/**
	 * Checks network with mobile {@link ConnectivityManager#TYPE_MOBILE} and LTE subtype
	 * @see #getConnectivityManager(Context)
	 * @param context
	 */
	public static boolean checkVerizonLTE(Context context) {
		return NetworkChecker.checkVerizonLTE(NetworkChecker.getConnectivityManager(context));
	}
	
	
	
	/**
	 * Checks network with mobile {@link ConnectivityManager#TYPE_MOBILE} and LTE subtype
	 * @param connManager
	 */
	public static boolean checkVerizonLTE(ConnectivityManager connManager) {
		// Unlike the other checks, this one looks only at the currently active network. It matches
		// either the subtype name ignoring case or the raw subtype code 13.
		NetworkInfo ni = connManager.getActiveNetworkInfo();
		return ni!=null&&ni.getType() == ConnectivityManager.TYPE_MOBILE && (
                ni.getSubtypeName().compareToIgnoreCase("LTE")==0 ||
                ni.getSubtype() == 13);
	}
	
	
	
	/**
	 * getId is the ordinal: NONE 0, 3G 1, WIFI 2. Reordering the constants changes the ids.
	 */
	public enum NetworkType{ NETWORK_NONE,NETWORK_3G,NETWORK_WIFI;
		public int getId(){ return this.ordinal(); }
	}
	/** determines the type of the available network connection */
	public static NetworkType getNetworkType(final Context context) {
		ConnectivityManager connManager = NetworkChecker.getConnectivityManager(context);
		boolean has_wifi_connection = NetworkChecker.checkWifi(connManager);
		boolean has_3g_connection = NetworkChecker.check3G(connManager);
		boolean has_4g_connection = NetworkChecker.checkSprint4G(connManager);
		boolean has_verizonLte_connection = NetworkChecker.checkVerizonLTE(connManager);
		boolean has_ethernet_connection = NetworkChecker.checkEthernet(connManager);
		// NETWORK_3G is returned only when mobile is the only connection found; any other mix
		// counts as NETWORK_WIFI. For example, an active mobile LTE connection also passes the LTE
		// check, so the result is NETWORK_WIFI.
		NetworkType has_network =  (has_wifi_connection || has_3g_connection  || has_4g_connection || has_verizonLte_connection || has_ethernet_connection)
                ? ((has_3g_connection&&!has_wifi_connection&&!has_verizonLte_connection&&!has_4g_connection&&!has_ethernet_connection)
                ?  NetworkType.NETWORK_3G
                : NetworkType.NETWORK_WIFI
        ): NetworkType.NETWORK_NONE;
		ULog.d(TAG, String.format("getNetworkType %s", has_network));
		return has_network;
	}
	/** checks has any internet connection */
	public static boolean hasNetwork(final Context context) {
		NetworkType networkType = getNetworkType(context);
		final boolean has_network = networkType!= NetworkType.NETWORK_NONE;
		
		ULog.d(TAG, String.format("has_network %b", has_network));
		return has_network;
	}
	
	
}
