package velbedex.bc.camera;

import java.util.List;

import velbedex.bc.encode.video.VideoResolution;
import velbedex.bc.preview.SurfaceAdapter;
import velbedex.bc.recorder.Recorder;

/**
 * An opened camera set up for one encoder path, as the broadcaster drives it. release ends it.
 */
public interface RecorderCamera {

	/**
	 * The size of the frames the camera delivers.
	 */
	VideoResolution getPreviewResolution();

	/**
	 * The size the frames are encoded in.
	 */
	VideoResolution getEncodedResolution();

	int getFrameRate();

	List<VideoResolution> getSupportedPreviewSizes();

	/**
	 * Binds the camera to the preview surface and to the recorder, and starts the preview.
	 */
	void onSurfaceCreated(Recorder recorder, SurfaceAdapter surface);

	/**
	 * Whether the camera took the preview size this encoder path asked for.
	 */
	boolean isPreviewResolutionCorrect();

	boolean isHdSupported();

	boolean supportsFlash();

	boolean supportsHls();

	void autoFocus();

	void setFlash(boolean on);

	boolean isFlashOn();

	void startRecording();

	void stopRecording();

	void release();
}
