package tv.velbedex.android.client;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.concurrent.FutureCallback;
import quince.concurrent.Futures;
import quince.concurrent.SettableFuture;

import tv.velbedex.library.player.impl.util.NativeLibs;

/**
 * This class performs the following:
 * Starts Rtmp Session with server. After a session is created,
 * Rtmp client is initiated and video and audio streams are
 * sent to the server. All callbacks from the native code
 * are handled in this class.
 */
public class RTMPSession {

    private final static Logger logger = LoggerFactory.getLogger(RTMPSession.class);
    /**
     * Handle to the native session. It is set once in the constructor and zeroed by destruct().
     * onNewServer() checks for 0 to ignore calls after destruct.
     */
    private volatile long nativeObject;

    private boolean mRecordError;
    private boolean mRecordLimitExceeded;

    boolean mRtmpStreamPublished = false;   // stream published to the server

    /* Is the rtmp client initialized */
    private boolean mClientInitialized;
    /* Current status of recording */
    private boolean mRecording;
    /* Current status of recording was saved before connection lost */
    private boolean mWasRecording;
    /* Current status of broadcast */
    private boolean mBroadcasting;
    /* Current status of broadcast was saved before connection lost */
    private boolean mWasBroadcasting;
    /* Current status of connection */
    private volatile boolean mConnected = false;

    private long mLastConnectTime;
    private String mFlashServer;
    private String mVoteQuestionString;
    private String mVoteYesString;
    private String mVoteNoString;
    private boolean mRecordReady;
    private boolean mWasPolling;

    private RtmpEventHandler mNativeHandler;
    private int mConnectionTries;
    /**
     * Used as a weak set, so values are always null. A listener with no other strong reference can
     * drop out without removeRTMPSessionListener() being called.
     */
    final WeakHashMap<RTMPSessionListener, Void> mRtmpListeners = new WeakHashMap<RTMPSessionListener, Void>();

    BroadcasterStartStopInterface mBroadcasterApp;

