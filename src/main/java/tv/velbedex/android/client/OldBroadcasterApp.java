/*
 * Runs a live broadcast by driving a recorder controller and an RTMPSession together and reporting
 * each step to the OldPhoneBroadcastScreen frontend. Callers must set the recorder with
 * setMediaRecorder and create the session with createRtmpSession before starting or stopping;
 * onPause releases both and nulls the fields. Starting always runs on its own thread; stopping
 * runs on the caller's thread or on a new one. The connection status arrives through
 * connectionStatusChanged, and broadcasterState changes only through starting, started, stopping
 * and stopped. A static block loads the native libraries before the constructor's native
 * initializer runs.
 */
package tv.velbedex.android.client;

import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Preconditions;

import tv.velbedex.library.player.impl.util.NativeLibs;
import tv.velbedex.velbedex.OldPhoneBroadcastScreen;

public class OldBroadcasterApp implements BroadcasterStartStopInterface
{
	private IRecorderController mRecorder;
	private RTMPSession mRtmpSession;
	/**
	 * Last status passed to connectionStatusChanged; getConnectionStatus reports NotConnected
	 * instead whenever no session exists.
	 */
	private RTMPConnectionHandler.RTMPConnectionStatus connectionStatus = RTMPConnectionHandler.RTMPConnectionStatus.NotConnected;
	private long startTimeStamp;
	/**
	 * Written on the caller's thread in stopBroadcast and on the start thread, then read on the
	 * stop worker thread, so it is volatile.
	 */
	private volatile boolean shortVideo;
	private final OldPhoneBroadcastScreen frontend;

	private BroadcasterState broadcasterState  = BroadcasterState.Stopped;

	public OldBroadcasterApp(OldPhoneBroadcastScreen frontend)
	{
		// Depends on the static block having already loaded the native libraries.
		initNativeBroadcasterController();
		this.frontend = frontend;
	}

	public void setMediaRecorder(IRecorderController mediaRecorder)
	{
		mRecorder = mediaRecorder;
	}

	public void destruct()
	{
		if (mRtmpSession != null)
		{
			mRtmpSession.releaseRtmpClient();
			mRtmpSession.destruct();
			mRtmpSession = null;
		}
	}

	public RTMPSession getRtmpSession()
	{
		return mRtmpSession;
	}

	public RTMPConnectionHandler.RTMPConnectionStatus getConnectionStatus()
	{
		// After disconnectRtmp the stored field can still hold Connected, but this returns
		// NotConnected because the session is null.
		return mRtmpSession == null ? RTMPConnectionHandler.RTMPConnectionStatus.NotConnected : connectionStatus;
	}

	public void dropRecord()
	{
		mRtmpSession.dropRecord();
	}

	public void saveRecord(String title, String description, String tags)
	{
		mRtmpSession.saveRecord(title, description, tags);
	}

	public void forceReconnect()
	{
		mRtmpSession.forceReconnect();
	}

	public void updateHLSCompatibility(boolean isHlsCompatible)
	{
		mRtmpSession.setHLSCompatible(isHlsCompatible);
		// The new HLS setting takes effect through a forced reconnect.
		forceReconnect();
	}

	/**
	 * Polling and networking are stopped before the client is released and the session destroyed.
	 * Nulling the field lets createRtmpSession build a new session.
	 */
	private void disconnectRtmp()
	{
		if (mRtmpSession != null)
		{
			mRtmpSession.stopPoll();
			mRtmpSession.stopNetwork();
			mRtmpSession.releaseRtmpClient();
			mRtmpSession.destruct();
			mRtmpSession = null;
		}
	}

