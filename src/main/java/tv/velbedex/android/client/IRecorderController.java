/*
 * Declares the recorder operations the UI uses. These are capability checks for HD, HLS, flash and
 * camera switching, preview sizes, mute, flash, start, stop, destruction, and zoom through
 * ZoomHandler. The nested Listener reports preview state, readiness and prepare errors.
 */
package tv.velbedex.android.client;

import tv.velbedex.player.android.internal.ui.AspectFrameLayout;

import java.util.List;

import tv.velbedex.bcencoder.mediarecording.CameraType;
import tv.velbedex.bcencoder.mediarecording.video.VideoResolution;

public interface IRecorderController extends ZoomHandler {

	public enum EncoderType{
		Software,
        HwNewApi,
        OpenGL;
	}
	
	boolean supportsHd();
	
	boolean supportsHls();
	
	public interface Listener {

		void onPreviewStateChanged(boolean started);

		void onRecorderReady();

		void onPrepareError();
	}

	void createDisplayView(AspectFrameLayout aspectFrameLayout);
	
	boolean canSwitchCamera();

	List<VideoResolution> getSupportedPreviewSizes();

	void muteAudio(boolean mute);

	boolean supportsFlash();
	
	void setFlashMode(boolean set);

	void stop();

	void start();

	void destruct();

	boolean isFlashOn();

	CameraType getCameraType();
}
