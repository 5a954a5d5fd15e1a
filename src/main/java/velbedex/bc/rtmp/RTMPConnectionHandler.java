/*
 * Runs reconnection for an RTMPSession. reconnect() schedules delayed client restarts through an
 * RTMPReconnectTimer, and after enough failed attempts over enough time it switches to asking the
 * RGW service for a new server through GetNewServerThread. Both worker threads call back into this
 * handler, which drops its reference to them and passes the results to the session. The setters
 * copy the soft and hard flags into the session, and onConnected() resets the attempt count, the
 * start time and both flags.
 */
package velbedex.bc.rtmp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import velbedex.bc.rgw.BroadcasterRgwClient;

class RTMPConnectionHandler implements GetNewServerThread.FlashServerListener {

    private static final Logger logger = LoggerFactory.getLogger(RTMPConnectionHandler.class);

    /**
     * Measured from the first attempt of the current run of failures, not from the latest attempt.
     */
    private static final int HARD_RECONNECT_WAIT_INTERVAL = 40_000; // ms
    private final RTMPSession mRtmpSession;
    private final long channelId;
    private final BroadcasterRgwClient rgwClient;
    private RTMPReconnectTimer mReconnectTimer;
    private int mConnectionTries;
    private long mReconnectStartTime; //ms
    private GetNewServerThread mNewServer;
    private boolean sendHasPermanentContentUrlParam;
    private boolean mSoftReconnect;
    private boolean mHardReconnect;
    private boolean connectedAtLeastOnce;

    RTMPConnectionHandler(
            RTMPSession rtmpSession,
            String channelId,
            BroadcasterRgwClient rgwClient) {
        mRtmpSession = rtmpSession;
        // A null or non-numeric id becomes 0; for example "abc" gives 0, and 0 is then sent as the
        // channel.
        this.channelId = parseLong(channelId);
        this.rgwClient = rgwClient;
    }

    private long parseLong(String value) {
        long longValue = 0;
        try {
            longValue = Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            //Do nothing
        }
        return longValue;
    }

    /**
     * Only one server lookup runs at a time. The reference is cleared only by the listener
     * callbacks, so a second request made before a result arrives is logged and dropped.
     */
    synchronized void getNewServer(String lastUrl) {
        if (mNewServer != null) {
            logger.warn("    getNewServer: thread already running!");
        } else {
            // The client is torn down only for a fresh lookup made outside a reconnect;
            // reconnect() sets the hard flag before it calls in, so on that path the client is
            // kept.
            if (connectedAtLeastOnce && !mHardReconnect && !mSoftReconnect) {
                mRtmpSession.stopRtmpClient();
                mRtmpSession.releaseRtmpClient();
            }
            mNewServer = new GetNewServerThread(channelId, this, rgwClient, lastUrl);
            mNewServer.start();
        }
    }

    public void stop() {
        setSoftReconnectStatus(false);
        setHardReconnectStatus(false);

        if (mNewServer != null && mNewServer.isAlive()) {
            mNewServer.cancel();
        }

        if (mReconnectTimer != null && mReconnectTimer.isAlive()) {
            mReconnectTimer.cancel();
        }
    }

    void reconnect(boolean hasPermanentContentUrl, String protocolHost) {
        // A sticky OR: once the flag is true it stays true until onConnected(), and it is always
        // true before the first successful connection.
        sendHasPermanentContentUrlParam |= hasPermanentContentUrl || !connectedAtLeastOnce;

        if (mReconnectTimer != null && mReconnectTimer.isAlive()) {
            logger.warn("  reconnect thread already running, return");
            return;
        }

        if (mConnectionTries == 0) {
            mReconnectStartTime = System.currentTimeMillis();
        }

        long timeSinceReconnect = System.currentTimeMillis() - mReconnectStartTime;
        // Example: with six counted tries and 45 s since the first, the hard path runs; at 30 s a
        // seventh soft try is scheduled instead. Hard attempts do not raise the count.
        if (mConnectionTries >= 6 && timeSinceReconnect >= HARD_RECONNECT_WAIT_INTERVAL) {
            setHardReconnectStatus(true);
            getNewServer(protocolHost);
        } else {
            setSoftReconnectStatus(true);
            mConnectionTries++;
            long lastConnection = mRtmpSession.getLastConnectTime();
            long timeSinceLastReconnect = System.currentTimeMillis() - lastConnection;
            // Keeps each restart at least 5 s after the last connect: a connect 2 s ago gives a
            // 3000 ms delay, and one 8 s ago gives the 1000 ms minimum.
            if (timeSinceLastReconnect >= 5_000) {
                mReconnectTimer = new RTMPReconnectTimer(this, 1_000);
            } else {
                mReconnectTimer = new RTMPReconnectTimer(this, 5_000 - timeSinceLastReconnect);
            }
            mReconnectTimer.start();
        }
    }

    void onConnected() {
        sendHasPermanentContentUrlParam = false;
        mConnectionTries = 0;
        mReconnectStartTime = 0;
        connectedAtLeastOnce = true;
        setSoftReconnectStatus(false);
        setHardReconnectStatus(false);
    }

    void reconnectTimerFinished() {
        // Cleared first because this runs on the timer thread, which is still alive at this point;
        // otherwise a reconnect() triggered by the restart would find the timer running and return
        // early.
        mReconnectTimer = null;
        mRtmpSession.restartRtmpClient(sendHasPermanentContentUrlParam);
    }

    boolean isSoftReconnecting() {
        return mSoftReconnect;
    }

    boolean isHardReconnecting() {
        return mHardReconnect;
    }

    boolean isReconnecting() {
        return mSoftReconnect || mHardReconnect;
    }

    private synchronized void setSoftReconnectStatus(boolean reconnecting) {
        mSoftReconnect = reconnecting;
        mRtmpSession.setSoftReconnectStatus(reconnecting);
    }

    private synchronized void setHardReconnectStatus(boolean reconnecting) {
        mHardReconnect = reconnecting;
        mRtmpSession.setHardReconnectStatus(reconnecting);
    }

    @Override
    public void onNewServer(String newServer) {
        mNewServer = null;
        mRtmpSession.onNewServer(newServer);
    }

    @Override
    public void onNewServerError() {
        mNewServer = null;
        mRtmpSession.onNewServerError();
    }

    /**
     * The session stops the handler first, so stop() still finds the thread and cancels it.
     */
    @Override
    public void onSessionOrChannelError() {
        mRtmpSession.onSessionOrChannelError();
        mNewServer = null;
    }
}
