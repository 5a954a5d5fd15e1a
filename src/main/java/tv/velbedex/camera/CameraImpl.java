/*
 * Wraps one opened android.hardware.Camera behind the Camera interface. The static open method
 * finds the first device facing the requested way, opens it and returns a wrapper, or returns null
 * on any failure. Each setter reads the current Parameters, changes one value and writes them all
 * back, so earlier settings are kept. Every interface method except setDisplayRotation first
 * checks the released flag. release works only once, and after it the checked calls throw.
 */
package tv.velbedex.camera;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.hardware.Camera.Parameters;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Preconditions;

import tv.velbedex.bcencoder.mediarecording.CameraType;
import tv.velbedex.bcencoder.mediarecording.video.VideoResolution;

/**
 * Implementation of {@link Camera} wrap to {@code android.hardware.Camera}
 *
 */
public class CameraImpl implements Camera {

	/**
	 * Means no camera faces the requested way; real camera ids start at 0.
	 */
	private static final int ABSENT = -1;
	
	/**
	 * Open a device specified by camera type.
	 * 
	 * @return Initialized {@link Camera} or {@code null} if it was not able
	 *         to open desired camera.
	 */
	public static Camera open(CameraType cameraType) {
        // Any Throwable from the lookup or from opening the device is logged and becomes a null
        // return, so callers must check for null.
        try {
			int cameraId = getCameraId(cameraType);
			if (cameraId != ABSENT) {
				android.hardware.Camera camera = android.hardware.Camera.open(cameraId);
				if (camera != null) {
					return new CameraImpl(camera, cameraId);
				}
			}
		} catch (Throwable e) {
			logger.error("Can't open camera.", e);
		}
		
		return null;
	}
	
	public static int getNumberOfCameras() {
		return android.hardware.Camera.getNumberOfCameras();
	}
	
	public static boolean hasFrontFacingCamera() {
		if (getCameraId(CameraType.FRONT_FACING) != ABSENT) {
			return true;
		} else {
			return false;
		}
	}
	
	private static int getCameraId(CameraType cameraType) {
		int cameraId = ABSENT;

		// Any type other than FRONT_FACING, null included, searches for a back-facing camera.
		int type = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
		if (cameraType == CameraType.FRONT_FACING) {
			type = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
		}

		// One CameraInfo is reused for every index, and getCameraInfo overwrites it on each pass.
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		for (int i = 0, length = android.hardware.Camera.getNumberOfCameras(); i < length; ++i) {
			android.hardware.Camera.getCameraInfo(i, info);
			// The first match wins, so with back cameras at ids 0 and 2 the result is 0.
			if (info.facing == type) {
				cameraId = i;
				break;
			}
		}
		
		return cameraId;
	}
	
	/**
	 * Private, so instances come only from open, which supplies the id found by getCameraId;
	 * setDisplayRotation needs that id to look up facing and mounting orientation.
	 */
	private CameraImpl(android.hardware.Camera camera, int cameraId) {
		this.camera = Preconditions.checkNotNull(camera);
		this.cameraId = cameraId;
	}
	
	@Override
	public android.hardware.Camera getCamera() {
		errorIfReleased();
		return camera;
	}
	
	@Override
	public void setDisplayRotation(int rotationConstant) {
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, info);

		// Surface.ROTATION_* constant converted to degrees; unknown values count as 0.
		int rotation = getRotationDegrees(rotationConstant);

