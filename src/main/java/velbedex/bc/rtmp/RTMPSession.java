/*
 * Drives one native RTMP broadcast session through a JNI handle. Java tracks the intended
 * broadcasting and recording state, pushes status changes into native code, and reacts when native
 * code calls the public on* methods. An RTMPConnectionHandler supplies servers through onNewServer
 * and carries out reconnects. Each reconnect clears the live status but keeps the mWas* flags, so
 * onStreamPublished can resume the broadcast once the stream is back. Most methods are
 * synchronized on the session, so commands and native callbacks run one at a time. destroy zeroes
 * the handle, and after that onNewServer ignores new servers.
 */
package velbedex.bc.rtmp;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

import velbedex.bc.rgw.BroadcasterRgwClient;
import velbedex.bc.rgw.MainInfoResponse;

class RTMPSession implements RtmpClient {
    private static final Logger logger = LoggerFactory.getLogger(RTMPSession.class);

    private final String sessionId;
    private final String channelId;
    private final BroadcasterRgwClient rgwClient;
    private final RTMPSessionListener listener;
    private RTMPConnectionHandler mConnectionHandler;

    private boolean hlsCompatible;

    /**
     * Result of the last initRtmpClientNative call; cleared when the client is released.
     */
    private boolean mClientInitialized;
    /**
     * Last server handed to native code; restartRtmpClient sends it again and reconnect passes it
     * to the connection handler.
     */
    private String mFlashServer;
    /**
     * Wall-clock milliseconds of the latest restartRtmpClient call, read through
     * getLastConnectTime.
     */
    private long mLastConnectTime;

    /**
     * What the user asked for, kept across reconnects, while mBroadcasting is the live state that
     * reconnect clears. onStreamPublished uses these flags to resume, and stopBroadcast clears
     * them so a stop made during a reconnect holds.
     */
    private boolean mWasBroadcasting;
    private boolean mWasRecording;
    private boolean mBroadcasting;
    /**
     * Set by any record error or by the limit; startBroadcast resets both. With both set, the
     * recording can still be saved but the stream is not restarted.
     */
    private boolean mRecordError;
    private boolean mRecordLimitExceeded;
    /**
     * True from onRecordReady until the next record start; saveRecord does nothing while it is
     * false.
     */
    private boolean mRecordReady;
    /**
     * Name from onRecordStarted, used by onRecordReady to query main info for that recording.
     */
    private String fileName;

    /**
     * Set when HLS compatibility changes and consumed by the next onNewServer, which then forces a
     * reconnect.
     */
    private boolean reconnectWithNewServer;

    /**
     * Volatile so every thread sees the current handle. It is 0 after destroy.
     */
    private volatile long nativeObject;

    RTMPSession(String sessionId, String channelId, boolean hlsCompatible, BroadcasterRgwClient rgwClient,
                RTMPSessionListener listener) {
        this.sessionId = sessionId;
        this.channelId = channelId;
        this.hlsCompatible = hlsCompatible;
        this.rgwClient = rgwClient;
        this.listener = new MainThreadRtmpSessionListener(listener);

        // The handler is asked for a server before nativeObject is assigned; onNewServer returns
        // early while the handle is still 0.
        mConnectionHandler = new RTMPConnectionHandler(this, channelId, rgwClient);
        mConnectionHandler.getNewServer(null);

        nativeObject = createNativeRtmpSession(false);
    }

    @Override
    public synchronized void setHlsCompatibility(boolean hlsCompatible) {
        // The change is not applied here: the next onNewServer call reinitialises the client with
        // the new flag and forces a reconnect.
        if (hlsCompatible != this.hlsCompatible) {
            logger.info("HLS compatibility changed: {}. Reconnecting.", hlsCompatible);
            this.hlsCompatible = hlsCompatible;

            reconnectWithNewServer = true;
        }
    }

    @Override
    public synchronized void startBroadcast() {
        // Every broadcast also records. The error flags are reset so that saveRecord and
        // dropRecord act on the new recording.
        mRecordError = false;
        mRecordLimitExceeded = false;
        setBroadcastingStatus(true);
        mWasBroadcasting = true;
        startBroadcastNative(nativeObject);
        mRecordReady = false;
        startRecordNative(nativeObject);
        setRecordingStatus(true);
        mWasRecording = true;
    }

