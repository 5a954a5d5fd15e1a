/*
 * Tracks reconnect state for one RTMPSession and chooses between a soft reconnect and a hard one.
 * A soft reconnect restarts the RTMP client after a delay set by an RTMPReconnectTimer. A hard
 * reconnect fetches a new server through a GetNewServerThread, whose result returns through
 * onNewServer. The soft and hard flags, together with connectedAtLeastOnce, set the connection
 * status, and the session is told only when it changes. onConnected resets the attempt counters,
 * so the next failure starts a new series of soft attempts.
 */
package tv.velbedex.android.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the server reconnections - gets new
 * server name and settings and restart the connection
 */

public class RTMPConnectionHandler
{
	private static final Logger logger = LoggerFactory.getLogger(RTMPConnectionHandler.class);

	//
	// Enums
	//

	public enum RTMPConnectionStatus
	{
		NotConnected,
		Connected,
		Reconnecting_Soft,
		Reconnecting_Hard
	}

	//
	// Constants
	//

	private static final int HARD_RECONNECT_WAIT_INTERVAL = 40000;

	//
	// Variables
	//

	private RTMPSession mRtmpSession;
	/**
	 * sessionId and channelId are passed only to GetNewServerThread.
	 */
	private final String sessionId;
	private final String channelId;

	private boolean mSoftReconnect;
	private boolean mHardReconnect;
	/**
	 * Accumulated by OR across reconnect attempts and cleared only in onConnected.
	 */
	private boolean sendHasPermanentContentUrlParam;
	/**
	 * Number of soft attempts since the last successful connect.
	 */
	private int mConnectionTries;
	/**
	 * Time of the first attempt in the current series; it is zero after onConnected.
	 */
	private long mReconnectStartTime;

	/**
	 * Non-null while a server fetch is pending; onNewServer clears it.
	 */
	private GetNewServerThread mNewServer;
	private RTMPReconnectTimer mReconnectTimer;

	private boolean connectedAtLeastOnce;
	private RTMPConnectionStatus connectionStatus = RTMPConnectionStatus.NotConnected;

	public RTMPConnectionHandler(RTMPSession session, final String sessionId, final String channelId)
	{
		mRtmpSession = session;
		this.sessionId = sessionId;
		this.channelId = channelId;
	}

	RTMPSession getRtmpSession()
	{
		return mRtmpSession;
	}

	public synchronized void getNewServer()
	{
		if (mNewServer != null)
		{
			logger.warn("    getNewServer: thread already running!");
			return;
		}

		// A connected client is stopped and released before a new server is fetched.
		if (connectionStatus == RTMPConnectionStatus.Connected)
		{
			mRtmpSession.stopRtmpClient();
			mRtmpSession.releaseRtmpClient();
		}

		mNewServer = new GetNewServerThread(this, sessionId, channelId);
		mNewServer.start();
	}

	synchronized public void onNewServer(String redirectServer)
	{
		mNewServer = null;
		mRtmpSession.onNewServer(redirectServer);
	}

	public void onNewServerError() {
		mRtmpSession.onNewServerError();
	}

	public void onSessionOrChannelError() {
		mRtmpSession.onSessionOrChannelError();
	}

	public void stop()
	{
		setSoftReconnectStatus(false);
		setHardReconnectStatus(false);

		if (mNewServer != null && mNewServer.isAlive())
		{
			mNewServer.cancel();
		}

		if (mReconnectTimer != null && mReconnectTimer.isAlive())
		{
			mReconnectTimer.cancel();
		}
	}

