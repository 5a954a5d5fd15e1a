package velbedex.bc.camera;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.camera.AutoFocusCallback;
import tv.velbedex.camera.PreviewCallback;

import velbedex.bc.encode.TimeStampedFrame;
import velbedex.bc.encode.video.VideoResolution;
import velbedex.bc.preview.CameraPreview;
import velbedex.bc.preview.ICameraPreview;
import velbedex.bc.preview.SurfaceAdapter;
import velbedex.bc.recorder.NativePreviewCallback;
import velbedex.bc.recorder.Recorder;

/**
 * What every encoder path does with the camera: binding it to the preview surface and the
 * recorder, preview frame buffers, flash and autofocus. Subclasses choose the sizes and formats.
 */
abstract class RecorderCameraBase implements RecorderCamera {

	protected static final Logger logger = LoggerFactory.getLogger(RecorderCameraBase.class);

	/**
	 * Buffers queued on each startRecording call, each previewBufferSize bytes long.
	 */
	private static final int NUMBER_OF_CALLBACK_BUFFERS = 5;

	private static final VideoResolution HD = new VideoResolution(1280, 720);

	/**
	 * One autofocus runs at a time across all instances; only the autofocus callback clears it.
	 */
	private static volatile boolean autoFocusing = false;

	protected final Camera camera;
	protected final CameraType cameraType;
	protected final CameraPreview preview;
	protected final List<VideoResolution> supportedPreviewSizes;
	private final boolean flashAvailable;

	/**
	 * The size of one preview frame in bytes. Set by the subclasses that take preview frames.
	 */
	protected int previewBufferSize;
	protected NativePreviewCallback previewCallback;

	/**
	 * @param camera the opened camera, or null if it could not be opened
	 */
	RecorderCameraBase(Camera camera, CameraType cameraType, CameraPreview preview) throws CameraCreationError {
		if (camera == null) {
			throw new CameraCreationError("Can't open camera: " + cameraType);
		}
		this.camera = camera;
		this.cameraType = cameraType;
		this.preview = preview;
		this.supportedPreviewSizes = camera.getPreviewSizes();
		this.flashAvailable = camera.isFlashAvailable();
	}

	/**
	 * Hands the camera (and whatever this encoder path needs) to the recorder.
	 */
	protected abstract void onSurfaceCreated(Recorder recorder);

	/**
	 * Sets where the frames of this encoder path go.
	 */
	public abstract void setPreviewCallback(ICameraPreview cameraPreview, NativePreviewCallback previewCallback);

	/**
	 * The aspect ratio the preview frame keeps.
	 */
	public abstract double getAspectRatio();

	@Override
	public void onSurfaceCreated(Recorder recorder, SurfaceAdapter surface) {
		try {
			if (surface.isTexture) {
				camera.setPreviewTexture(surface.texture);
			} else {
				camera.setPreviewDisplay(surface.holder);
			}
		} catch (IOException e) {
			logger.error("Can't set the preview surface.", e);
			throw new IllegalStateException("Can't set the preview surface.", e);
		}
		onSurfaceCreated(recorder);
		setPreviewCallback(preview.getPreview(), recorder.getPreviewCallback());
		preview.setAspectRatio(getAspectRatio());
		camera.startPreview();
	}

	@Override
	public List<VideoResolution> getSupportedPreviewSizes() {
		return supportedPreviewSizes;
	}

	/**
	 * Only the widths are compared, so a closest size of 1280x960 also counts as HD.
	 */
	@Override
	public boolean isHdSupported() {
		VideoResolution closest = findClosestSupportedSize(HD, supportedPreviewSizes);
		return closest != null && closest.width == HD.width;
	}

	@Override
	public boolean supportsFlash() {
		return flashAvailable;
	}

	@Override
	public void setFlash(boolean on) {
		if (supportsFlash()) {
			camera.setFlash(on);
		}
	}

	@Override
	public boolean isFlashOn() {
		return camera.isFlashOn();
	}

	/**
	 * Requests made while a focus is running are dropped, not queued.
	 */
	@Override
	public void autoFocus() {
		if (!autoFocusing) {
			autoFocusing = true;
			camera.autoFocus(new AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success) {
					autoFocusing = false;
				}
			});
		}
	}

	/**
	 * Queues the preview buffers and stamps each frame with the wall clock as it arrives.
	 * setPreviewCallback must have run first.
	 */
	@Override
	public void startRecording() {
		for (int i = 0; i < NUMBER_OF_CALLBACK_BUFFERS; i++) {
			camera.addCallbackBuffer(new byte[previewBufferSize]);
		}
		camera.setPreviewCallbackWithBuffer(new PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data) {
				final long time = System.currentTimeMillis();
				previewCallback.postFrame(new TimeStampedFrame(TimeStampedFrame.FrameType.Video, data, time, TimeUnit.MILLISECONDS));
			}
		});
	}

	@Override
	public void stopRecording() {
		camera.setPreviewCallback(null);
	}

	@Override
	public void release() {
		camera.stopPreview();
		camera.release();
	}

	/**
	 * Picks the smallest squared distance and keeps the first on ties. Returns null for an empty
	 * list.
	 */
	protected static VideoResolution findClosestSupportedSize(VideoResolution that, List<VideoResolution> videoResolutions) {
		int distClosest = Integer.MAX_VALUE;
		VideoResolution closest = null;
		for (VideoResolution vr : videoResolutions) {
			final int w = that.width - vr.width;
			final int h = that.height - vr.height;
			final int distance = w * w + h * h;
			if (distance < distClosest) {
				distClosest = distance;
				closest = vr;
			}
		}
		return closest;
	}

	/**
	 * Sets the supported fps range closest to the target (in thousandths of fps, both ends
	 * compared) and returns its midpoint in frames per second.
	 */
	protected static int setClosestFpsRange(Camera camera, int targetFps1000) {
		int[] closest = new int[]{targetFps1000, targetFps1000};
		long closestDist = Long.MAX_VALUE;
		for (int[] range : camera.getSupportedPreviewFpsRange()) {
			final long min = range[0] - targetFps1000;
			final long max = range[1] - targetFps1000;
			final long dist = min * min + max * max;
			if (dist < closestDist) {
				closest = range;
				closestDist = dist;
			}
		}
		camera.setPreviewFpsRange(closest[0], closest[1]);
		return (closest[0] + closest[1]) / 2 / 1000;
	}

	/**
	 * A 4:3 camera size is shown in the aspect of the encoded size, which is cut from it; any
	 * other size in its own.
	 */
	protected static double aspectRatioOf(VideoResolution previewResolution, VideoResolution encodedResolution) {
		return previewResolution.width * 3 == previewResolution.height * 4
				? (double) encodedResolution.width / encodedResolution.height
				: (double) previewResolution.width / previewResolution.height;
	}
}
