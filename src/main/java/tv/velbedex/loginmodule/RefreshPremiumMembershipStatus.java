/*
 * Keeps PremiumMembershipStatus in step with the gateway on a dedicated handler thread. setUser
 * queues the session id and username and then a refresh; both messages run in order on that
 * thread, so the refresh sees the new user. A refresh with no username resets the status;
 * otherwise it fetches benefits, stores them and schedules itself again after twenty minutes,
 * keeping at most one pending repeat.
 */
package tv.velbedex.loginmodule;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.util.Printer;

import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.Assert;
import tv.velbedex.gateway.GetUserBenefitsCall;

public final class RefreshPremiumMembershipStatus {

    private static final Logger logger = LoggerFactory.getLogger(RefreshPremiumMembershipStatus.class);

    /**
     * Twenty minutes: 1000 * 60 * 20 = 1200000 ms between benefit fetches.
     */
    private static final long REFRESH_SESSION_DELAY_MILLIS = 1000L * 60L * 20L;

    private static final int MSG_REFRESH = 1;
    private static final int MSG_SET_USER = 2;

    protected final ConditionVariable gate = new ConditionVariable();
    protected final RefreshHandler handler;
    protected final PremiumMembershipStatus pmStatus;

    public RefreshPremiumMembershipStatus(final PremiumMembershipStatus pmStatus) {
        logger.trace("Creating RefreshSession");

        // onLooperPrepared runs on the new thread once its Looper exists; opening the gate there
        // lets the constructor block until the looper can be used.
        final HandlerThread handlerThread = new HandlerThread("pm-status-handler") {
            @Override
            protected void onLooperPrepared() {
                gate.open();
            }
        };
        handlerThread.start();
        gate.block();

        final Looper looperThread = handlerThread.getLooper();
        // Every message dispatched on the thread is logged, only when trace logging is on.
        if (logger.isTraceEnabled()) {
            looperThread.setMessageLogging(new HandlerPrinter());
        }
        this.handler = new RefreshHandler(looperThread);
        this.pmStatus = pmStatus;
    }

    public void setUser(String sessionId, String username) {
        logger.debug(">> setUser({})", username);
        final Pair<String, String> sessionAndUsername = new Pair<String, String>(sessionId, username);
        handler.sendMessage(handler.obtainMessage(MSG_SET_USER, sessionAndUsername));
        refresh();
    }

    public void refresh() {
        logger.debug(">> refresh()");
        handler.sendMessage(handler.obtainMessage(MSG_REFRESH));
    }


    protected static final class HandlerPrinter implements Printer {
        public void println(final String x) {
            logger.trace("{}", x);
        }
    }

    /**
     * Runnable so the same instance can be posted as a delayed repeat and removed again with
     * removeCallbacks(this).
     */
    final class RefreshHandler extends Handler implements Runnable {

        private String sessionId;
        private String username;

        public RefreshHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void run() {
            logger.debug("run()");
            refreshPremiumMembershipStatus();
        }

        private void refreshPremiumMembershipStatus() {
            logger.debug(">> refreshPremiumMembershipStatus()");

            // With no user, benefits return to the basic defaults and no new repeat is scheduled.
            if (Strings.isNullOrEmpty(username)) {
                pmStatus.reset();
            } else {
            	try {
            		final GetUserBenefitsCall.UserBenefitsResult result = new GetUserBenefitsCall().fetchBenefits(username, sessionId);
            		final UserBenefits ub = UserBenefits.extract(result);
            		pmStatus.set(ub);
            	} catch (GetUserBenefitsCall.GetUserBenefitsCallException ex) {
					// A gateway failure keeps the previous benefits; the repeat below is still
					// scheduled, so a retry follows in twenty minutes.
					logger.debug("[PSM] Error occured during Gateway comminication", ex);
				}
                loopRefresher();
            }
        }

        private void loopRefresher() {
            logger.debug("loop()");
            // Dropping any pending repeat first keeps an explicit refresh from starting a second
            // timed chain.
            removeCallbacks(this);
            postDelayed(this, REFRESH_SESSION_DELAY_MILLIS);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH:
                    logger.debug("handleMessage() - REFRESH");
                    run();
                    break;
                case MSG_SET_USER:
                    logger.debug("handleMessage() - SET_USER");
                    // Only MSG_SET_USER carries a Pair; the unchecked cast relies on setUser
                    // building it with the session id first and the username second.
                    Assert.assertTrue(msg.obj instanceof Pair);

                    final Pair<String, String> sessionAndUsername = (Pair<String, String>) msg.obj;
                    sessionId = sessionAndUsername.first;
                    username = sessionAndUsername.second;
                    logger.debug("[PMS] username: {}", username);
                    break;
            }
        }
    }
}
