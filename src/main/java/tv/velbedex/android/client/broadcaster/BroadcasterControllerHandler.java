/*
 * Callback set for the broadcast lifecycle, recorder readiness and flash changes, in which the
 * preview arrives as a SurfaceView plus a preferred MediaRecorderResolution rather than as a
 * recorder object.
 */
package tv.velbedex.android.client.broadcaster;

import android.view.SurfaceView;

import tv.velbedex.android.client.MediaRecorderResolution;

public interface BroadcasterControllerHandler {
	
	void onBroadcasterInitialized();
	
	void onBroadcastStarting();
	
	void onBroadcastStartingInterrupted();
	
	void onBroadcastStarted();

	void onBroadcastStopping();
	
	void onBroadcastStoppingInterrupted();
	
	void onBroadcastStopped();
	
	void onRecorderError();
	
	void onRecorderReady();
	
	void onFlashModeChanged(boolean isFlashModeOn);
	
	/**
	 * Supplies a surface and its preferred resolution, unlike the backend handler's recorder-based
	 * variant.
	 */
	void replaceCameraPreview(SurfaceView surface, MediaRecorderResolution preferredResolution);
	
}
