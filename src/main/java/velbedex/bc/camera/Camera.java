/*
 * Declares the camera operations the recorder cameras call: preview sizes, frame rates, surfaces,
 * frame callbacks, focus and flash. They set a surface before startPreview, queue buffers with
 * addCallbackBuffer before setPreviewCallbackWithBuffer, and call stopPreview before release.
 */
package velbedex.bc.camera;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

import tv.velbedex.camera.AutoFocusCallback;
import tv.velbedex.camera.PreviewCallback;

import velbedex.bc.encode.video.VideoResolution;

/**
 * The device camera as the broadcaster uses it.
 */
public interface Camera {
	VideoResolution getPreviewSize();
	void setPreviewSize(int width, int height);
	List<VideoResolution> getPreviewSizes();

	List<Integer> getSupportedPreviewFormats();
	void setPreviewFormat(int pixelFormat);
	void setPreviewFrameRate(int fps);
	List<int[]> getSupportedPreviewFpsRange();
	/**
	 * Both ends are in thousandths of fps, like the ranges from getSupportedPreviewFpsRange, whose
	 * arrays hold min then max.
	 */
	void setPreviewFpsRange(int min, int max);

	void setPreviewDisplay(SurfaceHolder surfaceHolder) throws IOException;
	void setPreviewTexture(SurfaceTexture surfaceTexture) throws IOException;

	void setDisplayRotation(int rotation);
	void startPreview();
	void stopPreview();

	void addCallbackBuffer(byte[] callbackBuffer);
	void setPreviewCallbackWithBuffer(PreviewCallback callback);
	/**
	 * The recorder cameras pass null here to stop delivering frames.
	 */
	void setPreviewCallback(PreviewCallback callback);

	void autoFocus(AutoFocusCallback callback);

	boolean isFlashAvailable();
	boolean isFlashOn();
	void setFlash(boolean flash);

	void release();
}
