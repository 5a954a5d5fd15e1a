/*
 * Callbacks that BroadcasterControllerFrontend invokes from handleMessage, on that Handler's
 * thread. Each MSG_FRONTEND_* code maps to one of these calls, except the recorder-params code,
 * which maps to three.
 */
package tv.velbedex.android.client.broadcaster;

import android.util.Pair;

import java.util.List;

import tv.velbedex.android.client.AbstractMediaRecorder;
import tv.velbedex.android.client.RTMPConnectionHandler;
import tv.velbedex.velbedex.helper.VelbedexCamera;

public interface BroadcasterControllerBackendHandler {
	
	void onBroadcasterInitialized();
	
	void onBroadcastStarting();
	
	void onBroadcastStartingInterrupted();
	
	void onBroadcastStarted();

	void onBroadcastStopping();
	
	void onBroadcastStoppingInterrupted();
	
	void onBroadcastStopped();
	
	void connectionStatusChanged(RTMPConnectionHandler.RTMPConnectionStatus rtmpConnectionStatus);
	
	
	
	/**
	 * Receives MediaRecorderParams.canSwitchCamera each time the backend builds a recorder.
	 */
	void onMultipleCameraDetected(boolean canSwitchCamera);
	
	void onMuteStatusChanged(boolean muted);
	
	void pollStatus(boolean pollRunning);
	
	void onRecorderError();
	
	void onRecorderReady();
	
	/**
	 * Called with true when a recorder is created and with false after releaseRecorder.
	 */
	void recorderStateChanged(boolean recorderAvailable);

	void onPreviewStateChanged(boolean isPreviewActive);
	
	void onFlashModeChanged(boolean isFlashModeOn);
	
	/**
	 * Receives the newly built recorder each time switchMediaRecorder runs.
	 */
	void replaceCameraPreview(AbstractMediaRecorder mediaRecorder);
	
	void selectedCamera(VelbedexCamera.CameraType currentCam);
	
	void isSupportsFlash(boolean supportsFlash);
	
	void canSetFlash(boolean canSetFlash);
	
	/**
	 * Receives the list the recorder reported, after the preview state change.
	 */
	void supportsPreviewSizes(List<Pair<Integer, Integer>> sizes);
	
}