    static {
        // Runs before any instance exists, so the native methods are bound before the constructor
        // calls createNativeRtmpSession(). The library set depends on the API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NativeLibs.loadApi23libs();
        } else {
            NativeLibs.load();
        }
    }

    private RTMPConnectionHandler mConnectionHandler;

    private final String sessionId;
    private final String channelId;
    private boolean hlsCompatible;
    private boolean firstConnect = true;

    private final SettableFuture<Void> futureServer = SettableFuture.create();

    /**
     * Public constructor.
     * BroadcasterStartStopInterface is the broadcaster activity. It is passed to this constructor
     * to handle recorder and connection status callbacks.
     *
     * @param broadcastingInterface Broadcaster interface
     */
    public RTMPSession(BroadcasterStartStopInterface broadcastingInterface
            , final String sessionId, final String channelId, boolean useNewHlsStreamPublish, boolean hlsCompatible) {
        this.sessionId = sessionId;
        this.channelId = channelId;
        this.hlsCompatible = hlsCompatible;

        mBroadcasterApp = broadcastingInterface;
        mConnectionHandler = new RTMPConnectionHandler(this, sessionId, channelId);
        // Bound to the main looper, so listener callbacks posted through it run on the UI thread,
        // whatever thread the native callback arrived on.
        mNativeHandler = new RtmpEventHandler(Looper.getMainLooper());

        // Created last, after the handlers exist, because native callbacks into this object use
        // mConnectionHandler and mNativeHandler.
        nativeObject = createNativeRtmpSession(useNewHlsStreamPublish);
    }

    /**
     * Clears the saved flags so nothing is resumed, drops all listeners and zeroes the handle.
     * Only onNewServer() guards against the zero handle; other methods still pass it to native
     * code.
     */
    public synchronized void destruct() {
        mWasRecording = false;
        mWasBroadcasting = false;
        mRtmpListeners.clear();
        releaseNativeRtmpSession(nativeObject);
        nativeObject = 0;
    }

    /**
     * Function to get last connect time.
     *
     * @return long time of last connection.
     */
    public long getLastConnectTime() {
        return mLastConnectTime;
    }

    /**
     * Is stream published to the server.
     *
     * @return boolean for connection state
     */
    public boolean isStreamPublished() {
        return mRtmpStreamPublished;
    }

    /**
     * The order is stop, release, re-apply the stored server URL, then init. The URL is re-sent so
     * the new client starts with the same server.
     */
    synchronized void restartRtmpClient(boolean hardReconnect) {
        stopRtmpClient();
        releaseRtmpClient();
        setFlashServer(mFlashServer);
        initRtmpClient(hardReconnect);
    }

    /**
     * Starts a broadcast.
     */
    public synchronized void startBroadcast() {
        // Error flags are cleared only here, so each broadcast gets one record-error retry in
        // onRecordError().
        mRecordError = false;
        mRecordLimitExceeded = false;

        setBroadcastingStatus(true);
        // setReady() reads this saved flag to restart the broadcast after a reconnect.
        mWasBroadcasting = true;        // save flag of broadcasting
        startBroadcastNative(nativeObject);
    }

    public synchronized void dropRecord() {
        // Skipped while soft reconnecting. It runs with no record error, or when the error came
        // from the record limit, because onRecordLimitExceeded() sets both flags.
        if (!mConnectionHandler.isSoftReconnecting()
                && (!mRecordError || mRecordLimitExceeded)) {
            dropRecordNative(nativeObject);
            restartStreamNative(nativeObject);
        }
    }


    /**
     * Stops a running broadcast.
     */
    public synchronized void stopBroadcast() {
        if (mBroadcasting) {
            setRecordingStatus(false);
            mWasRecording = false;
            setBroadcastingStatus(false);
            mWasBroadcasting = false;       // not be broadcasting anymore

            // Waiting for the recorder to stop is skipped during a reconnect or after a record
            // error.
            if (!mConnectionHandler.isReconnecting() && !mRecordError) {
                stopRecordAndWaitNative(nativeObject);
            }

            stopBroadcastNative(nativeObject);
            mRtmpStreamPublished = false;
        } else {
            // reconnect() clears mBroadcasting but keeps the saved flag. Clearing it here stops
            // setReady() from restarting a broadcast the user has ended.
            if (mWasBroadcasting) {     // if flag of broadcasting reset it
                mWasRecording = false;
                mWasBroadcasting = false;
            } else {
                logger.warn("stopBroadcast called in nonbroadcasting state!");
            }
        }
    }

    public synchronized void reStartPoll() {
        startPoll(mVoteQuestionString, mVoteYesString, mVoteNoString);
    }

    /**
     * Function to start poll with strings provided.
     *
     * @param question Poll question.
     * @param yes      String for Poll yes option.
     * @param no       String for Poll no option.
     */
    public synchronized void startPoll(String question, String yes, String no) {
        mVoteQuestionString = question;
        mVoteYesString = yes;
        mVoteNoString = no;
        // Stays true until stopPoll() actually stops the poll, so setReady() restarts it after a
        // reconnect.
        mWasPolling = true;
        startVoteNative(nativeObject, question, yes, no);
    }

    public synchronized boolean isPollRunning() {
        return mWasPolling;
    }


    /**
     * Function to reset the broadcasting and recording statuses, then restart
     * the poll, broadcast and recording that were running before.
     */
    public synchronized void setReady() {
        // The order matters. The statuses are reset first, and the broadcast must be restarted
        // before the recording, because startRecord() does nothing unless mBroadcasting is true.
        setBroadcastingStatus(false);
        setRecordingStatus(false);
        if (mWasPolling) {
            reStartPoll();
        }
        mConnectionHandler.setReady();
        if (mWasBroadcasting) {
            startBroadcast();
        }
        if (mWasRecording) {
            startRecord();
        }
    }

    /**
     * Function to stop a poll.
     */
    public synchronized void stopPoll() {
        /*
         * Only stop if there is a publish connection to server That is if we
         * are broadcasting
         */
        if (isStreamPublished()
                && mWasPolling
                && mConnectionHandler.getConnectionStatus() == RTMPConnectionHandler.RTMPConnectionStatus.Connected) {
            // When these conditions fail, mWasPolling stays true and the poll is restarted by the
            // next setReady().
            if (!mConnectionHandler.isSoftReconnecting() && !mConnectionHandler.isHardReconnecting()) {
                //Stop Poll
                stopVoteNative(nativeObject);
                mWasPolling = false;
            }
        }
    }

    /**
     * Function to set the Server URL.
     *
     * @param url URL of the server.
     */
    public synchronized void setFlashServer(String url) {
        mFlashServer = url;
        setFlashServerNative(nativeObject, url);
    }

    /**
     * Function to get the server url.
     *
     * @return Server url as string.
     */
    public synchronized String getFlashServer() {
        return mFlashServer;
    }

    /**
     * Function that is called on various connection states.
     * All states are defined in RTMPConnectionStatus enum.
     *
     * @param status New connection status.
     */
    public synchronized void connectionStatusChanged(RTMPConnectionHandler.RTMPConnectionStatus status) {
        mBroadcasterApp.connectionStatusChanged(status);
    }

    /**
     * Function to stop Rtmp client.
     */
    public synchronized void stopRtmpClient() {
        stopRtmpClientNative(nativeObject);
    }

    public synchronized void releaseRtmpClient() {
        // The flag guard makes a second release a no-op.
        if (mClientInitialized) {
            mClientInitialized = false;
            releaseRtmpClientNative(nativeObject);
        }
    }

    /**
     * Function to initialize Rtmp client.
     * This is called after stopRtmpClient to re-initialize the rtmp session.
     */
    public synchronized boolean initRtmpClient(boolean mHardReconnect) {
        // The timestamp is taken before init, so it is updated even when init fails.
        mLastConnectTime = System.currentTimeMillis();
        mClientInitialized = initRtmpClientNative(nativeObject, sessionId, channelId, hlsCompatible, mHardReconnect);
        return mClientInitialized;
    }

    /**
     * Takes effect only at the next initRtmpClient().
     */
    public synchronized void setHLSCompatible(boolean hlsCompatible) {
        this.hlsCompatible = hlsCompatible;
    }

    /**
     * Function to start a recording.
     */
    public synchronized void startRecord() {
        // Does nothing unless broadcasting. mRecordReady stays false until onRecordReady(), which
        // blocks saveRecord() until then.
        if (mBroadcasting) {
            mRecordReady = false;
            startRecordNative(nativeObject);
            setRecordingStatus(true);
            mWasRecording = true;        // save flag of recording
        }
    }

    /**
     * Notifies the listeners that the stream was published.
     */
    void notifyStreamPublished() {
        mNativeHandler.sendEmptyMessage(ON_STREAMPUBLISHED);
    }

    /**
     * Ignored after destruct(). The client is restarted hard on the new server, listeners are
     * notified, and then futureServer is completed, which releases any callback queued by
     * forceReconnect().
     */
    synchronized void onNewServer(String url) {
        if (nativeObject == 0) {
            return;
        }
        setFlashServer(url);
        restartRtmpClient(true);
        mNativeHandler.sendMessage(mNativeHandler.obtainMessage(ON_NEWSERVER, url));
        futureServer.set(null);
    }

    /**
     * A failed server lookup falls back to a soft reconnect.
     */
    public void onNewServerError() {
        reconnect();
    }

    public void onSessionOrChannelError() {
        // Unlike the other events, this one is not posted to the main looper. Listeners run
        // directly on the calling thread.
        List<RTMPSessionListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<RTMPSessionListener>(mRtmpListeners.keySet());
        }
        for (RTMPSessionListener listener : listeners) {
            listener.onSessionOrChannelError();
        }
    }

    public void onReconnecting(boolean hardReconnect) {
        mNativeHandler.sendMessage(mNativeHandler.obtainMessage(ON_RECONNECTING, hardReconnect));
    }

    public void onReconnectFailed() {
        mNativeHandler.sendEmptyMessage(ON_RECONNECT_FAILED);
    }

    /**
     * Function to save a recording at the given location
     * with the specified filename.
     *
     * @param path     Directory where the files have to be saved.
     * @param fileName Name of file.
     * @param title    Title of the recorded video file.
     */
    public synchronized void saveRecord(String path, String fileName, String title) {
        // Needs a ready record and no soft reconnect. After the record limit the file is still
        // saved, but the stream is not restarted, so no new recording begins.
        if (mRecordReady &&
                !mConnectionHandler.isSoftReconnecting()) {
            if (!mRecordError || mRecordLimitExceeded) {
                saveRecordNative(nativeObject, path, fileName, title);
            }
            if (!mRecordError && !mRecordLimitExceeded) {
                //restart the stream for a new recording
                restartStreamNative(nativeObject);
            }
        }
    }

    /**
     * Function that stops the connection handler.
     */
    public synchronized void stopNetwork() {
        mConnectionHandler.stop();
    }

    /**
     * GPS Location callback to send the location to the server.
     *
     * @param latitude  Current GPS location - latitude (double).
     * @param longitude Current GPS location - longitude (double).
     * @param altitude  Current altitude (double).
     */
    public synchronized void setGpsLocation(double latitude, double longitude, double altitude) {
        setGpsLocationNative(nativeObject, latitude, longitude, altitude);
    }

    public synchronized void setRecordingStatus(boolean recording) {
        mRecording = recording;
        setRecordingStatusNative(nativeObject, recording);
    }

    public synchronized void setBroadcastingStatus(boolean broadcasting) {
        mBroadcasting = broadcasting;
        setBroadcastingStatusNative(nativeObject, broadcasting);
    }

    public synchronized void setConnectionStatus(boolean connected) {
        mConnected = connected;
        setConnectionStatusNative(nativeObject, connected);
    }

    /**
     * Function to set the soft reconnect status in the native client.
     *
     * @param status Status of reconnect. Pass in true to set reconnect.
     */
    public synchronized void setSoftReconnectStatus(boolean status) {
        setSoftReconnectStatusNative(nativeObject, status);
    }

    public synchronized void setHardReconnectStatus(boolean status) {
        setHardReconnectStatusNative(nativeObject, status);
    }

    /**
     * Function to ask the connection handler for a new server.
     */
    public void getServer() {
        mConnectionHandler.getNewServer();
    }

    public void forceReconnect() {
        // The reconnect is deferred until futureServer is set by onNewServer(), so it never runs
        // before a server has been received.
        Futures.addCallback(futureServer, new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                forceReconnectNative(nativeObject);
                reconnect(true);
            }

            @Override
            public void onFailure(Throwable throwable) {
                logger.error("RTMPSession.forceReconnect().new FutureCallback() {...}::onFailure()");
            }
        });
    }

    /**
     * Function to start a soft reconnect through the connection handler.
     */
    public void reconnect() {
        reconnect(false);
    }

    /**
     * This method is not synchronized. The flags and statuses are reset so setReady() starts from
     * a clean state once the stream is published again.
     */
    public void reconnect(boolean hard) {
        mRtmpStreamPublished = false;
        setBroadcastingStatus(false); // to make sure, reset the setting
        setRecordingStatus(false); // to make sure, reset the setting
        // The recorder is stopped only when a reconnect is not already in progress, so repeated
        // errors during a reconnect do not stop it again. The stop runs off the calling thread.
        if (!mConnectionHandler.isReconnecting()) {
            new Thread("Stop-recorder") {
                public void run() {
                    mBroadcasterApp.stopRecorder();
                }
            }.start();
        }
        mConnectionHandler.reconnect(hard);
        // Reports the handler's state after reconnect(hard), not the argument passed in.
        onReconnecting(mConnectionHandler.isHardReconnecting());
    }

    /**
     * Function to inform that the Rtmp client has connected to the server.
     */
    public synchronized void onConnectionSuccess() {
        firstConnect = false;
        mNativeHandler.sendEmptyMessage(ON_CONNECTION_SUCCESS);
    }

    /**
     * Function to inform about a error connecting to the server.
     * Notifies the listeners and starts a reconnect.
     *
     * @param errorCode int with the index of the RTMPEvent reason
     */
    public synchronized void onConnectionError(int errorCode) {
        // errorCode is an RTMPEvent ordinal. A value below 0, or at or above values().length,
        // becomes Unknown. Reordering RTMPEvent changes this mapping.
        RTMPEvent event = RTMPEvent.Unknown;
        RTMPEvent[] events = RTMPEvent.values();
        if (errorCode >= 0 && errorCode < events.length) {
            event = events[errorCode];
        }

        mNativeHandler.sendMessage(mNativeHandler.obtainMessage(ON_CONNECTION_ERROR, event));
        reconnect();

    }

    /**
     * The order matters: mark the stream published, restart the recorder if needed, update the
     * connection state, restore the saved poll, broadcast and recording, and notify listeners
     * last.
     */
    public synchronized void onStreamPublished() {
        mRtmpStreamPublished = true;
        // Evaluated before mConnectionHandler.onConnected() below, so it sees the reconnect state
        // at the moment of publishing.
        if (mWasBroadcasting && mConnectionHandler.isReconnecting()) {
            new Thread("Restart-recorder") {
                public void run() {
                    mBroadcasterApp.restartMediaRecorder();
                }
            }.start();
        }
        mConnectionHandler.onConnected();
        setConnectionStatus(true);
        setReady();
        notifyStreamPublished();
    }

    public synchronized void onStreamError() {
        mNativeHandler.sendEmptyMessage(ON_STREAM_ERROR);
        reconnect();
    }

    public synchronized void onStreamDeleted() {
        mNativeHandler.sendEmptyMessage(ON_STREAM_DELETED);
    }

    public synchronized void onQueueLengthWarning(int queueState) {
        mNativeHandler.sendMessage(mNativeHandler.obtainMessage(ON_RTMPQUEUELENGTHWARNING, queueState, 0));
    }

    public synchronized void onFrameDropInfo(int framedrop, int totalFrames, float ratio) {
        // For example, 70 dropped of 100 frames gives a ratio of 0.7 and forces a soft reconnect,
        // while 0.6 exactly does not. Listeners still receive the info in both cases.
        if (ratio > 0.6f) {
            // the framedrop ratio is too high -> reconnect
            reconnect();
        }
        // The ratio is boxed to Float in obj, which matches the cast in handleMessage.
        mNativeHandler.sendMessage(mNativeHandler.obtainMessage(ON_RTMPFRAMEDROPINFO, framedrop, totalFrames, ratio));
    }

    /**
     * Function to handle recording event. Notifies the listeners.
     */
    public synchronized void onRecordStarted(String mediaUrl) {
        mNativeHandler.sendMessage(mNativeHandler.obtainMessage(ON_RECORDSTARTED_CODE, mediaUrl));
    }

    /**
     * Function to handle a save recorded event. Notifies the listeners.
     *
     * @param mediaUrl String with the url to saved media.
     */
    public synchronized void onRecordSaved(String mediaUrl) {
        mNativeHandler.sendMessage(mNativeHandler.obtainMessage(ON_RECORDSAVED, mediaUrl));
    }

    /**
     * Function to handle an error while recording.
     * On the first error a running recording is restarted,
     * otherwise recording is stopped and the listeners are notified.
     */
    public synchronized void onRecordError() {
        // On the first error an active recording is retried once. On any later error it is stopped
        // and reported. mRecordError is reset only by startBroadcast().
        if (!mRecordError) {
            if (mWasRecording) {
                startRecord();
            } else {
                mNativeHandler.sendEmptyMessage(ON_RECORDERROR);
            }
        } else {
            setRecordingStatus(false);
            mWasRecording = false;        // not be recording anymore
            mRecordReady = false;
            mNativeHandler.sendEmptyMessage(ON_RECORDERROR);
        }
        mRecordError = true;
    }

    public synchronized void onRecordContinued() {
        mNativeHandler.sendEmptyMessage(ON_RECORD_CONTINUED);
    }

    public synchronized void onRecordDropped() {
        mNativeHandler.sendEmptyMessage(ON_RECORD_DROPPED);
    }

    public synchronized void onRecordSplit() {
        mNativeHandler.sendEmptyMessage(ON_RECORD_SPLIT);
    }

    /**
     * Function to handle a event when the recording timer is almost over.
     * Notifies the listeners.
     *
     * @param timeLeft Integer value of time left.
     */
    public synchronized void onRecordTimerWarning(int timeLeft) {
        mNativeHandler.sendMessage(mNativeHandler.obtainMessage(ON_RECORDTIMERWARNING, timeLeft, 0));
    }

    /**
     * Function to handle record limit exceeded event.
     * This resets the flags that govern recording and notifies the listeners.
     */
    public synchronized void onRecordLimitExceeded() {
        // Setting both flags lets dropRecord() and saveRecord() still finish the current file,
        // while saveRecord() no longer restarts the stream.
        mRecordError = true;
        mRecordLimitExceeded = true;
        setRecordingStatus(false);
        mWasRecording = false;        // not be recording anymore
        mNativeHandler.sendEmptyMessage(ON_RECORDLIMITEXCEEDED);
    }

    public synchronized void onRecordReady() {
        mRecordReady = true;
        mNativeHandler.sendEmptyMessage(ON_RECORDREADY);
    }

    /**
     * Function to handle viewer count change.
     *
     * @param viewers Integer that contains the viewer count.
     */
    public synchronized void onViewerCountChanged(boolean guest, int viewers) {
        // viewers goes in arg1 and the flag is boxed as Boolean in obj.
        mNativeHandler.sendMessage(mNativeHandler.obtainMessage(ON_VIEWERSCOUNTCHANGED, viewers, 0,
                guest));
    }

    public synchronized void onAllViewerCountChanged(boolean hlsMobile, int viewers) {
        mNativeHandler.sendMessage(mNativeHandler.obtainMessage(ON_ALLVIEWERSCOUNTCHANGED, viewers, 0,
                hlsMobile));
    }

    public synchronized void onChannelInfoChanged() {
        mNativeHandler.sendEmptyMessage(ON_CHANNEL_INFO_CHANGED);
    }


    public synchronized void onTaglineChanged(String tagLine) {
        mNativeHandler.sendMessage(mNativeHandler.obtainMessage(ON_TAGLINE_CHANGED, tagLine));
    }

    /**
     * Function to handle Poll result event.
     *
     * @param yes   Integer that contains Yes votes.
     * @param no    Integer that contains No votes.
     * @param total Integer that contains Total votes.
     */
    public synchronized void onPollResult(int yes, int no, int total) {
        // total is boxed as Integer in obj because a Message has only two int arguments.
        mNativeHandler.sendMessage(mNativeHandler.obtainMessage(ON_RTMPPOLLRESULT, yes, no, total));
    }

    public synchronized void onStreamIdChanged(long streamId) {
        // streamId is boxed as Long, which matches the cast in handleMessage.
        mNativeHandler.sendMessage(mNativeHandler.obtainMessage(ON_STREAM_ID_CHANGED, streamId));
    }

    /**
     * Add RTMP session listeners. Listeners are called back on UI thread.
     */
    public synchronized void addRTMPSessionListener(RTMPSessionListener listener) {
        mRtmpListeners.put(listener, null);
    }

    /**
     * Remove RTMP session listeners.
     */
    public synchronized void removeRTMPSessionListener(RTMPSessionListener listener) {
        mRtmpListeners.remove(listener);
    }

    /**
     * Message codes for RtmpEventHandler. Each one must stay distinct, and the obj type sent with
     * it must match the cast in its case.
     */
    private final static int ON_RECORDSTARTED_CODE = 1;
    private final static int ON_RECORDSAVED = 2;
    private final static int ON_RECORDERROR = 3;
    private final static int ON_RECORDTIMERWARNING = 4;
    private final static int ON_RECORDLIMITEXCEEDED = 5;
    private final static int ON_RECORDREADY = 6;
    private final static int ON_RTMPPOLLRESULT = 7;
    private final static int ON_VIEWERSCOUNTCHANGED = 8;
    private final static int ON_ALLVIEWERSCOUNTCHANGED = 9;
    private final static int ON_NEWSERVER = 10;
    private final static int ON_RECONNECTING = 11;
    private final static int ON_STREAMPUBLISHED = 12;
    private final static int ON_RECONNECT_FAILED = 13;
    private final static int ON_RTMPQUEUELENGTHWARNING = 14;
    private final static int ON_RTMPFRAMEDROPINFO = 16;
    private final static int ON_CONNECTION_ERROR = 17;
    private final static int ON_CONNECTION_SUCCESS = 18;
    private final static int ON_TAGLINE_CHANGED = 19;
    private final static int ON_CHANNEL_INFO_CHANGED = 20;
    private final static int ON_STREAM_ERROR = 21;
    private final static int ON_STREAM_DELETED = 22;
    private final static int ON_RECORD_CONTINUED = 23;
    private final static int ON_RECORD_DROPPED = 24;
    private final static int ON_RECORD_SPLIT = 25;
    private final static int ON_STREAM_ID_CHANGED = 26;

    class RtmpEventHandler extends Handler {

        public RtmpEventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread. Each message is delivered to every current listener, and it
            // is dropped when the set is empty.
            List<RTMPSessionListener> listeners;
            synchronized (RTMPSession.this) {
                listeners = new ArrayList<RTMPSessionListener>(mRtmpListeners.keySet());
            }
            for (RTMPSessionListener listener : listeners) {
                switch (msg.what) {
                    case ON_ALLVIEWERSCOUNTCHANGED:
                        listener.onAllViewerCountChanged((Boolean) msg.obj, msg.arg1);
                        break;
                    case ON_CHANNEL_INFO_CHANGED:
                        listener.onChannelInfoChanged();
                        break;
                    case ON_CONNECTION_ERROR:
                        listener.onConnectionError((RTMPEvent) msg.obj);
                        break;
                    case ON_CONNECTION_SUCCESS:
                        listener.onConnectionSuccess();
                        break;
                    case ON_NEWSERVER:
                        listener.onNewServer((String) msg.obj);
                        break;
                    case ON_RECONNECTING:
                        listener.onReconnecting((Boolean) msg.obj);
                        break;
                    case ON_RECONNECT_FAILED:
                        listener.onReconnectFailed();
                        break;
                    case ON_RECORDERROR:
                        listener.onRecordError();
                        break;
                    case ON_RECORDLIMITEXCEEDED:
                        listener.onRecordLimitExceeded();
                        break;
                    case ON_RECORDREADY:
                        listener.onRecordReady();
                        break;
                    case ON_RECORDSAVED:
                        listener.onRecordSaved((String) msg.obj);
                        break;
                    case ON_RECORDSTARTED_CODE:
                        listener.onRecordStarted((String) msg.obj);
                        break;
                    case ON_RECORDTIMERWARNING:
                        listener.onRecordTimerWarning(msg.arg1);
                        break;
                    case ON_RTMPFRAMEDROPINFO:
                        listener.onFrameDropInfo(msg.arg1, msg.arg2, (Float) msg.obj);
                        break;
                    case ON_RTMPPOLLRESULT:
                        listener.onPollResult(msg.arg1, msg.arg2, (Integer) msg.obj);
                        break;
                    case ON_RTMPQUEUELENGTHWARNING:
                        listener.onQueueLengthWarning(msg.arg1);
                        break;
                    case ON_STREAM_ERROR:
                        listener.onStreamError();
                        break;
                    case ON_STREAM_DELETED:
                        listener.onStreamDeleted();
                        break;
                    case ON_RECORD_CONTINUED:
                        listener.onRecordContinued();
                        break;
                    case ON_RECORD_DROPPED:
                        listener.onRecordDropped();
                        break;
                    case ON_RECORD_SPLIT:
                        listener.onRecordSplit();
                        break;
                    case ON_STREAMPUBLISHED:
                        listener.onStreamPublished();
                        break;
                    case ON_TAGLINE_CHANGED:
                        listener.onTaglineChanged((String) msg.obj);
                        break;
                    case ON_VIEWERSCOUNTCHANGED:
                        listener.onViewerCountChanged((Boolean) msg.obj, msg.arg1);
                        break;
                    case ON_STREAM_ID_CHANGED:
                        listener.onStreamIdChanged((Long) msg.obj);
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Every other native method takes the handle returned here as its first argument.
     */
    private native long createNativeRtmpSession(boolean useNewHlsStreamPublish);

    private native boolean initRtmpClientNative(long nativeObject, String sessionId, String channelId, boolean hlsCompatible, boolean hard);

    private native void startRecordNative(long nativeObject);

    private native void saveRecordNative(long nativeObject, String path, String name, String title);

    private native void dropRecordNative(long nativeObject);

    private native void restartStreamNative(long nativeObject);

    private native void stopRecordAndWaitNative(long nativeObject);

    private native void startBroadcastNative(long nativeObject);

    private native void stopBroadcastNative(long nativeObject);

    private native void setGpsLocationNative(long nativeObject, double latitude, double longitude, double altitude);

    private native void setRecordingStatusNative(long nativeObject, boolean recording);

    private native void setBroadcastingStatusNative(long nativeObject, boolean broadcasting);

    private native void setConnectionStatusNative(long nativeObject, boolean connected);

    private native void setSoftReconnectStatusNative(long nativeObject, boolean status);

    private native void setHardReconnectStatusNative(long nativeObject, boolean status);

    private native void startVoteNative(long nativeObject, String question, String yes, String no);

    private native void stopVoteNative(long nativeObject);

    private native void setFlashServerNative(long nativeObject, String flashServer);

    private native void forceReconnectNative(long nativeObject);

    private native int isRtmpConnectedNative(long nativeObject);

    private native void stopRtmpClientNative(long nativeObject);

    private native void releaseRtmpClientNative(long nativeObject);

    private native void stopNetworkNative(long nativeObject);

    private native void releaseNativeRtmpSession(long nativeObject);
}
