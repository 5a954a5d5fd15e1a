/*
 * Runs the broadcaster's back end as a hierarchical state machine bound to the creating thread's
 * Looper. It owns the RTMP session and the media recorder, and its public methods turn commands
 * into calls on them. Results go back as MSG_FRONTEND_* messages through the frontend Handler,
 * which dispatches them to a BroadcasterControllerBackendHandler. The recorder's listener reports
 * readiness in two ways: it opens mediaRecorderStartupGate, which startMediaRecorder blocks on,
 * and it queues MSG_BACKEND_RECORDER_READY to the machine. A static semaphore lets one instance at
 * a time hold the native controller between createNativeApp and destroy. The broadcasting flag,
 * shared by recorder switching, start/stop and the listener, decides whether a replacement
 * recorder resumes recording.
 */
package tv.velbedex.android.client.broadcaster;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.Assert;
import tv.velbedex.android.Utils;
import tv.velbedex.android.client.AbstractMediaRecorder;
import tv.velbedex.android.client.BroadcasterStartStopInterface;
import tv.velbedex.android.client.HWDep;
import tv.velbedex.android.client.MediaRecorderParams;
import tv.velbedex.android.client.NativeMediaRecorder;
import tv.velbedex.android.client.RTMPConnectionHandler;
import tv.velbedex.android.client.RTMPSession;
import tv.velbedex.android.client.RTMPSessionListener;
import tv.velbedex.android.client.RtmpConnectParameters;
import tv.velbedex.android.client.SaveRecordParameters;
import tv.velbedex.android.client.StartPollParameters;
import tv.velbedex.android.client.broadcaster.states.BroadcastStartedState;
import tv.velbedex.android.client.broadcaster.states.BroadcastStoppedState;
import tv.velbedex.android.client.broadcaster.states.BroadcastStoppingState;
import tv.velbedex.android.client.broadcaster.states.CameraSwitchingState;
import tv.velbedex.android.client.broadcaster.states.PollStartedState;
import tv.velbedex.android.client.broadcaster.states.RTMPConnectedState;
import tv.velbedex.android.client.broadcaster.states.RecorderStartedState;
import tv.velbedex.android.client.broadcaster.states.RootState;
import tv.velbedex.android.client.broadcaster.states.UninitializedState;
import tv.velbedex.loginmodule.Room;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.broadcast.VideoDescriptionCreator;
import tv.velbedex.velbedex.helper.GpsLocationFilter;
import tv.velbedex.velbedex.helper.VelbedexCamera;
import tv.velbedex.utils.hsm.HierarchicalState;
import tv.velbedex.utils.hsm.HierarchicalStateMachine;