    /**
     * Restarts recording only while the live broadcasting flag is set, so it has no effect after
     * reconnect has cleared that flag.
     */
    private synchronized void startRecord() {
        if (mBroadcasting) {
            mRecordReady = false;
            startRecordNative(nativeObject);
            setRecordingStatus(true);
            mWasRecording = true;
        }
    }

    @Override
    public synchronized void stopBroadcast() {
        // There are three cases. A live broadcast is stopped in native code. A broadcast
        // interrupted by a reconnect (mBroadcasting cleared, mWasBroadcasting still set) only has
        // its intent cleared, so onStreamPublished will not resume it. Otherwise nothing is
        // running and only a warning is logged.
        if (mBroadcasting) {
            setRecordingStatus(false);
            mWasRecording = false;
            setBroadcastingStatus(false);
            mWasBroadcasting = false;
            // The blocking stop-and-wait for the recording runs only when no reconnect is in
            // progress and no record error has been seen.
            if (!mConnectionHandler.isReconnecting() && !mRecordError)
                stopRecordAndWaitNative(nativeObject);
            stopBroadcastNative(nativeObject);
        } else if (mWasBroadcasting) {
            mWasRecording = false;
            mWasBroadcasting = false;
        } else
            logger.warn("stopBroadcast called in nonbroadcasting state!");
    }

    @Override
    public synchronized void saveRecord(String username, String title, String description) {
        // Needs a ready recording and no soft reconnect. With no error it saves and restarts. With
        // the limit exceeded (both flags set) it saves but does not restart. After any other
        // record error it does neither.
        if (mRecordReady && !mConnectionHandler.isSoftReconnecting()) {
            if (!mRecordError || mRecordLimitExceeded)
                saveRecordNative(nativeObject, username, title, description);
            if (!mRecordError && !mRecordLimitExceeded)
                restartStreamNative(nativeObject);
        }
    }

    @Override
    public synchronized void dropRecord() {
        // Unlike saveRecord, this does not check mRecordReady. A plain record error blocks it,
        // while a reached limit still lets it drop and restart.
        if (!mConnectionHandler.isSoftReconnecting() && (!mRecordError || mRecordLimitExceeded)) {
            dropRecordNative(nativeObject);
            restartStreamNative(nativeObject);
        }
    }

    @Override
    public synchronized void destroy() {
        // The order is: stop the connection handler, release the native client, then release the
        // session. Zeroing the handle last makes any later onNewServer return early.
        mConnectionHandler.stop();
        releaseRtmpClient();
        mWasRecording = false;
        mWasBroadcasting = false;

        releaseNativeRtmpSession(nativeObject);
        nativeObject = 0;
    }

    synchronized void onNewServer(String newServer) {
        if (nativeObject == 0)
            return;

        setFlashServer(newServer);
        // Every new server reinitialises the native client in reconnect mode. Only after an HLS
        // change does it also force a native reconnect and notify the listener through
        // reconnect(true).
        restartRtmpClient(true);
        if (reconnectWithNewServer) {
            forceReconnectNative(nativeObject);
            reconnect(true);
            reconnectWithNewServer = false;
        }
    }

    /**
     * Retries through the normal reconnect path with the current server.
     */
    void onNewServerError() {
        reconnect();
    }

    /**
     * Stops the connection handler before the listener is notified.
     */
    void onSessionOrChannelError() {
        mConnectionHandler.stop();
        listener.onSessionOrChannelError();
    }

    /**
     * Tears down any existing native client, then initialises a new one with the stored server,
     * the ids and the current HLS flag; the boolean result decides whether releaseRtmpClient will
     * release it later.
     */
    synchronized void restartRtmpClient(boolean reconnect) {
        stopRtmpClient();
        releaseRtmpClient();
        setFlashServer(mFlashServer);
        mLastConnectTime = System.currentTimeMillis();
        mClientInitialized = initRtmpClientNative(nativeObject, sessionId, channelId, hlsCompatible, reconnect);
    }

