/*
 * LocationListener that keeps the latest fix, ignores fixes at exactly 0,0, and forwards altitude,
 * latitude and longitude to a listener at most once per 30 seconds of fix time. An accepted fix
 * sets a validity flag. Disabling the provider or a status of out of service or temporarily
 * unavailable clears it. current returns the stored fix only while it is valid, and getGpsLocation
 * returns it either way.
 */
package tv.velbedex.velbedex.helper;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GpsLocationFilter implements LocationListener {

    private static final Logger logger = LoggerFactory
            .getLogger(GpsLocationFilter.class);

    /**
     * Called directly for each throttled update, so it must be non-null.
     */
    private OnLocationChangedListener listener;

    public interface OnLocationChangedListener {
        void onLocationChanged(double altitude, double latitude, double longitude);
    }

    String mProvider;

    /**
     * True from the first accepted fix until the provider is disabled or reports itself
     * unavailable.
     */
    boolean mValid = false;

    /**
     * One Location object that set overwrites with each fix; callers of current and getGpsLocation
     * get this shared object, which later fixes change.
     */
    private final Location mLastLocation;

    /**
     * Fix time in milliseconds of the last fix passed to the listener.
     */
    private long mLastNotifyTime = 0;

    public GpsLocationFilter(String provider, OnLocationChangedListener listener) {
        mProvider = provider;
        this.listener = listener;
        mLastLocation = new Location(mProvider);
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        // A fix with both coordinates exactly zero is neither stored nor counted toward validity.
        if (newLocation.getLatitude() == 0.d
                && newLocation.getLongitude() == 0.d) {
            return;
        }

        // The last notification time starts at 0, so the first accepted fix always notifies.
        long oldLocationTime = mLastNotifyTime;

        mLastLocation.set(newLocation);

        // notify the listener at most once every 30 seconds
        if (newLocation.getTime() - oldLocationTime >= 1000 * 30) {
            mLastNotifyTime = newLocation.getTime();
            logger.debug("Loc change: \naltitude: {}\nlatitude: {}\nlongitude: {}\naccuracy: {}\nbearing: {}\nspeed: {}\ntime: {}\nprovider: {}\n",
                        mLastLocation.getAltitude(),
                        mLastLocation.getLatitude(),
                        mLastLocation.getLongitude(),
                        mLastLocation.getAccuracy(),
                        mLastLocation.getBearing(),
                        mLastLocation.getSpeed(),
                        mLastLocation.getTime(),
                        mLastLocation.getProvider());
            listener.onLocationChanged(mLastLocation.getAltitude(),
                    mLastLocation.getLatitude(),
                    mLastLocation.getLongitude());
        }

        // Set for every non-zero fix, including ones that the throttle kept from the listener.
        mValid = true;

    }

    @Override
    public void onProviderEnabled(String provider) {
        // nop
    }

    @Override
    public void onProviderDisabled(String provider) {
        mValid = false;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // AVAILABLE does not restore validity; only a new accepted fix does.
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                mValid = false;
                break;
            default:
                break;
        }
    }

    public Location current() {
        return mValid ? mLastLocation : null;
    }

    public Location getGpsLocation() {
        return mLastLocation;
    }

}
