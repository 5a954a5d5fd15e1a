/*
 * Holds the camera shared by all recorder variants and does the steps they have in common.
 * openCamera opens the device, caches flash availability and preview sizes, then lets the subclass
 * configure it in onCameraOpened; if that hook fails, the camera is released and the field nulled,
 * so most methods then do nothing. startRecording queues buffers sized by setPreviewBufferSize and
 * posts each timestamped frame to the callback given through setPreviewCallback, so both must be
 * set first. releaseCameraFB waits on a gate that motorolaAtrixFix closes for 500 ms.
 */
package tv.velbedex.android.client.camera;

import android.os.ConditionVariable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;
import quince.concurrent.Uninterruptibles;

import tv.velbedex.android.client.ICameraPreview;
import tv.velbedex.android.client.NativeMediaRecorder;
import tv.velbedex.android.client.RecorderController;
import tv.velbedex.android.client.ZoomHandler;
import tv.velbedex.bcencoder.mediarecording.CameraCallbackBufferAdder;
import tv.velbedex.bcencoder.mediarecording.CameraType;
import tv.velbedex.bcencoder.mediarecording.TimeStampedFrame;
import tv.velbedex.bcencoder.mediarecording.video.VideoResolution;
import tv.velbedex.camera.AutoFocusCallback;
import tv.velbedex.camera.Camera;
import tv.velbedex.camera.CameraImpl;
import tv.velbedex.camera.PreviewCallback;
import tv.velbedex.velbedex.helper.camera.PreviewParameters;

/**
 * Base class that does common operations, like open a camera
 * based on a factory pattern
 * 
 */
public abstract class RecorderCameraBase implements RecorderController.RecordingStartStopController, RecorderCamera, CameraCallbackBufferAdder {
	protected static final Logger logger = LoggerFactory.getLogger(RecorderCameraBase.class);
	
	// Autofocus callback
	private final AutoFocusCallback autofocusCallback = new AFCallback();
	/**
	 * Static, so all instances share it: autoFocusFB ignores requests while one is pending, and
	 * AFCallback clears it whether focusing succeeded or not.
	 */
	static volatile boolean autoFocusing = false;
	
	// trying to fix the Atrix locks
	private final ConditionVariable releaseGate = new ConditionVariable(true);

	protected Camera camera;
	protected int framerate;
	protected VideoResolution previewSize;
	protected List<VideoResolution> supportedPreivewSizes = new ArrayList<VideoResolution>();
	/**
	 * In thousandths of fps, the same unit as camera fps ranges, so 25000 / 1000 gives 25 fps.
	 */
	protected static final int BASE_FRAME_RATE = 25000;
	private boolean flashLightAvailable;
	/**
	 * Each buffer queued by startRecording gets this length, so set it before recording starts; if
	 * it is still 0, the buffers are empty arrays.
	 */
	private volatile int previewBufferSize;
	protected ZoomHandler zoomHandler;
	private NativeMediaRecorder.NativePreviewCallback previewCallback;
	private static final int NUMBER_OF_CALLBACK_BUFFERS = 5;

	protected abstract boolean onCameraOpened(CameraType camType, VideoResolution targetPreviewResolution);

	/**
	 * Try to open a camera
	 * 
	 * @return true if a camera is present and opened by this instance.
	 */
	public boolean openCamera(CameraType camType, VideoResolution targetPreviewResolution) {
		logger.info("CameraType: {}", camType.name());
		this.camera = CameraImpl.open(camType);
		// When no camera opened, flash reports false and the size list is empty.
		flashLightAvailable = camera != null && camera.isFlashAvailable();
		supportedPreivewSizes = camera != null ? camera.getPreviewSizes() : new ArrayList<VideoResolution>();
		if (camera != null && !onCameraOpened(camType, targetPreviewResolution)) {
			// The field is cleared before release so the return below reports failure and later
			// calls see no camera.
			final Camera c = camera;
			camera = null;
			c.release();
		}
		return camera != null;
	}
	
	public void setDisplayRotation(int displayRotation) {
		camera.setDisplayRotation(displayRotation);
	}
	
	public void motorolaAtrixFix() {
		// releaseCameraFB blocks from here until the thread below reopens the gate after 500 ms.
		releaseGate.close();
		// open the release gate again after 500 ms
		new Thread("Motorola Atrix fix ANDROID-2594") {@Override public void run() {
			Uninterruptibles.sleepUninterruptibly(500L, TimeUnit.MILLISECONDS);
			releaseGate.open();
		}}.start();
	}

	
	public void releaseCameraFB() {
		// Returns at once unless motorolaAtrixFix closed the gate within the last 500 ms.
		releaseGate.block();
		if (camera != null) {
			// Clearing the field first makes a second release call do nothing.
			final Camera c = camera; 
			camera = null; 
			c.release();	
		}
		
	}
	
	public void setPreviewSurface(final SurfaceAdapter callback) throws IOException {
		// Exactly one of texture and holder is set, chosen by the SurfaceAdapter constructor used.
		if (callback.isTexture) {
			camera.setPreviewTexture(callback.texture);
		} else {
			camera.setPreviewDisplay(callback.holder);	
		}
	}
	
