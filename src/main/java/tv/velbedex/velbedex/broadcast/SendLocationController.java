/*
 * Decides whether the broadcaster session sends the device location, and requests or removes
 * location updates to match. It builds a four-level state from the injected config, the OS
 * location setting and the session flag, and passes that state to a subclass, which draws the
 * toggle. Turning location on goes through enableSendLocation: it either opens a dialog that leads
 * to the OS location settings or sets the session flag directly. The settings screen's result
 * comes back through onActivityResult, which checks the OS setting again. Every change runs
 * through update, which writes the flag, may show a toast and redraws the toggle.
 */
package tv.velbedex.velbedex.broadcast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;

import com.google.common.base.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.Utils;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.configurations.BroadcasterConfig;
import tv.velbedex.velbedex.helper.BroadcasterUtils;
import tv.velbedex.velbedex.helper.GpsLocationFilter;

abstract class SendLocationController {

    private static final Logger logger = LoggerFactory.getLogger(SendLocationController.class);

    /**
     * Minimum time in milliseconds between location updates, which is 10 seconds. The zero
     * distance below means no minimum movement is required between updates.
     */
    private static final int LOCATION_UPDATE_MIN_TIME = 10000;
    private static final float LOCATION_UPDATE_MIN_DISTANCE = 0;

    protected final Activity activity;
    protected final BroadcasterSession session;
    protected final int requestCode;

    private final GpsLocationFilter.OnLocationChangedListener locationListener;
    /**
     * Set by DI.inject in the constructor through the generated members adapter.
     * getLocationProviderState reads it, so it must be set before any state is queried.
     */
    @Inject BroadcasterConfig broadcasterConfig;

    private GpsLocationFilter locationFilter;
    private LocationManager locationManager;

    SendLocationController(Activity activity, BroadcasterSession session,
            GpsLocationFilter.OnLocationChangedListener locationListener, int requestCode) {
        // Injection runs first, so broadcasterConfig is available before any other call can query
        // the state.
        DI.inject(this);
        this.activity = activity;
        this.session = session;
        this.locationListener = locationListener;
        this.requestCode = requestCode;
    }