public class BroadcasterControllerBackend extends HierarchicalStateMachine
		implements BroadcasterStartStopInterface, GpsLocationFilter.OnLocationChangedListener {

	private static final Logger logger =
			LoggerFactory.getLogger(BroadcasterControllerBackend.class);

	/**
	 * Message codes for this state machine, in the range 1..20, kept apart from the frontend's
	 * 1000..1019. Of these, this class itself sends only CONTINUE_RECORD, RESTART_MEDIARECORDER,
	 * STOP_MEDIARECORDER and RECORDER_READY.
	 */
	public static final int MSG_BACKEND_RESUME = 1;
	public static final int MSG_BACKEND_PAUSE = 2;
	
	public static final int MSG_BACKEND_RTMP_CONNECT = 3;
	public static final int MSG_BACKEND_RTMP_DISCONNECT = 4;
	
	public static final int MSG_BACKEND_DESTROY = 5;
	
	public static final int MSG_BACKEND_SWITCH_TO_NEXT_CAMERA = 6;
	public static final int MSG_BACKEND_SWITCH_MEDIA_RECORDER = 7;
	
	public static final int MSG_BACKEND_DROP_RECORD = 8;
	public static final int MSG_BACKEND_SAVE_RECORD = 9;
	
	public static final int MSG_BACKEND_START_POLL = 10;
	public static final int MSG_BACKEND_STOP_POLL = 11;
	
	public static final int MSG_BACKEND_SET_AUDIO_MUTE = 12;
	
	public static final int MSG_BACKEND_START_BROADCAST = 13;
	public static final int MSG_BACKEND_STOP_BROADCAST = 14;
	
	public static final int MSG_BACKEND_CONTINUE_RECORD = 15;
	
	public static final int MSG_BACKEND_RESTART_MEDIARECORDER = 16;
	public static final int MSG_BACKEND_STOP_MEDIARECORDER = 17;
	
	public static final int MSG_BACKEND_SET_FLASH_MODE = 18;
	
	public static final int MSG_BACKEND_SET_RTMP_LISTENER = 19;
	
	public static final int MSG_BACKEND_RECORDER_READY = 20;
	
	//tmp update: work around
	private static final int WAIT_WORKAROUND = 1000;
	
	/**
	 * Closed by startMediaRecorder before the recorder is built, and opened by either listener
	 * callback, onRecorderReady or onPrepareError, so the blocked caller resumes on success and on
	 * failure alike. block() has no timeout, so if neither callback fires the caller keeps
	 * waiting.
	 */
	final ConditionVariable mediaRecorderStartupGate = new ConditionVariable();

	/**
	 * Acquired in createNativeApp() and released in destroy().
	 */
	final static Semaphore recorderLock = new Semaphore(1);
	
	/**
	 * Copied from the connect parameters in rtmpConnect and null until then.
	 */
	private String username;
	
	/**
	 * Declared as a plain Handler, but it is the BroadcasterControllerFrontend passed to the
	 * constructor, so every message sent here is handled on that handler's thread.
	 */
	private final Handler frontendHandler;
	private final Context context;
	private final BroadcasterSession session;
	
	/**
	 * Non-null only between rtmpConnect and rtmpDisconnect or destroy. dropRecord, saveRecord,
	 * startPoll, stopPoll and setRTMPSessionListener dereference it directly, so they need a
	 * connected session.
	 */
	RTMPSession mRtmpSession;
	
	/**
	 * Replaced by switchMediaRecorder and cleared by releaseRecorder. setAudioMute and
	 * setFlashMode do nothing when it is null, while the start, stop and continue calls require
	 * it.
	 */
	AbstractMediaRecorder mRecorder;

	/**
	 * These state objects are public so that code holding this machine can name a target for
	 * transitionToState.
	 */
	public final RootState s_RootState;
	public final UninitializedState s_Uninitialized;
	public final RecorderStartedState s_RecorderStarted;
	public final RTMPConnectedState s_RTMPConnected;
	public final BroadcastStoppedState s_BroadcastStopped;
	public final BroadcastStoppingState s_BroadcastStopping;
	public final BroadcastStartedState s_BroadcastStarted;
	public final PollStartedState s_PollStarted;
	public final CameraSwitchingState s_CameraSwitching;
	
    /**
     * True from the beginning of startBroadcast until stopBroadcast completes both of its stop
     * calls. While it is true, switchMediaRecorder stops the old recorder before destroying it,
     * and onRecorderReady queues MSG_BACKEND_CONTINUE_RECORD.
     */
    boolean broadcasting;
    final VideoDescriptionCreator videoDescriptionCreator;

	private BroadcasterControllerBackend(Context context, BroadcasterSession session
			, BroadcasterControllerFrontend frontendHandler, VideoDescriptionCreator videoDescriptionCreator) {
		// Binds the machine to the calling thread's Looper, so construction must happen on a
		// thread that has one.
		super(BroadcasterControllerBackend.class.getSimpleName(), Looper.myLooper());
		
		this.context = context;
		this.session = session;
		this.frontendHandler = frontendHandler;
		this.videoDescriptionCreator = videoDescriptionCreator;
		
		s_RootState = new RootState(this);
		s_RootState.setName("Root State");
		s_Uninitialized = new UninitializedState(this, session);
		s_Uninitialized.setName("Uninitialized");
		s_RecorderStarted = new RecorderStartedState(this);
		s_RecorderStarted.setName("RecorderStarted");
		s_RTMPConnected = new RTMPConnectedState(this);
		s_RTMPConnected.setName("RTMP connected");
		s_BroadcastStopped = new BroadcastStoppedState(this);
		s_BroadcastStopped.setName("Broadcast Stopped");
		s_BroadcastStopping = new BroadcastStoppingState(this);
		s_BroadcastStopping.setName("Broadcast stopping");
		s_BroadcastStarted = new BroadcastStartedState(this);
		s_BroadcastStarted.setName("Broadcast Started");
		s_PollStarted = new PollStartedState(this);
		s_PollStarted.setName("Poll started");
		s_CameraSwitching = new CameraSwitchingState(this);
		s_CameraSwitching.setName("Camera switching");
		//
		// Tree build
		//
		addState(s_RootState);
			
			// Resulting tree: Root holds Uninitialized and RecorderStarted; RecorderStarted holds
			// RTMPConnected; RTMPConnected holds BroadcastStopped, BroadcastStopping,
			// BroadcastStarted and CameraSwitching; PollStarted sits under BroadcastStarted.
			addState(s_Uninitialized, s_RootState);
			
			addState(s_RecorderStarted, s_RootState);
			
				addState(s_RTMPConnected, s_RecorderStarted);
				addState(s_BroadcastStopped, s_RTMPConnected);
				addState(s_BroadcastStopping, s_RTMPConnected);
				
				addState(s_BroadcastStarted, s_RTMPConnected);
					addState(s_CameraSwitching, s_RTMPConnected);
					
					addState(s_PollStarted, s_BroadcastStarted);
			
		setInitialState(s_Uninitialized);
	}
	
	/**
	 * Factory that builds the machine on the calling thread and starts it. Because the constructor
	 * is private, this is the only way to get an instance.
	 */
	public static BroadcasterControllerBackend initialize(Context context, BroadcasterSession session
			, BroadcasterControllerFrontend frontendHandler, VideoDescriptionCreator videoDescriptionCreator) {
		
		logger.debug("-------------============== BroadcasterBackendStateMachine =============---------");
		
		BroadcasterControllerBackend sm = new BroadcasterControllerBackend(context, session, frontendHandler, videoDescriptionCreator);
				
        sm.start();
        
        return sm;
	}
	
	@Override
	protected void quitting() {
		super.quitting();
		logger.debug("---Looper.myLooper().quit()---");
		// Also quits the Looper of the thread running quitting(), so that thread's message loop
		// ends along with the machine.
		Looper.myLooper().quit();
	}
	
	
	///
	/// BEGIN OnLocationChangedListener implementation block
	///
	
	public void onLocationChanged(double altitude, double latitude,
			double longitude) {
		// Location updates that arrive before rtmpConnect or after disconnect are dropped, not
		// buffered.
		if(mRtmpSession != null) {
			mRtmpSession.setGpsLocation(altitude, latitude, longitude);
		}		
	}
	
	///
	/// END OnLocationChangedListener implementation block
	///
	
	public void createNativeApp() {
		// Takes the static recorderLock before native setup, so a second instance blocks here
		// until the first one calls destroy. If the wait is interrupted, the error is logged and
		// native setup still runs without the permit.
		try {
			recorderLock.acquire();
		} catch (InterruptedException e) {
			logger.error("Interrupted while trying to acquire recorderLock", e);
		}
		
		// must return back to native land, for native relations to init
		initNativeBroadcasterController();
	}
	
	public void setRTMPSessionListener(RTMPSessionListener rtmpSessionListener) {
		// Requires rtmpConnect to have created the session first.
		mRtmpSession.addRTMPSessionListener(rtmpSessionListener);	
	}
	
	public void rtmpConnect(RtmpConnectParameters params) {
		username = params.username;
		
		Room show = params.show;
		logger.debug("Broadcaster: nativeSetup(): channelId={}, ircServer: {}, ircRoomName={}"
				,show.channelId
				,show.ircServer
				,show.ircRoomName);
		
		// createRtmpSession throws IllegalStateException if a session already exists, so
		// rtmpConnect can succeed once per disconnect or destroy.
		mRtmpSession = createRtmpSession(params.sessionId, show.channelId);
		try {
			// Any exception from getServer is logged and swallowed, so
			// MSG_FRONTEND_BROADCASTER_INITIALIZED below is sent whether or not it succeeded.
			mRtmpSession.getServer();
		} catch (Exception e) {
			logger.error("Swallowing exception", e);
		}
		
		frontendHandler.sendMessage(frontendHandler.obtainMessage(BroadcasterControllerFrontend.MSG_FRONTEND_BROADCASTER_INITIALIZED));
	}
	
	private RTMPSession createRtmpSession(String sessionId, String channelId) {
		if (this.mRtmpSession != null) {
			throw new IllegalStateException("RTMPSession already created!");
		}
		
		return new RTMPSession(this, sessionId, channelId, false, false);
	}
	
	public void switchToNextCamera() {
		logger.debug("switchToNextCamera");

		// begin block									
		List<VelbedexCamera.CameraType> supportedCameraTypes = HWDep.supportedCameraTypes();
		
		// Looks up the current camera in the hardware's supported list; the assertion requires the
		// session's camera to be one of them.
		int cameraIndex = supportedCameraTypes.indexOf(session.getCurrentCam());
		Assert.assertTrue("Can't find camera in supported camera list", cameraIndex>=0);
		
		// The raw next index, cameraIndex + 1, is passed through Utils.normalizeIndex together
		// with the list size before the lookup. Cycling cameras always builds a Native recorder.
		VelbedexCamera.CameraType newCamera = supportedCameraTypes.get(Utils.normalizeIndex(cameraIndex+1, supportedCameraTypes.size()));
		switchMediaRecorder(BroadcasterController.MediaRecorderType.Native, newCamera);				
		// END block
	}
	
	public void startMediaRecorder(BroadcasterController.MediaRecorderType recorderType,
			VelbedexCamera.CameraType cameraType) {
		logger.trace("startMediaRecorder Gate.close()");
		// Closed first so that a gate left open by an earlier startup cannot let block() return
		// before this recorder reports.
		mediaRecorderStartupGate.close();
		
		switchMediaRecorder(recorderType, cameraType);
		
		// wait until the recorder reports ready or a prepare error
		logger.trace("startMediaRecorder block");
		// Waits until MediaRecorderListener opens the gate from onRecorderReady or onPrepareError.
		mediaRecorderStartupGate.block();
		logger.trace("startMediaRecorder Gate.opened");
		
	}
	
	public void switchMediaRecorder(BroadcasterController.MediaRecorderType recorderType,
			VelbedexCamera.CameraType cameraType) {
		logger.trace("switchMediaRecorder");
		
		// The flash state carries over from the old recorder to the new one; when there is no
		// previous recorder, flash starts off.
		boolean isFlashLightOn = false;
		if (mRecorder != null) {
			isFlashLightOn = mRecorder.isFlashOn();
			
			// The old recorder is stopped before destruct only while broadcasting. The new
			// recorder's onRecorderReady then queues MSG_BACKEND_CONTINUE_RECORD to resume.
			if (broadcasting) {
				mRecorder.stop();
			}

			mRecorder.destruct();
		}
		
		// The session records the chosen camera before the new recorder exists, so the next
		// switchToNextCamera starts from it.
		session.setCurrentCam(cameraType);
		
		// Only the Native type builds a recorder and sends MSG_FRONTEND_RECORDER_CREATED.
		switch (recorderType) {
		case Native:
			logger.trace("switchMediaRecorder NativeMediaRecorder!!!!!!");
			mRecorder = new NativeMediaRecorder(context, new MediaRecorderListener(), cameraType, isFlashLightOn);
			frontendHandler.sendEmptyMessage(BroadcasterControllerFrontend.MSG_FRONTEND_RECORDER_CREATED);
			break;

		default:
			break;
		}
		
		logger.trace("switchMediaRecorder MSG_FRONTEND_MEDIA_RECORDER_PARAMS");
		// The frontend uses these params to swap its camera preview, report whether switching is
		// possible and report the recorder's camera type.
		frontendHandler.sendMessage(
			frontendHandler.obtainMessage(BroadcasterControllerFrontend.MSG_FRONTEND_MEDIA_RECORDER_PARAMS,
				new MediaRecorderParams(mRecorder, mRecorder.canSwitchCamera())));
	}
	
	/**
	 * Teardown order: stop the poll and the network, then release the client and destruct the
	 * session. The field is then nulled, so later location updates are ignored and rtmpConnect can
	 * create a fresh session.
	 */
	public void rtmpDisconnect() {
		logger.trace("-rtmpDisconnect");
		
		if(mRtmpSession != null){
			mRtmpSession.stopPoll();
			mRtmpSession.stopNetwork();
								
			mRtmpSession.releaseRtmpClient();
			mRtmpSession.destruct();
			mRtmpSession = null;
		} else logger.error("-rtmpDisconnect(): mRtmpSession is null \n   "
				+ "---we should not call rtmpDisconnect when rtmp is null!!!");
	}
	
	public void releaseRecorder() {
		if(mRecorder!=null){
			logger.trace("-releaseRecorder()");
			// After destruct, the field is nulled and the frontend is told through
			// MSG_FRONTEND_RECORDER_DELETED, which becomes recorderStateChanged(false).
			mRecorder.destruct();
			mRecorder = null;
			frontendHandler.sendEmptyMessage(BroadcasterControllerFrontend.MSG_FRONTEND_RECORDER_DELETED);
		} else logger.error("-releaseRecorder(): mRecorder is null \n   "
				+ "---we should not call releaseRecorder when mRecorder is null!!!");
	}
	
	public void destroy() {
		logger.debug("[M]  ##destruct");
		
		// Releases and destructs a session that is still open when destroy runs.
		if (mRtmpSession != null){
			logger.error("-destroy(): mRtmpSession is null \n   "
					+ "---we should not call destroy() when rtmp is null!!!");
			
			mRtmpSession.releaseRtmpClient();
			mRtmpSession.destruct();
			mRtmpSession = null;
		}
		
		// Because the semaphore is static, this release lets a createNativeApp waiting in any
		// instance go ahead.
		recorderLock.release();
		
		logger.debug("[M]  ##destruct end");
	}
	
	public void dropRecord() {
		mRtmpSession.dropRecord();
	}
	
	public void saveRecord(SaveRecordParameters params) {
		mRtmpSession.saveRecord(params.username, params.title, params.description);
	}
	
	public void startPoll(StartPollParameters params) {
		mRtmpSession.startPoll(params.question, params.yes, params.no);
		// Reports the session's own isPollRunning after the call rather than assuming success. The
		// boolean is boxed into msg.obj, and the frontend unboxes it.
		frontendHandler.sendMessage(frontendHandler.obtainMessage(BroadcasterControllerFrontend.MSG_FRONTEND_POLL_STATUS, mRtmpSession.isPollRunning()));
	}
	
	public void stopPoll() {
		mRtmpSession.stopPoll();
		frontendHandler.sendMessage(frontendHandler.obtainMessage(BroadcasterControllerFrontend.MSG_FRONTEND_POLL_STATUS, mRtmpSession.isPollRunning()));
	}
	
	public void setAudioMute(boolean mute) {
		// With no recorder the request is dropped and no MUTE_STATUS message is sent.
		if (mRecorder != null) {
			mRecorder.muteAudio(mute);
			frontendHandler.sendMessage(frontendHandler.obtainMessage(BroadcasterControllerFrontend.MSG_FRONTEND_MUTE_STATUS, mute));
		}
	}
	
	public void startBroadcast() {
		logger.debug("startBroadcast");
		
		// STARTING is sent before any work. If any step below throws, STARTING_INTERRUPTED is sent
		// instead of STARTED.
		frontendHandler.sendEmptyMessage(BroadcasterControllerFrontend.MSG_FRONTEND_BROADCAST_STARTING);
		
		broadcasting = true;
		try {
			// Order: the recorder starts first, then the session's broadcast, then startRecord on
			// the session.
			mRecorder.start();
			
			mRtmpSession.startBroadcast();
			
			mRtmpSession.startRecord();

			//tmp workaround
			try {
				// Holds this thread for WAIT_WORKAROUND, 1000 ms, after recording starts and
				// before STARTED is reported.
				Thread.sleep(WAIT_WORKAROUND);
			} catch (InterruptedException e) {
				logger.warn("", e);
			}
			
			frontendHandler.sendEmptyMessage(BroadcasterControllerFrontend.MSG_FRONTEND_BROADCAST_STARTED);
		} catch (Exception e) {
			frontendHandler.sendEmptyMessage(BroadcasterControllerFrontend.MSG_FRONTEND_BROADCAST_STARTING_INTERRUPTED);
		}
	}
	
	public void stopBroadcast() {
		// STOPPING goes out first. The session broadcast stops before the recorder does, and an
		// exception from either call sends STOPPING_INTERRUPTED.
		frontendHandler.sendEmptyMessage(BroadcasterControllerFrontend.MSG_FRONTEND_BROADCAST_STOPPING);

		try {
			mRtmpSession.stopBroadcast();
			
			mRecorder.stop();

			// Cleared only after both stop calls return. If either one throws, broadcasting stays
			// true.
			broadcasting = false;
			
			frontendHandler.sendEmptyMessage(BroadcasterControllerFrontend.MSG_FRONTEND_BROADCAST_STOPPED);
		} catch (Exception e) {
			frontendHandler.sendEmptyMessage(BroadcasterControllerFrontend.MSG_FRONTEND_BROADCAST_STOPPING_INTERRUPTED);
		}
	}
	
	public void continueRecord() {
		mRecorder.continueRecord();
	}
	
	
	public void handleRestartMediaRecorder() {
		mRecorder.start();
	}
	
	public void handleStopRecorder() {
		mRecorder.stop();
	}
	
	public void setFlashMode(boolean on) {
		if (mRecorder != null) {
			mRecorder.setFlashMode(on);
			frontendHandler.sendMessage(frontendHandler.obtainMessage(BroadcasterControllerFrontend.MSG_FRONTEND_FLASH_MODE, on));
		}
	}
	
	public final HierarchicalState getActualState() {
			return getCurrentState();
	}
	
	/**
	 * Both interface methods only queue a message to the machine, so the recorder work happens
	 * when that message is handled, not in the caller.
	 */
	@Override
	public void restartMediaRecorder() {
		//TODO correct state test 
		logger.debug("***BroadcasterApp::reStartMediaRecorder()");
		sendEmptyMessage(MSG_BACKEND_RESTART_MEDIARECORDER);
	}

	@Override
	public void stopRecorder() {
		//TODO correct state test
		sendEmptyMessage(MSG_BACKEND_STOP_MEDIARECORDER);
	}

	@Override
	public void connectionStatusChanged(RTMPConnectionHandler.RTMPConnectionStatus rtmpConnectionStatus) {
		// Forwards the RTMP connection status unchanged as msg.obj; the frontend casts it back to
		// RTMPConnectionStatus.
		frontendHandler.sendMessage(
				frontendHandler.obtainMessage(BroadcasterControllerFrontend.MSG_FRONTEND_CONNECTION_STATUS,
						rtmpConnectionStatus));
	}
	
	public void transitionToState(HierarchicalState destState) {
		// Public wrapper that lets code outside this class request a transition to one of the
		// public state fields.
		transitionTo(destState);
	}
	
	/**
	 * Initializes the native side of the broadcaster controller.
	 */
	native void initNativeBroadcasterController();
	

	/**
	 * As an inner class, it reaches the outer machine's gate, broadcasting flag and frontend
	 * handler. switchMediaRecorder creates a new instance for each recorder it builds.
	 */
	final class MediaRecorderListener implements AbstractMediaRecorder.Listener {

		@Override
		public void onPrepareError() {
			logger.error("onPrepareError");

			// Opening the gate on failure as well keeps startMediaRecorder from waiting on a
			// recorder that reported a prepare error.
			mediaRecorderStartupGate.open();
			frontendHandler.sendEmptyMessage(BroadcasterControllerFrontend.MSG_FRONTEND_RECORDER_ERROR);
		}

		@Override
		public void onRecorderReady() {
			logger.info("onRecorderReady");

			mediaRecorderStartupGate.open();
			
			//Continue paused broadcasting (must be in s_RecorderStarted for correct transition) 
			if (broadcasting) {
				// CONTINUE_RECORD is queued ahead of RECORDER_READY, so it comes first in the
				// machine's queue.
				sendEmptyMessage(MSG_BACKEND_CONTINUE_RECORD);
			}
			
			sendEmptyMessage(MSG_BACKEND_RECORDER_READY);
			
			frontendHandler.sendMessage(frontendHandler.obtainMessage(BroadcasterControllerFrontend.MSG_FRONTEND_RECORDER_READY));
		}

		@Override
		public void onPreviewStateChanged(boolean isStarted) {
			// Sends three messages in order: the preview state, then the preview sizes, then flash
			// support, with the last two read from the current mRecorder.
			frontendHandler.sendMessage(
					frontendHandler.obtainMessage(BroadcasterControllerFrontend.MSG_FRONTEND_PREVIEWSTATE_CHANGED, isStarted));
			frontendHandler.sendMessage(
					frontendHandler.obtainMessage(BroadcasterControllerFrontend.MSG_FRONTEND_PREVIEWSIZES,
							mRecorder.getSupportedPreviewSizes()));
			frontendHandler.sendMessage(
					frontendHandler.obtainMessage(BroadcasterControllerFrontend.MSG_FRONTEND_IS_SUPPORTS_FLASH,
							mRecorder.supportsFlash()));
		}

		@Override
		public void canSetFlash(boolean canSetFlash) {
			// Boxes the flag explicitly, and the frontend casts it back to Boolean.
			frontendHandler.sendMessage(
					frontendHandler.obtainMessage(BroadcasterControllerFrontend.MSG_FRONTEND_CAN_SET_FLASH, Boolean.valueOf(canSetFlash)));
		}

	}
}