	/**
	 * get the preview size that will be used from this camera.
	 * 
	 * @return the preview size chosen from the given sizes
	 */
	public VideoResolution getPreviewParameters(List<VideoResolution> sizes) {
		return PreviewParameters.getPreviewSize(sizes);
	}
	
	/**
	 * @return value of current framerate
	 */
	public int getFramerate() {
		return framerate;
	}

	@Override
	public void startPreview() {
		if (camera != null) {
			camera.startPreview();
		}
	}
	
	@Override
	public void stopPreview() {
		if (camera != null) {
			camera.stopPreview();
		}
	}
	
	public void autoFocusFB() {
		if (!autoFocusing) {
			logger.info("Autofocusing started.");
			if (camera != null) {
				// The flag is only set when a request is actually sent, so with no camera a later
				// call can still try again.
				autoFocusing = true;
				camera.autoFocus(autofocusCallback);
			}
		}
	}

	static final class AFCallback implements AutoFocusCallback {
		@Override
		public final void onAutoFocus(boolean success) {
			autoFocusFinished();
		}
	}

	static void autoFocusFinished() {
		autoFocusing = false;
		logger.info("Autofocusing finished.");
	}
	
	@Override
	public boolean supportsFlash() {
		return flashLightAvailable;
	}
	
	@Override
	public void setFlash(final boolean on) {
		if (camera != null && supportsFlash()) {
			camera.setFlash(on);
		}
	}
	
	@Override
	public boolean isFlashOn() {
		return camera != null && camera.isFlashOn();
	}
	
	/*
	 * Check if the device supports HD resolutions
	 * 
	 * @return true if the device supports HD resolutions, false otherwise
	 */
	@Override
	public synchronized boolean isHdSupported() {
		VideoResolution hdResolution = new VideoResolution(1280, 720);
		// The device counts as HD-capable when the nearest supported size has width 1280. For
		// example, sizes 640x480 (score 467,200) and 1280x960 (score 57,600) give 1280x960, so
		// this returns true.
		VideoResolution closestSupportedSize = findClosestSupportedSize(hdResolution, supportedPreivewSizes);
		return closestSupportedSize.width == hdResolution.width;
	}
	

	/**
	 * Picks the size with the smallest squared distance in width and height, keeping the first of
	 * any ties; returns null for an empty list. For target 1280x720, 1280x960 scores 57,600 and
	 * beats 1920x1080 at 539,200.
	 */
	protected VideoResolution findClosestSupportedSize(VideoResolution that, List<VideoResolution> videoResolutions) {
		int distClosest = Integer.MAX_VALUE;
		VideoResolution closest = null;

		for (VideoResolution vr : videoResolutions) {
			final int w = that.width - vr.width;
			final int h = that.height - vr.height;
			final int distance = (w * w + h * h);
			if (distance < distClosest) {
				distClosest = distance;
				closest = vr;
			}
		}

		return closest;
	}
	
	@Override
	public void addCallbackBuffer(byte[] callbackBuffer) {
		// Null buffers are ignored, and so are buffers returned after the camera has been
		// released.
		if (camera != null && callbackBuffer != null) {
			camera.addCallbackBuffer(callbackBuffer);	
		}
	}
		
	@Override
	public List<VideoResolution> getSupportedPreviewSizes() {
		return supportedPreivewSizes;
	}
	
	/* (non-Javadoc)
	 * @see tv.velbedex.android.client.camera.RecorderCamera#getZoomHandler()
	 */
	@Override
	public Optional<ZoomHandler> getZoomHandler() {
		return Optional.fromNullable(zoomHandler);
	}

	public void setPreviewBufferSize(int previewBufferSize) {
		this.previewBufferSize = previewBufferSize;
	}
	
	private void addCallbacks() {
		for (int i = 0; i < NUMBER_OF_CALLBACK_BUFFERS; i++) {
			// NUMBER_OF_CALLBACK_BUFFERS buffers are queued at once so the camera can keep filling
			// frames while earlier ones are still being handled.
			camera.addCallbackBuffer(new byte[previewBufferSize]);
		}
	}

	@Override
	public void startRecording() {
		if (camera != null) {
			addCallbacks();
			camera.setPreviewCallbackWithBuffer(new PreviewCallback() {
				@Override
				public void onPreviewFrame(final byte[] data) {
					// Each frame is stamped with wall-clock time when the callback runs.
					final long time = System.currentTimeMillis();
					previewCallback.postFrame(new TimeStampedFrame(TimeStampedFrame.FrameType.Video, data, time, TimeUnit.MILLISECONDS));
				}
			});
		}
	}

	@Override
	public void stopRecording() {
		if (camera != null) {
			// Removes the frame handler set in startRecording, so frames are no longer posted.
			camera.setPreviewCallback(null);
		}
	}
	
	@Override
	public void setPreviewCallback(ICameraPreview preview, final NativeMediaRecorder.NativePreviewCallback previewCallback) {
		// Only stored here; the frame handler in startRecording reads it for every frame.
		this.previewCallback = previewCallback;
	}
}
