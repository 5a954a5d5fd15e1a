/*
 * Sets up the hardware encoder path. The constructor picks the first suitable MediaCodec
 * description. It then sets, in order, the preview size closest to the target, the codec's camera
 * pixel format and the fps range closest to 25 fps, and reads back the size the camera took. From
 * that size it derives the encoded 16:9 size and the byte size of one preview buffer, which
 * RecorderCameraBase.startRecording allocates. onSurfaceCreated hands the codec and the camera to
 * the recorder, and setPreviewCallback stores the frame sink that startRecording's callback posts
 * to.
 */
package velbedex.bc.camera;

import android.graphics.ImageFormat;

import java.util.LinkedList;

import velbedex.bc.encode.video.ColorSpaceConv;
import velbedex.bc.encode.video.MediaCodecDesc;
import velbedex.bc.encode.video.VideoResolution;
import velbedex.bc.preview.CameraPreview;
import velbedex.bc.preview.ICameraPreview;
import velbedex.bc.recorder.NativePreviewCallback;
import velbedex.bc.recorder.Recorder;

/**
 * Hardware encoder path: preview frames go to a MediaCodec encoder. The preview format comes from
 * the first encoder that suits this camera.
 */
class RecorderCameraNewApi extends RecorderCameraBase {

	/**
	 * 25 fps, in thousandths of fps.
	 */
	private static final int BASE_FRAME_RATE = 25000;

	private final VideoResolution targetResolution;
	private final VideoResolution previewResolution;
	private final VideoResolution encodedResolution;
	private final int frameRate;
	private final MediaCodecDesc codec;

	RecorderCameraNewApi(Camera camera, CameraType cameraType, CameraPreview preview, VideoResolution targetResolution) throws CameraCreationError {
		super(camera, cameraType, preview);
		this.targetResolution = targetResolution;

		// With no suitable encoder, CameraCreationError is thrown, and RecorderCameraFactory then
		// releases the camera.
		LinkedList<MediaCodecDesc> codecs = ColorSpaceConv.getSuitableCodecs(camera, cameraType);
		if (codecs == null || codecs.isEmpty()) {
			throw new CameraCreationError("No encoder suits camera " + cameraType);
		}
		codec = codecs.getFirst();

		VideoResolution closest = findClosestSupportedSize(targetResolution, supportedPreviewSizes);
		camera.setPreviewSize(closest.width, closest.height);
		camera.setPreviewFormat(codec.cameraCSP);
		// Example: the ranges [15000, 30000] and [24000, 30000] against 25000 give squared
		// distances of 125,000,000 and 26,000,000, so the second is set and frameRate is 54000 / 2
		// / 1000 = 27.
		frameRate = setClosestFpsRange(camera, BASE_FRAME_RATE);
		previewResolution = camera.getPreviewSize();

		// 16:9 cut of the preview width, the height rounded down to a multiple of 16 for the
		// encoder: 1280 gives 720, 640 gives 352.
		encodedResolution = new VideoResolution(previewResolution.width, 0xfffff0 & previewResolution.width * 9 / 16);

		// Bytes per frame come from the codec format's bits per pixel: a 12-bit format at 1280x720
		// gives 1280 * 720 * 12 / 8 = 1,382,400 bytes.
		previewBufferSize = previewResolution.width * previewResolution.height * ImageFormat.getBitsPerPixel(codec.cameraCSP) / 8;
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

	@Override
	protected void onSurfaceCreated(Recorder recorder) {
		recorder.setCodec(codec);
		recorder.setCallbackBufferReceiver(camera);
	}

	@Override
	public void setPreviewCallback(ICameraPreview cameraPreview, NativePreviewCallback previewCallback) {
		// The preview view is not used here, and this must run before startRecording, whose frame
		// callback posts to the stored callback.
		this.previewCallback = previewCallback;
	}

	@Override
	public boolean supportsHls() {
		return true;
	}

	@Override
	public boolean isPreviewResolutionCorrect() {
		// Only widths are compared, so a 1280x960 preview for a 1280x720 target counts as correct.
		return previewResolution.width == targetResolution.width;
	}

	@Override
	public double getAspectRatio() {
		return aspectRatioOf(previewResolution, encodedResolution);
	}
}
