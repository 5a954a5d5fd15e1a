/*
 * Carries backend results to a BroadcasterControllerBackendHandler on this Handler's thread. The
 * backend posts MSG_FRONTEND_* codes, and handleMessage turns each one into one or more callbacks.
 * Values travel in msg.obj as boxed Booleans, lists, a connection status or a MediaRecorderParams,
 * and are cast back here. Each code's sender and this switch must therefore agree on the object
 * type.
 */
package tv.velbedex.android.client.broadcaster;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import java.util.List;

import tv.velbedex.android.client.MediaRecorderParams;
import tv.velbedex.android.client.RTMPConnectionHandler;

public final class BroadcasterControllerFrontend extends Handler {

	/**
	 * Codes 1000..1019, kept apart from the backend's 1..20; each one has a case in handleMessage.
	 */
	public static final int MSG_FRONTEND_BROADCASTER_INITIALIZED = 1000;

	public static final int MSG_FRONTEND_BROADCAST_STARTING = 1001;
	public static final int MSG_FRONTEND_BROADCAST_STARTING_INTERRUPTED = 1002;
	public static final int MSG_FRONTEND_BROADCAST_STARTED = 1003;
	
	public static final int MSG_FRONTEND_BROADCAST_STOPPING = 1004;
	public static final int MSG_FRONTEND_BROADCAST_STOPPING_INTERRUPTED = 1005;
	public static final int MSG_FRONTEND_BROADCAST_STOPPED = 1006;
	
	public static final int MSG_FRONTEND_RECORDER_ERROR = 1007;
	public static final int MSG_FRONTEND_RECORDER_READY = 1008;
	
	public static final int MSG_FRONTEND_POLL_STATUS = 1009;

	public static final int MSG_FRONTEND_PREVIEWSTATE_CHANGED = 1010;
	public static final int MSG_FRONTEND_RECORDER_CREATED = 1011;
	public static final int MSG_FRONTEND_RECORDER_DELETED = 1012;
	public static final int MSG_FRONTEND_MUTE_STATUS = 1013;
	public static final int MSG_FRONTEND_FLASH_MODE = 1014;
	public static final int MSG_FRONTEND_MEDIA_RECORDER_PARAMS = 1015;
	public static final int MSG_FRONTEND_IS_SUPPORTS_FLASH = 1016;
	public static final int MSG_FRONTEND_CAN_SET_FLASH = 1017;
	public static final int MSG_FRONTEND_CONNECTION_STATUS = 1018;
	//get supported preview sizes after previewstatechanged msg
	public static final int MSG_FRONTEND_PREVIEWSIZES = 1019;
	
	
	private final BroadcasterControllerBackendHandler frontend;

	/**
	 * Uses Handler's no-argument constructor, which binds to the creating thread's Looper, so
	 * every callback on frontend runs there. The constructor is package-private, so only classes
	 * in this package can create it.
	 */
	BroadcasterControllerFrontend(BroadcasterControllerBackendHandler frontend) {
		this.frontend = frontend;
	}

	@Override
	public void handleMessage(Message msg) {
		// Codes not listed fall to default and are ignored.
		switch (msg.what) {
		case MSG_FRONTEND_BROADCASTER_INITIALIZED:
			frontend.onBroadcasterInitialized();
			break;

		case MSG_FRONTEND_BROADCAST_STARTING:
			frontend.onBroadcastStarting();
			break;
		case MSG_FRONTEND_BROADCAST_STARTING_INTERRUPTED:
			frontend.onBroadcastStartingInterrupted();
			break;
		case MSG_FRONTEND_BROADCAST_STARTED:
			frontend.onBroadcastStarted();
			break;
		
		case MSG_FRONTEND_BROADCAST_STOPPING:
			frontend.onBroadcastStopping();
			break;
		case MSG_FRONTEND_BROADCAST_STOPPING_INTERRUPTED:
			frontend.onBroadcastStoppingInterrupted();
			break;
		case MSG_FRONTEND_BROADCAST_STOPPED:
			frontend.onBroadcastStopped();
			break;
		
		case MSG_FRONTEND_RECORDER_ERROR:
			frontend.onRecorderError();
			break;
		case MSG_FRONTEND_RECORDER_READY:
			frontend.onRecorderReady();
			break;
		
		case MSG_FRONTEND_POLL_STATUS:
			// The cast requires msg.obj to be a Boolean, which is what the backend sends for this
			// code.
			frontend.pollStatus((Boolean)msg.obj);
			break;
		case MSG_FRONTEND_PREVIEWSTATE_CHANGED:
			frontend.onPreviewStateChanged((Boolean)msg.obj);
			break;
		case MSG_FRONTEND_RECORDER_CREATED:
			// Creation and deletion share one callback, distinguished only by its argument.
			frontend.recorderStateChanged(true);
			break;
		case MSG_FRONTEND_RECORDER_DELETED:
			frontend.recorderStateChanged(false);
			break;
		case MSG_FRONTEND_MUTE_STATUS:
			frontend.onMuteStatusChanged((Boolean)msg.obj);
			break;
		case MSG_FRONTEND_FLASH_MODE:
			frontend.onFlashModeChanged((Boolean)msg.obj);
			break;
		case MSG_FRONTEND_MEDIA_RECORDER_PARAMS:
			// This one message fans out to three calls: the preview replacement, the camera-switch
			// availability and the recorder's camera type.
			MediaRecorderParams params = (MediaRecorderParams) msg.obj;
			frontend.replaceCameraPreview(params.recorder);
			frontend.onMultipleCameraDetected(params.canSwitchCamera);
			frontend.selectedCamera(params.recorder.getCameraType());
			break;
		case MSG_FRONTEND_IS_SUPPORTS_FLASH:
			frontend.isSupportsFlash((Boolean)msg.obj);
			break;
		case MSG_FRONTEND_CAN_SET_FLASH:
			frontend.canSetFlash((Boolean)msg.obj);
			break;
		case MSG_FRONTEND_CONNECTION_STATUS:
			frontend.connectionStatusChanged((RTMPConnectionHandler.RTMPConnectionStatus)msg.obj);
			break;
		case MSG_FRONTEND_PREVIEWSIZES:
			// Unchecked generic cast, so the element type is not verified at runtime.
			List<Pair<Integer, Integer>> sizes = (List<Pair<Integer,Integer>>)msg.obj;
			frontend.supportsPreviewSizes(sizes);
			break;
		default:
			break;
		}
	}

}