    long getLastConnectTime() {
        return mLastConnectTime;
    }

    synchronized void setSoftReconnectStatus(boolean set) {
        setSoftReconnectStatusNative(nativeObject, set);
    }

    synchronized void setHardReconnectStatus(boolean set) {
        setHardReconnectStatusNative(nativeObject, set);
    }

    synchronized void stopRtmpClient() {
        stopRtmpClientNative(nativeObject);
    }

    /**
     * The guard makes repeated calls, for example from restartRtmpClient and then destroy, release
     * the native client only once per successful init.
     */
    synchronized void releaseRtmpClient() {
        if (mClientInitialized) {
            mClientInitialized = false;
            releaseRtmpClientNative(nativeObject);
        }
    }

    private synchronized void setFlashServer(String server) {
        mFlashServer = server;
        setFlashServerNative(nativeObject, server);
    }

    private synchronized void setRecordingStatus(boolean status) {
        setRecordingStatusNative(nativeObject, status);
    }

    /**
     * This is the only place mBroadcasting changes, so the Java flag and the native status are set
     * together.
     */
    private synchronized void setBroadcastingStatus(boolean status) {
        mBroadcasting = status;
        setBroadcastingStatusNative(nativeObject, status);
    }

    private synchronized void setConnectionStatus(boolean status) {
        setConnectionStatusNative(nativeObject, status);
    }

    private void reconnect() {
        reconnect(false);
    }

    /**
     * Clears the live status but leaves mWasBroadcasting and mWasRecording set, so
     * onStreamPublished can resume. The listener gets the handler's soft and hard flags as they
     * are before mConnectionHandler.reconnect runs.
     */
    private void reconnect(boolean newServer) {
        setBroadcastingStatus(false);
        setRecordingStatus(false);
        listener.onReconnecting(mConnectionHandler.isSoftReconnecting(), mConnectionHandler.isHardReconnecting());
        mConnectionHandler.reconnect(newServer, mFlashServer);
    }

    // Methods below are called by native code

    public synchronized void onConnectionSuccess() {
        listener.onConnectionSuccess();
    }

    /**
     * The error code is not examined; any connection error leads to a reconnect on the current
     * server.
     */
    public synchronized void onConnectionError(int error) {
        reconnect();
    }

    public synchronized void onStreamPublished() {
        // Computed before the handler is told onConnected, so it shows whether this publish ended
        // a reconnect of a broadcast the user still wanted.
        boolean reconnection = mWasBroadcasting && mConnectionHandler.isReconnecting();
        mConnectionHandler.onConnected();
        setConnectionStatus(true);
        // Status is forced off before resuming. When mWasBroadcasting is set, startBroadcast turns
        // both back on and clears the record error flags.
        setBroadcastingStatus(false);
        setRecordingStatus(false);
        if (mWasBroadcasting)
            startBroadcast();
        else if (mWasRecording)
            startRecord();
        listener.onStreamPublished(reconnection);
    }

    public synchronized void onStreamError() {
        reconnect();
    }

    public synchronized void onStreamDeleted() {
        // not used currently
    }

    public synchronized void onQueueLengthWarning(int queueLength) {
        // not used currently
    }

    /**
     * The listener hears every report, including one that triggered a reconnect; a factor of
     * exactly 0.6 does not reconnect.
     */
    public synchronized void onFrameDropInfo(int video, int audio, float drop_factor) {
        // reconnect when more than 60% of the frames are dropped
        if (drop_factor > 0.6f)
            reconnect();
        listener.onFrameDropInfo(video, audio, drop_factor);
    }

    public synchronized void onRecordStarted(String fileName) {
        // Kept for onRecordReady, which looks up the recording by this name.
        this.fileName = fileName;
        listener.onRecordStarted(fileName);
    }

    public synchronized void onRecordSaved(String fileName) {
        listener.onRecordSaved(fileName);
    }