	public void stopBroadcast(final boolean autoSaveRecord, boolean runSynchronously)
	{
		try
		{
			frontend.onBroadcastStopping();
			// Recordings shorter than 5000 ms count as short. Example: a stop 3000 ms after
			// startTimeStamp sets shortVideo, so the record is dropped and never saved.
			if(System.currentTimeMillis() - startTimeStamp < MIN_RECORDED_MILLISECS)
			{
				shortVideo = true;
			}

			Runnable task = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// The session stops before the recorder, and a short record is dropped
						// only after a 1000 ms pause.
						mRtmpSession.stopBroadcast();
						mRecorder.stop(); // TODO create state and handle it properly (error handling, etc)
						if (shortVideo)
						{
							try
							{	//TODO think about this delay
								Thread.sleep(WAIT_WORKAROUND);
							}
							catch (InterruptedException e)
							{
								logger.error("Swallowed exception", e);
							}
							dropRecord();
						}

						boolean connected = getConnectionStatus() == RTMPConnectionHandler.RTMPConnectionStatus.Connected;

						// A record is savable only if it is not short, the frontend's rtmpHandler
						// reports no record error, and the connection is still Connected after
						// stopping.
						boolean recordSaved = !shortVideo && !frontend.rtmpHandler.recordError() && connected;

						if (recordSaved && autoSaveRecord)
						{
							saveRecord(frontend.username, OldPhoneBroadcastScreen.DEFAULT_TITLE, frontend.createVideoDescription());
						}

						// The second argument is true only for a savable record that was not
						// auto-saved, so the frontend can still save it. The third is the elapsed
						// time in ms since the start.
						frontend.onBroadcastStopped(shortVideo, recordSaved && !autoSaveRecord, System.currentTimeMillis() - startTimeStamp);
					}
					catch (Exception e)
					{
						frontend.onBroadcastStoppingInterrupted();
					}
				}
			};

			// With runSynchronously the whole stop sequence blocks the caller. Otherwise it runs
			// on a thread named stopBroadcasting.
			if (runSynchronously)
			{
				task.run();
			}
			else
			{
				new Thread(task, "stopBroadcasting").start();
			}
		}
		catch (Exception e)
		{
			frontend.onBroadcastStoppingInterrupted();
		}
	}

	/**
	 * On the start thread the order is recorder, session broadcast, session record, then timestamp
	 * and a 1000 ms wait. Only after that is onBroadcastStarted posted to the UI thread.
	 */
	public void startBroadcast()
	{
		try
		{
			frontend.onBroadcastStarting();

			new Thread("start_broadcast")
			{
				@Override
				public void run()
				{
					try
					{
						shortVideo = false;
						frontend.canLeaveScreen = false;
						mRecorder.start();
						mRtmpSession.startBroadcast();
						mRtmpSession.startRecord();
						// Taken only after the start calls return, so the short-video check in
						// stopBroadcast measures from this point.
						startTimeStamp = System.currentTimeMillis();
						try
						{
							Thread.sleep(WAIT_WORKAROUND);
						}
						catch (InterruptedException e)
						{
							logger.warn("", e);
						}
						frontend.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								frontend.onBroadcastStarted();
							}
						});
					}
					catch (Exception e)
					{
						// Called directly on the start thread, not posted to the UI thread.
						frontend.onBroadcastStartingInterrupted();
					}
				}
			}.start();
		}
		catch (Exception e)
		{
			frontend.onBroadcastStartingInterrupted();
		}
	}

	@Override
	public void restartMediaRecorder()
	{
		mRecorder.start();
	}

	public RTMPSession createRtmpSession(String url, String channelId, boolean hlsEnabled, boolean useHddUrl)
	{
		// Requires that no session exists yet; destruct or onPause must clear the previous one
		// first.
		Preconditions.checkState(mRtmpSession == null, "RTMPSession already created!");
		Object[] args = {url, channelId, hlsEnabled};
		mRtmpSession = new RTMPSession(this, url, channelId, hlsEnabled, useHddUrl);
		return mRtmpSession;
	}

	/**
	 * Starting and Started count as broadcasting; Stopping and Stopped do not.
	 */
	public static enum BroadcasterState
	{
		Starting(true),
		Started(true),
		Stopping(false),
		Stopped(false);

		private final boolean isBroadcasting;

		private BroadcasterState(final boolean broadcasting)
		{
			isBroadcasting = broadcasting;
		}

		public final boolean isBroadcasting()
		{
			return isBroadcasting;
		}
	}

	@Override
	public void stopRecorder()
	{
		// The recorder is stopped only while the state is Starting or Started.
		if (broadcasterState.isBroadcasting())//TODO check if necessary
		{
			mRecorder.stop();
		}
	}

	public void onPause()
	{
		// After this, a new broadcast needs setMediaRecorder and createRtmpSession again.
		releaseRecorder();
		disconnectRtmp();
	}

	private void releaseRecorder()
	{
		if (mRecorder != null)
		{
			mRecorder.destruct();
		}
		mRecorder = null;
	}

	public final void muteAudio(final boolean muteAudio)
	{
		mRecorder.muteAudio(muteAudio);
	}

	public final boolean canSwitchCamera()
	{
		return mRecorder.canSwitchCamera();
	}

	public final boolean setFlashMode(final boolean on)
	{
		mRecorder.setFlashMode(on);
		// Returns the flash state that the recorder reports after the request, which can differ
		// from the requested value.
		return mRecorder.isFlashOn();
	}

	public final boolean supportsFlash()
	{
		return mRecorder.supportsFlash();
	}

	@Override
	public void connectionStatusChanged(RTMPConnectionHandler.RTMPConnectionStatus newStatus)
	{
		this.connectionStatus = newStatus;
	}

	public void starting()
	{
		broadcasterState = BroadcasterState.Starting;
	}

	public void started()
	{
		broadcasterState = BroadcasterState.Started;
	}

	public void stopping()
	{
		broadcasterState = BroadcasterState.Stopping;
	}

	public void stopped()
	{
		broadcasterState = BroadcasterState.Stopped;
	}

	public BroadcasterState getState()
	{
		return broadcasterState;
	}

	public boolean isStopped()
	{
		return broadcasterState == BroadcasterState.Stopped;
	}

	public boolean isStopping()
	{
		return broadcasterState == BroadcasterState.Stopping;
	}


	static
	{	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Devices on API 23 and later load a separate set of native libraries.
			NativeLibs.loadApi23libs();
		}
		else
		{
			NativeLibs.load();
		}
	}

	protected native void initNativeBroadcasterController();

	private static final Logger logger = LoggerFactory.getLogger(OldBroadcasterApp.class);
	private static final int WAIT_WORKAROUND = 1000;
	private static final int MIN_RECORDED_MILLISECS = 5000;
}
