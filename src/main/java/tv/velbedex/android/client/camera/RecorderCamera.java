/*
 * Lists what the recording client needs from a camera: release, preview and recording control,
 * resolution and size queries, flash and zoom. RecorderCameraBase supplies most of it, and its
 * subclasses supply the encoder type and resolution.
 */
package tv.velbedex.android.client.camera;

import java.util.List;

import quince.Optional;

import tv.velbedex.android.client.ICameraPreview;
import tv.velbedex.android.client.IRecorderController;
import tv.velbedex.android.client.NativeMediaRecorder;
import tv.velbedex.android.client.ZoomHandler;
import tv.velbedex.bcencoder.mediarecording.video.VideoResolution;

public interface RecorderCamera {

	/**
	 * In RecorderCameraBase this delays the next releaseCameraFB by 500 ms.
	 */
	void motorolaAtrixFix();
	void releaseCameraFB();
	IRecorderController.EncoderType getEncoderType();
	void setDisplayRotation(int displayRotation);
	void setPreviewCallback(final ICameraPreview preview, final NativeMediaRecorder.NativePreviewCallback previewCallback);
	void startPreview();
	void stopPreview();
	void startRecording();
	void stopRecording();
	VideoResolution getResolution();
	List<VideoResolution> getSupportedPreviewSizes();
	boolean supportsFlash();
	void setFlash(boolean on);
	boolean isFlashOn();
	boolean isHdSupported();
	/**
	 * Absent unless a subclass has set a zoom handler.
	 */
	Optional<ZoomHandler> getZoomHandler();
}