    public synchronized void onRecordError() {
        // A record error gets one retry. The first one (mRecordError false) restarts recording if
        // it was wanted, or else just notifies. A second one before the next startBroadcast stops
        // recording and notifies. Example: error, retry, error again leaves recording off, with
        // the listener told once.
        if (!mRecordError) {
            if (mWasRecording)
                startRecord();
            else
                listener.onRecordError();
        } else {
            setRecordingStatus(false);
            mWasRecording = false;
            mRecordReady = false;
            listener.onRecordError();
        }
        mRecordError = true;
    }

    public synchronized void onRecordContinued() {
        // not used currently
    }

    public synchronized void onRecordDropped() {
        listener.onRecordDropped();
    }

    public synchronized void onRecordSplit() {
        // not used currently
    }

    public synchronized void onRecordTimerWarning(int remaining) {
        listener.onRecordTimerWarning(remaining);
    }

    public synchronized void onRecordLimitExceeded() {
        // Sets both flags, so saveRecord still saves but skips the restart, and dropRecord still
        // drops and restarts.
        mRecordError = true;
        mRecordLimitExceeded = true;
        setRecordingStatus(false);
        mWasRecording = false;
        listener.onRecordLimitExceeded();
    }

    public synchronized void onRecordReady() {
        // Set before the lookup, so saveRecord works even if the lookup fails. execute() blocks
        // while the session lock is held. A failed response or a false success flag notifies
        // nothing; only an IOException reports a record error.
        mRecordReady = true;
        try {
            Response<MainInfoResponse> response = rgwClient.getMainInfo(fileName).execute();
            if (response.isSuccessful() && response.body().success) {
                listener.onRecordReady(response.body().siteUrl, fileName);
            }
        } catch (IOException e) {
            listener.onRecordError();
            e.printStackTrace();
        }
    }

    public synchronized void onViewerCountChanged(boolean broadcasting, int viewerCount) {
        listener.onViewerCountChanged(broadcasting, viewerCount);
    }

    public synchronized void onAllViewerCountChanged(boolean broadcasting, int viewerCount) {
        // not used currently
    }

    public synchronized void setGpsLocation(double longitude, double latitude, double altitude) {
        setGpsLocationNative(nativeObject, longitude, latitude, altitude);
    }

    public synchronized void onChannelInfoChanged() {
        // not used currently
    }

    public synchronized void onTaglineChanged(String tag) {
        // not used currently
    }

    public synchronized void onPollResult(int pollID, int optionIndex, int voteCount) {
        // not used currently
    }

    public synchronized void onStreamIdChanged(long streamId) {
        // not used currently
    }

    /**
     * createNativeRtmpSession returns the handle kept in nativeObject; every other native method
     * takes that handle as its first argument.
     */
    private native long createNativeRtmpSession(boolean hlsCompatible);

    private native void releaseNativeRtmpSession(long nativeObject);

    private native void stopNetworkNative(long nativeObject);

    private native void startBroadcastNative(long nativeObject);

    private native void stopBroadcastNative(long nativeObject);

    private native void startRecordNative(long nativeObject);

    private native void stopRecordAndWaitNative(long nativeObject);

    private native void saveRecordNative(long nativeObject, String username, String title, String description);

    private native void dropRecordNative(long nativeObject);

    private native void startVoteNative(long nativeObject, String pollId, String token, String channelId);

    private native void stopVoteNative(long nativeObject);

    private native void setFlashServerNative(long nativeObject, String flashserver);

    private native boolean initRtmpClientNative(long nativeObject, String sessionId, String channelId, boolean hlsCompatible, boolean reconnect);

    private native int isRtmpConnectedNative(long nativeObject);

    private native void setSoftReconnectStatusNative(long nativeObject, boolean softReconnection);

    private native void setHardReconnectStatusNative(long nativeObject, boolean hardReconnection);

    private native void stopRtmpClientNative(long nativeObject);

    private native void forceReconnectNative(long nativeObject);

    private native void releaseRtmpClientNative(long nativeObject);

    private native void setRecordingStatusNative(long nativeObject, boolean status);

    private native void setBroadcastingStatusNative(long nativeObject, boolean status);

    private native void setConnectionStatusNative(long nativeObject, boolean status);

    private native void setGpsLocationNative(long nativeObject, double longitude, double latitude, double altitude);

    private native void restartStreamNative(long nativeObject);

}
