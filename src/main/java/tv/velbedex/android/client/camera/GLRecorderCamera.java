/*
 * Configures an opened camera for the OpenGL encoder path. The base class's openCamera calls
 * onCameraOpened, which picks the supported preview size nearest the requested one and the fps
 * range nearest 30 fps, then stores the resulting whole-fps frame rate. Frames go to the encoder
 * through the GLPreview, which receives the native preview callback. Starting and stopping
 * recording is handed to the injected controller instead of the base class's callback-buffer path.
 */
package tv.velbedex.android.client.camera;

import com.android.grafika.GLPreview;

import java.util.List;

import quince.Preconditions;

import tv.velbedex.android.client.ICameraPreview;
import tv.velbedex.android.client.IRecorderController;
import tv.velbedex.android.client.NativeMediaRecorder;
import tv.velbedex.android.client.RecorderController;
import tv.velbedex.bcencoder.mediarecording.CameraType;
import tv.velbedex.bcencoder.mediarecording.video.VideoResolution;

public class GLRecorderCamera extends RecorderCameraBase {
	/**
	 * Receives the start and stop calls; this class overrides both methods so they do not queue
	 * callback buffers.
	 */
	private final RecorderController.RecordingStartStopController recorder;
	private VideoResolution resolution;
	
	public GLRecorderCamera(RecorderController.RecordingStartStopController recorder) {
		this.recorder = Preconditions.checkNotNull(recorder);
	}
	
	@Override
	protected boolean onCameraOpened(CameraType camType, VideoResolution targetPreviewResolution) {
		resolution = findClosestSupportedSize(new VideoResolution(targetPreviewResolution.width, targetPreviewResolution.height), supportedPreivewSizes);
		camera.setPreviewSize(resolution.width, resolution.height);
		framerate = BASE_FRAME_RATE / 1000;

		// pick the supported fps range closest to 30 fps
		int[] rangeClosest = new int[]{30000, 30000};
		int rangeClosestDist = Integer.MAX_VALUE;
		
		List<int[]> supportedFpsRanges = camera.getSupportedPreviewFpsRange();
		for (int[] range : supportedFpsRanges) {
			int targetFps = 30000;
			// Squared distance of both range ends from 30000. For example, {15000, 30000} scores
			// 225,000,000 and {30000, 30000} scores 0, so the second wins.
			int rangeDist = (range[0] - targetFps) * (range[0] - targetFps) + (range[1] - targetFps) * (range[1] - targetFps);

			// A strict comparison keeps the earliest of equally close ranges.
			if (rangeDist < rangeClosestDist) {
				rangeClosest = range;
				rangeClosestDist = rangeDist;
			}
		}
		
		camera.setPreviewFpsRange(rangeClosest[0], rangeClosest[1]);
		// framerate is the midpoint converted to fps, e.g. {15000, 30000} gives
		// 22.
		framerate = (rangeClosest[0] + rangeClosest[1]) / 2000;

		// return true if we still have a valid resolution
		return resolution != null;
	}
	
	@Override
	public IRecorderController.EncoderType getEncoderType() {
		return IRecorderController.EncoderType.OpenGL;
	}

	@Override
	public VideoResolution getResolution() {
		return resolution;
	}

	@Override
	public void setPreviewCallback(ICameraPreview preview, final NativeMediaRecorder.NativePreviewCallback previewCallback) {
		((GLPreview)preview).setPreviewCallback(previewCallback);
	}
	
	@Override
	public void startRecording() {
		recorder.startRecording();
	}
	
	@Override
	public void stopRecording() {
		recorder.stopRecording();
	}

}
