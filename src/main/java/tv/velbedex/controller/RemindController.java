package tv.velbedex.controller;

import android.os.AsyncTask;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.Utils;
import tv.velbedex.contentcache.AttendingController;
import tv.velbedex.contentcache.VisibilityAlternatingAdapterBase;
import tv.velbedex.gateway.Gateway;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.data.UpcomingChannel;
import tv.velbedex.library.player.impl.PLListManager;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.loginmodule.LoginStatus;
import tv.velbedex.utils.Either;
import tv.velbedex.utils.NetworkChecker;
import tv.velbedex.velbedex.DI;

/**
 * The remind-me and cancel-reminder buttons of an upcoming event: attends or unattends the event
 * through the gateway and records the result in the attended cache. As the AdapterChecker, it
 * treats cached attended data older than ATTENDED_INFO_TIMEOUT as stale and fetches the event's
 * profile again.
 */
public class RemindController implements VisibilityAlternatingAdapterBase.AdapterChecker {
    private static final Logger logger = LoggerFactory.getLogger(RemindController.class);
    private static final int MIN_TO_MILLISEC_MULTIPLIER = 60 * 1000;

    /** time after which the attended info get out-of-date */
    private static final int ATTENDED_INFO_TIMEOUT = 5 * MIN_TO_MILLISEC_MULTIPLIER;

    /**
     * While false, clicks are ignored, so only one remind or cancel request runs at a time.
     */
    protected boolean enabled = false;
    protected RemindControllerParent parent;
    protected long eventId;
    private final NetworkChecker networkChecker = DI.getComponent().networkChecker();
    private View btnRemind;
    private View btnCancel;

    public RemindController(RemindControllerParent parent, View btnRemind, View btnCancel) {
        setRemindButtons(parent, btnRemind, btnCancel);

        setEnabled(true);
    }

    /**
     * The previous buttons lose their listeners so they stop acting on this controller. The new
     * buttons must be non-null.
     */
    public void setRemindButtons(RemindControllerParent parent, View btnRemind, View btnCancel) {
        this.parent = parent;

        if (this.btnRemind != null) {
            this.btnRemind.setOnClickListener(null);
        }

        if (this.btnCancel != null) {
            this.btnCancel.setOnClickListener(null);
        }

        this.btnRemind = btnRemind;
        this.btnCancel = btnCancel;

        btnRemind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attend(true);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attend(false);
            }
        });
    }

    /**
     * Setting a reminder needs a logged-in session, otherwise the parent starts the login and no
     * request is sent. Cancelling sends the request without checking the login status.
     */
    private void attend(final boolean attend) {
        if (!enabled) {
            return;
        }
        if (!networkChecker.hasNetwork()) {
            Utils.displayToast(parent.getContext(), R.string.tbl_enable_internet);
            return;
        }
        if (attend && parent.getSession().getLoginStatus() != LoginStatus.LoggedIn) {
            parent.doLogin();
            return;
        }

        new AsyncTask<Void, Void, Boolean>() {
            // The event of the click, kept if setEvent changes the controller's event meanwhile.
            final long attendedEventId = eventId;

            @Override
            protected void onPreExecute() {
                // Both buttons stay disabled until onPostExecute, whatever the result.
                setEnabled(false);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                logger.debug("Attend event {}: {}", attendedEventId, attend);
                return Gateway.attendOrUnAttendEvent(attend, parent.getSession().getUsername(), parent.getSession().getSessionIdNonBlocking(), attendedEventId);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                logger.debug("Attend event: {}", result);

                setEnabled(true);

                if (result) {
                    Utils.displayToast(parent.getContext(), attend ? R.string.attended_toast : R.string.unattended_toast);
                    AttendingController.setEventAttended(attendedEventId, attend);
                } else {
                    Utils.displayToast(parent.getContext(), R.string.msg_network_error);
                }
            }
        }.execute();
    }

    /**
     * The channel must be non-null; its id is the event id of an upcoming channel.
     */
    public void setEvent(Channel channel) {
        eventId = channel.getId();
        setEnabled(true);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (btnRemind != null) {
            btnRemind.setEnabled(enabled);
        }

        if (btnCancel != null) {
            btnCancel.setEnabled(enabled);
        }
    }

    @Override
    public boolean isUpToDate(long checkedUstvId, String timestampString) {
        long now = System.currentTimeMillis();
        long timestamp = Long.parseLong(timestampString);

        // The "0" sent for a missing row is always stale.
        if ((timestamp + ATTENDED_INFO_TIMEOUT) < now) {
            logger.debug("isUpToDate [for Remind] - initiate Gw request, because outtodate info (now: {} ts: {})", now, timestamp);
            updateEventAttendedStatusFromGateway(checkedUstvId);

            // Returning false makes the adapter leave the UI unchanged while the refresh runs.
            return false;
        }

        return true;
    }

    public void update() {
        updateEventAttendedStatusFromGateway(eventId);
    }

    protected void updateEventAttendedStatusFromGateway(long updateableEventId) {
        new AsyncTask<Long, Void, Either<GatewayException, UpcomingChannel>>() {

            @Override
            protected Either<GatewayException, UpcomingChannel> doInBackground(Long... params) {
                String userName = parent.getSession().getUsername();
                String sessionId = parent.getSession().getSessionIdNonBlocking();
                // Without a session id no request is made, and onPostExecute does nothing.
                return sessionId == null ? null : PLListManager.getEventProfile(params[0], userName, sessionId);
            }

            @Override
            protected void onPostExecute(Either<GatewayException, UpcomingChannel> result) {
                if (result != null) {
                    logger.debug("updateFromGW onPostExecute: {}", result);

                    // On a gateway failure the cached state is kept, but the buttons are still
                    // re-enabled.
                    if (result.isSuccess()) {
                        AttendingController.setEventAttended(result.getSuccess());
                    }

                    setEnabled(true);
                }
            }

            @Override
            protected void onCancelled(Either<GatewayException, UpcomingChannel> result) {
                super.onCancelled(result);
                setEnabled(true);
            }

        }.execute(updateableEventId);
    }
}
