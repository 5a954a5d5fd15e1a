package velbedex.bc.camera;

import com.android.grafika.GLPreview;

import velbedex.bc.encode.video.VideoResolution;
import velbedex.bc.preview.CameraPreview;
import velbedex.bc.preview.ICameraPreview;
import velbedex.bc.recorder.NativePreviewCallback;
import velbedex.bc.recorder.Recorder;

/**
 * OpenGL encoder path: the camera draws into the GLPreview's texture, which renders it and encodes
 * it. Recording starts and stops in the preview instead of with preview callback buffers.
 */
class GLRecorderCamera extends RecorderCameraBase {

	/**
	 * 30 fps, in thousandths of fps.
	 */
	private static final int BASE_FRAME_RATE = 30000;

	private static final VideoResolution HD = new VideoResolution(1280, 720);
	private static final VideoResolution HQ = new VideoResolution(640, 360);

	private static final int TWO_MBIT = 2 * 1024 * 1024;
	private static final int ONE_MBIT = 1024 * 1024;

	private final VideoResolution targetResolution;
	private final VideoResolution previewResolution;
	private final VideoResolution encodedResolution;
	private final int frameRate;
	private final boolean hd;

	GLRecorderCamera(Camera camera, CameraType cameraType, CameraPreview preview, VideoResolution targetResolution, boolean hd) throws CameraCreationError {
		super(camera, cameraType, preview);
		this.targetResolution = targetResolution;
		this.hd = hd;

		VideoResolution closest = findClosestSupportedSize(targetResolution, supportedPreviewSizes);
		camera.setPreviewSize(closest.width, closest.height);
		frameRate = setClosestFpsRange(camera, BASE_FRAME_RATE);
		previewResolution = camera.getPreviewSize();
		encodedResolution = hd ? HD : HQ;
	}

	@Override
	public VideoResolution getPreviewResolution() {
		return previewResolution;
	}

	@Override
	public VideoResolution getEncodedResolution() {
		return encodedResolution;
	}

	@Override
	public int getFrameRate() {
		return frameRate;
	}

	/**
	 * The encoder takes its bitrate from the recorder and starts at 2 Mbit/s in HD, 1 Mbit/s
	 * otherwise.
	 */
	@Override
	protected void onSurfaceCreated(Recorder recorder) {
		GLPreview glPreview = (GLPreview) preview.getPreview();
		glPreview.setVideoCodecConfigProvider(recorder);
		glPreview.setConfig(encodedResolution, hd ? TWO_MBIT : ONE_MBIT);
	}

	/**
	 * cameraPreview must be the GLPreview.
	 */
	@Override
	public void setPreviewCallback(ICameraPreview cameraPreview, NativePreviewCallback previewCallback) {
		((GLPreview) cameraPreview).setPreviewCallback(previewCallback);
	}

	@Override
	public void startRecording() {
		preview.getPreview().startRecording();
	}

	@Override
	public void stopRecording() {
		preview.getPreview().stopRecording();
	}

	@Override
	public boolean supportsHls() {
		return true;
	}

	@Override
	public boolean isPreviewResolutionCorrect() {
		return previewResolution.width == targetResolution.width;
	}

	@Override
	public double getAspectRatio() {
		return aspectRatioOf(previewResolution, encodedResolution);
	}
}