	public void reconnect(boolean hasPermanentContentUrlParam)
	{
		// If the handler has never connected, the flag becomes true whatever the argument is.
		sendHasPermanentContentUrlParam |= hasPermanentContentUrlParam || !connectedAtLeastOnce();

		// Only one pending timer or server fetch is allowed at a time; further calls are ignored.
		if (mReconnectTimer != null && mReconnectTimer.isAlive())
		{
			logger.warn("  reconnect thread already running, return");
			return;
		}

		if (mNewServer != null && mNewServer.isAlive())
		{
			logger.warn("  get_new_server thread already running, return");
			return;
		}

		if (mConnectionTries == 0)
		{
			mReconnectStartTime = System.currentTimeMillis();
		}

		final long actualReconnectInterval = System.currentTimeMillis() - mReconnectStartTime;
		// Example: attempts at t=0 through 5 raise the count to 6. A call at t=45000 then goes
		// hard, while a call at t=30000 makes a seventh soft attempt.
		final boolean gettingNewServer = mConnectionTries >= 6 && actualReconnectInterval >= HARD_RECONNECT_WAIT_INTERVAL;
		if (gettingNewServer)
		{
			setHardReconnectStatus(true);
			getNewServer();
		}
		else
		{
			setSoftReconnectStatus(true);
			++mConnectionTries;

			final long lastConnectTimeOffset = System.currentTimeMillis() - mRtmpSession.getLastConnectTime();

			// never reconnect more often than once every 5 sec
			if (lastConnectTimeOffset >= 5000L)
			{
				mReconnectTimer = new RTMPReconnectTimer(this, 1000L); // wait 1 sec before reconnect
			}
			else
			{
				// Example: a last connect 2000 ms ago gives a 3000 ms wait, while 7000 ms ago
				// gives the 1000 ms wait.
				mReconnectTimer = new RTMPReconnectTimer(this, 5000L - lastConnectTimeOffset); // wait until 5 sec have passed since the last connect
			}
			mReconnectTimer.start();
		}
	}

	void onConnected()
	{
		sendHasPermanentContentUrlParam = false;
		mConnectionTries = 0;
		mReconnectStartTime = 0;
		connectedAtLeastOnce = true;
		// The status becomes Connected only once the reconnect flags are cleared, for example by
		// setReady.
		updateConnectionStatus();
	}

	void reconnectTimerFinished()
	{
		// The timer thread is still alive during this call, so nulling the field first lets a
		// reconnect triggered by the restart start a new timer.
		mReconnectTimer = null;
		mRtmpSession.restartRtmpClient(sendHasPermanentContentUrlParam);
	}

	public boolean connectedAtLeastOnce()
	{
		return connectedAtLeastOnce;
	}

	public boolean isSoftReconnecting()
	{
		return mSoftReconnect;
	}

	public boolean isHardReconnecting()
	{
		return mHardReconnect;
	}

	public boolean isReconnecting()
	{
		return mSoftReconnect || mHardReconnect;
	}

	public void setReady()
	{
		setSoftReconnectStatus(false);
		setHardReconnectStatus(false);
	}

	/**
	 * Pushes the flag to the session, then recomputes the status.
	 */
	synchronized void setSoftReconnectStatus(boolean reconnecting)
	{
		mSoftReconnect = reconnecting;
		mRtmpSession.setSoftReconnectStatus(reconnecting);
		updateConnectionStatus();
	}

	synchronized void setHardReconnectStatus(boolean reconnecting)
	{
		mHardReconnect = reconnecting;
		mRtmpSession.setHardReconnectStatus(reconnecting);
		updateConnectionStatus();
	}

	public RTMPConnectionStatus getConnectionStatus()
	{
		return connectionStatus;
	}

	private void updateConnectionStatus()
	{
		final RTMPConnectionStatus newStatus = calculateConnectionStatus();
		if (newStatus != connectionStatus)
		{
			connectionStatus = newStatus;
			mRtmpSession.connectionStatusChanged(connectionStatus);
		}
	}

	private RTMPConnectionStatus calculateConnectionStatus()
	{
		RTMPConnectionStatus status = RTMPConnectionStatus.NotConnected;
		if (connectedAtLeastOnce())
		{
			// Hard takes precedence over soft, and a handler that has never connected stays
			// NotConnected even while reconnecting.
			if (isHardReconnecting())
			{
				status = RTMPConnectionStatus.Reconnecting_Hard;
			}
			else if (isSoftReconnecting())
			{
				status = RTMPConnectionStatus.Reconnecting_Soft;
			}
			else
			{
				status = RTMPConnectionStatus.Connected;
			}
		}

		return status;
	}
}
