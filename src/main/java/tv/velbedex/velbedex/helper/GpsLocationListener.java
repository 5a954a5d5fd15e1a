package tv.velbedex.velbedex.helper;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

import tv.velbedex.library.player.impl.util.ULog;

/**
 * Keeps the last usable fix in one reused Location object and reports it through the listener.
 */
public class GpsLocationListener implements LocationListener {

	public static final String LOC_CHANGE_FORMAT = ("Loc change:" + " \naltitude: %f" + "\nlatitude: %f"
			+ "\nlongitude: %f" + "\naccuracy: %f" + "\nbearing: %f"
			+ "\nspeed: %f" + "\ntime: %d" + "\nprovider: %s\n");

	private static final String TAG = "GpsLocListener";

	final private Location mLastLocation;

	String mProvider;

	boolean mValid = false;

	private long mLastNotifyTime = 0;

	/**
	 * Receives location change event
	 */
	public interface OnLocationChangedListener {

		void onLocationChanged(double altitude, double latitude,double longitude);
	}

	private OnLocationChangedListener listener;

	public GpsLocationListener(String provider, OnLocationChangedListener listener) {
		mProvider = provider;
		
		this.listener = listener;

		mLastLocation = new Location(mProvider);
	}

	public void onLocationChanged(final Location newLocation) {
		// Fixes at exactly 0,0 are dropped: they neither update the stored location nor mark it
		// valid.
		if (newLocation.getLatitude() == 0.0 && newLocation.getLongitude() == 0.0) {
			return;
		}
		
		// This is the time of the fix that last notified (0 before any), so a fix notifies when
		// 30 s or more have passed since that notification.
		final long lastLocationTime = mLastNotifyTime;
		mLastLocation.set(newLocation);
		// notify at most once every 30 seconds
		if (newLocation.getTime()-lastLocationTime >= 30000 ) {
			mLastNotifyTime = newLocation.getTime();
			ULog.d(TAG, LOC_CHANGE_FORMAT, mLastLocation.getAltitude(),
					mLastLocation.getLatitude(), mLastLocation.getLongitude(),
					mLastLocation.getAccuracy(), mLastLocation.getBearing(),
					mLastLocation.getSpeed(), mLastLocation.getTime(),
					mLastLocation.getProvider());
			// listener must be non-null whenever a fix notifies.
			listener.onLocationChanged(mLastLocation.getAltitude(), mLastLocation.getLatitude(), mLastLocation.getLongitude());
		}
		mValid = true;
	}

	public void onProviderDisabled(String provider) {
		mValid = false;
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		// AVAILABLE does not restore validity; only the next accepted fix does.
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			mValid = false;
			break;
		}
	}

	/**
	 * Only return current state with validity flag 
	 * @return current or null if not valid
	 */
	public Location current() {
		return mValid ? mLastLocation : null;
	}
	
	
	/**
	 * Ignores validity. Before any fix this is the blank Location made in the constructor.
	 */
	public Location getGpsLocation() {
		return mLastLocation;
	}
	
}
