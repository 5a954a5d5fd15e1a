/*
 * Wraps one opened android.hardware.Camera behind the Camera interface. The static open finds the
 * camera by facing through getCameraId and returns null instead of throwing. Most parameter
 * methods follow one pattern: fetch the Parameters, change one value, then write them back with
 * setParameters, because changing the fetched object alone does not reach the camera. Every public
 * method first calls errorIfReleased, so after release any further call, a second release
 * included, throws IllegalStateException. Preview and autofocus callbacks are wrapped so callers
 * see only the frame bytes or the success flag.
 */
package velbedex.bc.camera;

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

import tv.velbedex.camera.AutoFocusCallback;
import tv.velbedex.camera.PreviewCallback;

import velbedex.bc.encode.video.VideoResolution;

/**
 * {@link Camera} on top of {@code android.hardware.Camera}.
 */
class CameraImpl implements Camera {

	private static final Logger logger = LoggerFactory.getLogger(CameraImpl.class);

	/**
	 * Returned by getCameraId when no camera faces the requested way.
	 */
	private static final int ABSENT = -1;

	private final android.hardware.Camera camera;
	private final int cameraId;
	/**
	 * Set only by release, and read by errorIfReleased before every camera call.
	 */
	private boolean isReleased;

	/**
	 * @return the opened camera of the given type, or null if there is none or it can't be opened.
	 */
	static Camera open(CameraType cameraType) {
		// Camera.open throws a RuntimeException when the camera is busy or can't connect; it is
		// logged here and becomes the same null as a missing camera, which callers must check.
		try {
			int cameraId = getCameraId(cameraType);
			if (cameraId != ABSENT) {
				android.hardware.Camera camera = android.hardware.Camera.open(cameraId);
				if (camera != null) {
					return new CameraImpl(camera, cameraId);
				}
			}
		} catch (RuntimeException e) {
			logger.error("Can't open camera.", e);
		}
		return null;
	}

	/**
	 * The first camera facing the requested way.
	 */
	private static int getCameraId(CameraType cameraType) {
		// Any type other than FRONT_FACING, DEFAULT included, looks for a back-facing camera.
		int type = cameraType == CameraType.FRONT_FACING
				? android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT
				: android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;

		// One CameraInfo is reused and filled for each index, and the first index with the
		// requested facing wins, so with two back cameras the lower id is used.
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		for (int i = 0, length = android.hardware.Camera.getNumberOfCameras(); i < length; ++i) {
			android.hardware.Camera.getCameraInfo(i, info);
			if (info.facing == type) {
				return i;
			}
		}
		return ABSENT;
	}

	private CameraImpl(android.hardware.Camera camera, int cameraId) {
		this.camera = Preconditions.checkNotNull(camera);
		this.cameraId = cameraId;
	}

	@Override
	public void setDisplayRotation(int rotationConstant) {
		errorIfReleased();
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, info);

		// ROTATION_0 and any unknown value count as 0 degrees.
		int rotation = getRotationDegrees(rotationConstant);