    /**
     * Redraws the toggle first, so it shows the real state rather than the user's click while the
     * dialog is open. Confirming launches the OS location settings with requestCode, so the result
     * returns to the activity. Declining or cancelling redraws the toggle again.
     */
    protected final void openLocationSettings() {
        updateGpsButtonState();

        new AlertDialog.Builder(activity)
                .setTitle(R.string.tbl_broadcast_gps_dialog_title)
                .setMessage(R.string.tbl_broadcast_gps_dialog_text)
                .setCancelable(true)
                .setPositiveButton(R.string.tbl_broadcast_gps_dialog_button_positive, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        activity.startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
                    }
                })
                .setNegativeButton(R.string.tbl_broadcast_gps_dialog_button_negative, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        updateGpsButtonState();
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        updateGpsButtonState();
                    }
                })
                .show();
    }

    protected static enum LocationProviderState {Unavailable, DisabledInOS, Disabled, Enabled}

    private final void updateGpsButtonState() {
        updateGpsButtonState(getLocationProviderState());
    }

    protected abstract void updateGpsButtonState(LocationProviderState locationProviderState);

    protected final LocationProviderState getLocationProviderState() {
        // The checks run in order. If the config is off, the state is Unavailable whatever else
        // holds. If the OS provider is off, it is DisabledInOS. Only then does the session flag
        // choose between Enabled and Disabled. Example: with config on, OS on and the session flag
        // false, the result is Disabled.
        return !broadcasterConfig.gpsSendEnabled() ? LocationProviderState.Unavailable
                : !BroadcasterUtils.isLocationProviderEnabled(activity) ? LocationProviderState.DisabledInOS
                        : session.isSendLocationEnabled() ? LocationProviderState.Enabled : LocationProviderState.Disabled;
    }

    /**
     * Writes the session flag and returns the recomputed state; its only caller, update, ignores
     * the result.
     */
    private LocationProviderState setEnabled(final boolean enabled) {
        session.setSendLocation(enabled);
        return getLocationProviderState();
    }

    private boolean isEnabled() {
        return getLocationProviderState() == LocationProviderState.Enabled;
    }

    void resume() {
        updateGpsButtonState();
    }

    /**
     * Does nothing unless the state is Enabled. Each call replaces locationFilter with a new one,
     * and stopReceivingUpdates removes only the current one.
     */
    void startReceivingUpdates() {
        if (isEnabled()) {
            locationFilter = new GpsLocationFilter("gps", locationListener);

            // The manager is fetched once and kept for later calls and for stopReceivingUpdates.
            if (locationManager == null) {
                locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
            }

            // The same filter is registered with the network provider and then the GPS provider.
            // Each registration catches its own exceptions, so a failure on one provider does not
            // stop the other.
            if (locationManager != null) {
                requestLocationUpdates(LocationManager.NETWORK_PROVIDER);
                requestLocationUpdates(LocationManager.GPS_PROVIDER);
            }
        }
    }

    private void requestLocationUpdates(final String provider) {
        // SecurityException, thrown when permission is missing, and IllegalArgumentException,
        // thrown for an unknown provider, are logged and swallowed so that startReceivingUpdates
        // carries on.
        try {
            locationManager.requestLocationUpdates(provider, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, locationFilter);
        } catch (SecurityException e) {
            logger.error("", e);
        } catch (IllegalArgumentException e) {
            logger.error("", e);
        }
    }

    void stopReceivingUpdates() {
        // Only acts after startReceivingUpdates has created both the manager and a filter. The
        // filter is cleared only when removal succeeds, so a second call after a successful one
        // does nothing.
        if (locationManager != null && locationFilter != null) {
            try {
                locationManager.removeUpdates(locationFilter);
                locationFilter = null;
            } catch (final Exception ex) {
                logger.error("missing location listener {}", locationFilter.getClass().getName(), ex);
            }
        }
    }

    /**
     * Each constant pairs the session flag value to write with an optional toast string; Disable
     * has no message.
     */
    protected static enum StateTransition {
        EnableWithNotification(true, R.string.location_sending_enabled),
        DisableWithNotification(false, R.string.location_sending_disabled),
        Disable(false);

        private final boolean enabled;
        private final Optional<Integer> stringResId;

        private StateTransition(boolean enabled) {
            this(enabled, Optional.<Integer>absent());
        }

        private StateTransition(boolean enabled, int stringResId) {
            this(enabled, Optional.<Integer>of(stringResId));
        }

        private StateTransition(boolean enabled, Optional<Integer> stringResId) {
            this.enabled = enabled;
            this.stringResId = stringResId;
        }
    }

    /**
     * Writes the flag, shows the transition's toast if it has one, then redraws the toggle from
     * the recomputed state. That state can differ from the requested flag when the config or the
     * OS setting blocks it.
     */
    private void update(final StateTransition state) {
        logger.debug("sendLocationVerificationFinished: {}", state);
        setEnabled(state.enabled);
        if (state.stringResId.isPresent()) {
            Utils.displayToast(activity, state.stringResId.get());
        }
        updateGpsButtonState();
    }

    /**
     * Called after the settings screen returns. The OS setting alone then chooses between enabling
     * and disabling, each with a toast.
     */
    protected void onActivityResult() {
        if (BroadcasterUtils.isLocationProviderEnabled(activity)) {
            update(StateTransition.EnableWithNotification);
        } else {
            update(StateTransition.DisableWithNotification);
        }
    }

    protected final void enableSendLocation() {
        // Unavailable and Enabled fall to the default branch and change nothing. DisabledInOS
        // sends the user to turn on location in the OS instead of setting the flag.
        switch (getLocationProviderState()) {
        case DisabledInOS:
            openLocationSettings();
            return;
        case Disabled:
            update(StateTransition.EnableWithNotification);
            return;
        default:
            return;
        }
    }

    protected final void disableSendLocation() {
        update(StateTransition.DisableWithNotification);
    }

    /**
     * Same as disableSendLocation, but without a toast.
     */
    protected final void disableSendLocationWithoutNotification() {
        update(StateTransition.Disable);
    }
}