		int degrees;
		if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front camera example: sensor orientation 270 and rotation 90 give (270 + 90) % 360 =
			// 0, then (360 - 0) % 360 = 0.
			degrees = (info.orientation + rotation) % 360;
			degrees = (360 - degrees) % 360; // compensate the mirror
		} else { // back-facing
			// Back camera example: orientation 90 and rotation 270 give (90 - 270 + 360) % 360 =
			// 180; adding 360 keeps the value non-negative before the modulo.
			degrees = (info.orientation - rotation + 360) % 360;
		}
		camera.setDisplayOrientation(degrees);
	}
	
	/**
	 * Any value other than the four Surface constants maps to 0 degrees.
	 */
	private int getRotationDegrees(int rotationConstant) {
		int rotationDegrees = 0;

		switch (rotationConstant) {
			case Surface.ROTATION_0:
				rotationDegrees = 0;
				break;
			case Surface.ROTATION_90:
				rotationDegrees = 90;
				break;
			case Surface.ROTATION_180:
				rotationDegrees = 180;
				break;
			case Surface.ROTATION_270:
				rotationDegrees = 270;
				break;
		}
		
		return rotationDegrees;
	}
	
	@Override
	public List<VideoResolution> getPreviewSizes() {
		errorIfReleased();
		// Copies each supported Size into a new list of VideoResolution, so callers never handle
		// Android Size objects.
		List<VideoResolution> sizes = new ArrayList<VideoResolution>();
		for (android.hardware.Camera.Size size : camera.getParameters().getSupportedPreviewSizes())
			sizes.add(new VideoResolution(size.width, size.height));
		
		return sizes;
	}

	@Override
	public void setPreviewSize(int width, int height) {
		errorIfReleased();
		// Parameters is fetched fresh and the change takes effect only when setParameters writes
		// the whole set back, so values set earlier survive.
		Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(width, height);
		camera.setParameters(parameters);
	}
	
	@Override
	public List<Integer> getSupportedPreviewFrameRates() {
		errorIfReleased();
		return camera.getParameters().getSupportedPreviewFrameRates();
	}
	
	@Override
	public List<int[]> getSupportedPreviewFpsRange() {
		errorIfReleased();
		return camera.getParameters().getSupportedPreviewFpsRange();
	}
	
	@Override
	public List<Integer> getSupportedPreviewFormats() {
		errorIfReleased();
		return camera.getParameters().getSupportedPreviewFormats();
	}
	
	@Override
	public void setPreviewFormat(int pixelFormat) {
		errorIfReleased();
		Parameters parameters = camera.getParameters();
		parameters.setPreviewFormat(pixelFormat);
		camera.setParameters(parameters);
	}
	
	@Override
	public void setPreviewFpsRange(int min, int max) {
		errorIfReleased();
		Parameters parameters = camera.getParameters();
		parameters.setPreviewFpsRange(min, max);
		camera.setParameters(parameters);
	}
	
	@Override
	public void setPreviewFrameRate(int fps) {
		errorIfReleased();
		Parameters parameters = camera.getParameters();
		parameters.setPreviewFrameRate(fps);
		camera.setParameters(parameters);
	}
	
	@Override
	public VideoResolution getPreviewSize() {
		errorIfReleased();
		android.hardware.Camera.Size cameraPreviewSize = camera.getParameters().getPreviewSize();
		
		return new VideoResolution(cameraPreviewSize.width, cameraPreviewSize.height);
	}
	
	@Override
	public void setPreviewDisplay(SurfaceHolder surfaceHolder) throws IOException {
		errorIfReleased();
		camera.setPreviewDisplay(surfaceHolder);
	}
	
	@Override
	@TargetApi(11)
	public void setPreviewTexture(SurfaceTexture surfaceTexture) throws IOException {
		errorIfReleased();
		camera.setPreviewTexture(surfaceTexture);
	}
	
	@Override
	public void startPreview() {
		errorIfReleased();
		camera.startPreview();
	}

	@Override
	public void stopPreview() {
		errorIfReleased();
		camera.stopPreview();
	}
	
	@Override
	public void addCallbackBuffer(byte[] callbackBuffer) {
		errorIfReleased();
		// Rejects a null buffer before it reaches the Android camera.
		Preconditions.checkNotNull(callbackBuffer);
		camera.addCallbackBuffer(callbackBuffer);
	}
	
	@Override
	public void setPreviewCallbackWithBuffer(PreviewCallback callback) {
		errorIfReleased();
		// A null callback is passed on as null, which clears the registered callback rather than
		// installing an adapter that does nothing.
		if (callback != null) {
			PreviewCallbackAdapter cameraCallback = new PreviewCallbackAdapter(callback);
			camera.setPreviewCallbackWithBuffer(cameraCallback);
		} else {
			camera.setPreviewCallbackWithBuffer(null);
		}
	}
	
	@Override
	public void setPreviewCallback(PreviewCallback callback) {
		errorIfReleased();
		if (callback != null) {
			PreviewCallbackAdapter cameraCallback = new PreviewCallbackAdapter(callback);
			camera.setPreviewCallback(cameraCallback);
		} else {
			camera.setPreviewCallback(null);
		}
	}
	
	@Override
	public void autoFocus(AutoFocusCallback callback) {
		errorIfReleased();
		// Unlike the preview setters, a null callback is still wrapped; the adapter then just
		// discards the result.
		AutoFocusCallbackAdapter cameraCallback = new AutoFocusCallbackAdapter(callback);
		camera.autoFocus(cameraCallback);
	}

	@Override
	public boolean isFlashAvailable() {
		errorIfReleased();
		// Flash counts as available only when torch mode is supported; a device offering only on
		// or auto reports false.
		List<String> flashModes = camera.getParameters().getSupportedFlashModes();
		// flash modes may be null
		if (flashModes != null && flashModes.contains(Parameters.FLASH_MODE_TORCH)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isFlashOn() {
		errorIfReleased();
		// Any mode other than off, such as auto or on, reports the flash as on.
		String flashMode = camera.getParameters().getFlashMode();
		// flash mode may be null
		if (flashMode != null && !flashMode.equals(Parameters.FLASH_MODE_OFF)) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void setFlash(boolean flash) {
		errorIfReleased();
		Parameters parameters = camera.getParameters();
		String flashMode;
		// Turning the flash on always picks torch mode, the same mode isFlashAvailable checks for.
		if (flash) {
			flashMode = Parameters.FLASH_MODE_TORCH;
		} else {
			flashMode = Parameters.FLASH_MODE_OFF;
		}
		parameters.setFlashMode(flashMode);
		camera.setParameters(parameters);
	}
	
	@Override
	public void release() {
		// A second release throws here.
		errorIfReleased();
		camera.release();
		// Set after release, so later checked calls fail in errorIfReleased instead of reaching
		// the freed Android camera.
		isReleased = true;
	}
	
	/**
	 * If the Camera is released, method will throw. 
	 */
	private void errorIfReleased() {
		if (isReleased) {
			throw new RuntimeException("Camera is already released.");
		}
	}
	
	private static final Logger logger = LoggerFactory.getLogger(CameraImpl.class);
	
	private final android.hardware.Camera camera;
	private final int cameraId;
	/**
	 * Only mutable state: starts false and is set once by release.
	 */
	private boolean isReleased;
}