		int degrees;
		// Example: a front camera mounted at 270 with the display at 90 gives (270 + 90) % 360 =
		// 0, then (360 - 0) % 360 = 0; a back camera mounted at 90 with the display at 0 gives (90
		// - 0 + 360) % 360 = 90.
		if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
			degrees = (info.orientation + rotation) % 360;
			degrees = (360 - degrees) % 360; // compensate the mirror
		} else {
			// Adding 360 before the modulo keeps the result in 0 to 359 when the rotation exceeds
			// the mounting angle, e.g. 90 - 270 + 360 = 180.
			degrees = (info.orientation - rotation + 360) % 360;
		}
		camera.setDisplayOrientation(degrees);
	}

	private static int getRotationDegrees(int rotationConstant) {
		switch (rotationConstant) {
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			default:
				return 0;
		}
	}

	@Override
	public List<VideoResolution> getPreviewSizes() {
		errorIfReleased();
		List<VideoResolution> sizes = new ArrayList<VideoResolution>();
		// Each Android Size is copied into a VideoResolution in the order the camera reports them;
		// RecorderCameraBase keeps this list and searches it for the closest size.
		for (android.hardware.Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
			sizes.add(new VideoResolution(size.width, size.height));
		}
		return sizes;
	}

	@Override
	public void setPreviewSize(int width, int height) {
		errorIfReleased();
		Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(width, height);
		camera.setParameters(parameters);
	}

	@Override
	public VideoResolution getPreviewSize() {
		errorIfReleased();
		// Reads back what the camera holds, which may differ from the size asked for in
		// setPreviewSize.
		android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
		return new VideoResolution(size.width, size.height);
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
	@SuppressWarnings("deprecation")
	public void setPreviewFrameRate(int fps) {
		errorIfReleased();
		Parameters parameters = camera.getParameters();
		parameters.setPreviewFrameRate(fps);
		camera.setParameters(parameters);
	}

	@Override
	public List<int[]> getSupportedPreviewFpsRange() {
		errorIfReleased();
		return camera.getParameters().getSupportedPreviewFpsRange();
	}

	@Override
	public void setPreviewFpsRange(int min, int max) {
		errorIfReleased();
		Parameters parameters = camera.getParameters();
		parameters.setPreviewFpsRange(min, max);
		camera.setParameters(parameters);
	}

	@Override
	public void setPreviewDisplay(SurfaceHolder surfaceHolder) throws IOException {
		errorIfReleased();
		camera.setPreviewDisplay(surfaceHolder);
	}

	@Override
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
		camera.addCallbackBuffer(Preconditions.checkNotNull(callbackBuffer));
	}

	@Override
	public void setPreviewCallbackWithBuffer(PreviewCallback callback) {
		errorIfReleased();
		// A null callback stays null through wrap and so clears the buffered callback.
		camera.setPreviewCallbackWithBuffer(wrap(callback));
	}

	@Override
	public void setPreviewCallback(PreviewCallback callback) {
		errorIfReleased();
		camera.setPreviewCallback(wrap(callback));
	}

	/**
	 * A null callback stays null, which clears the Android callback.
	 */
	private static android.hardware.Camera.PreviewCallback wrap(final PreviewCallback callback) {
		if (callback == null) {
			return null;
		}
		// The Android camera argument is dropped, so the caller gets only the frame bytes; with a
		// buffered callback these are one of the arrays given to addCallbackBuffer.
		return new android.hardware.Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
				callback.onPreviewFrame(data);
			}
		};
	}

	@Override
	public void autoFocus(final AutoFocusCallback callback) {
		errorIfReleased();
		// The wrapper is passed even for a null callback, so focusing still runs and only the
		// result is dropped; RecorderCameraBase relies on this callback to clear its autoFocusing
		// flag.
		camera.autoFocus(new android.hardware.Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, android.hardware.Camera camera) {
				if (callback != null) {
					callback.onAutoFocus(success);
				}
			}
		});
	}

	/**
	 * Flash counts as available only when torch mode is supported, because setFlash switches to
	 * torch.
	 */
	@Override
	public boolean isFlashAvailable() {
		errorIfReleased();
		List<String> flashModes = camera.getParameters().getSupportedFlashModes();
		// getSupportedFlashModes gives null on a camera without flash, hence the null check before
		// contains.
		return flashModes != null && flashModes.contains(Parameters.FLASH_MODE_TORCH);
	}

	@Override
	public boolean isFlashOn() {
		errorIfReleased();
		String flashMode = camera.getParameters().getFlashMode();
		// Any mode other than off, such as auto or torch, counts as on; a null mode, as Android
		// reports for a camera without flash, counts as off.
		return flashMode != null && !flashMode.equals(Parameters.FLASH_MODE_OFF);
	}

	@Override
	public void setFlash(boolean flash) {
		errorIfReleased();
		Parameters parameters = camera.getParameters();
		parameters.setFlashMode(flash ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
	}

	@Override
	public void release() {
		errorIfReleased();
		// From here on, errorIfReleased rejects every call on this object.
		camera.release();
		isReleased = true;
	}

	/**
	 * Guards every public method, so a released object fails fast with IllegalStateException
	 * instead of calling into a freed Android camera.
	 */
	private void errorIfReleased() {
		if (isReleased) {
			throw new IllegalStateException("Camera is already released.");
		}
	}
}
