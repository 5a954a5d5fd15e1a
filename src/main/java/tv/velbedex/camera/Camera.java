/*
 * Declares the camera operations the program uses. These cover preview size, format and frame-rate
 * settings, the surface or texture that shows the preview, and display rotation. They also cover
 * delivery of preview frames with or without reusable buffers, autofocus, torch flash and release.
 * Sizes come back as VideoResolution values, and callbacks use this package's own interfaces
 * rather than Android's. getCamera still hands out the underlying Android camera for callers that
 * need it.
 */
package tv.velbedex.camera;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

import tv.velbedex.bcencoder.mediarecording.video.VideoResolution;

/**
 * Helper interface to Camera.
 */
public interface Camera {
	public VideoResolution getPreviewSize();
	public void setPreviewSize(int width, int height);
	public List<VideoResolution> getPreviewSizes();
	
	public List<Integer> getSupportedPreviewFormats();
	public void setPreviewFormat(int pixelFormat);
	public void setPreviewFrameRate(int fps);
	public List<Integer> getSupportedPreviewFrameRates();
	public List<int[]> getSupportedPreviewFpsRange();
	public void setPreviewFpsRange(int min, int max);

	public void setPreviewDisplay(SurfaceHolder surfaceHolder) throws IOException;
	public void setPreviewTexture(SurfaceTexture surfaceTexture) throws IOException;
	
	public void setDisplayRotation(int rotation);
	public void startPreview();
	public void stopPreview();
	
	public void addCallbackBuffer(byte[] callbackBuffer);
	public void setPreviewCallbackWithBuffer(PreviewCallback callback);
	public void setPreviewCallback(PreviewCallback callback);

	public void autoFocus(AutoFocusCallback callback);
	
	public boolean isFlashAvailable();
	public boolean isFlashOn();
	public void setFlash(boolean flash);
	
	public android.hardware.Camera getCamera();
	public void release();
}
