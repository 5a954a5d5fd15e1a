/*
 * Configures the camera for the hardware encoder path. onCameraOpened asks ColorSpaceConv for
 * codecs suited to the camera and fails when none are found. Otherwise it uses the first codec's
 * colour format as the preview format, picks the supported preview size nearest the target, and
 * picks the fps range nearest 25 fps. If the camera reports no ranges, it uses the highest listed
 * frame rate. getCodec returns the chosen codec after a successful open.
 */
package tv.velbedex.android.client.camera;

import java.util.LinkedList;
import java.util.List;

import tv.velbedex.android.client.IRecorderController;
import tv.velbedex.bcencoder.mediarecording.CameraType;
import tv.velbedex.bcencoder.mediarecording.video.ColorSpaceConv;
import tv.velbedex.bcencoder.mediarecording.video.MediaCodecDesc;
import tv.velbedex.bcencoder.mediarecording.video.VideoResolution;

public class RecorderCameraNewApi extends RecorderCameraBase {

	protected VideoResolution resolution;
	protected MediaCodecDesc codec;
	protected LinkedList<MediaCodecDesc> codecs;

	@Override
	protected boolean onCameraOpened(CameraType camType, VideoResolution targetPreviewResolution) {
		boolean opened = false;
		codecs = ColorSpaceConv.getSuitableCodecs(camera, camType);
		if (codecs != null && !codecs.isEmpty()) {
			codec = codecs.getFirst();

			resolution = findClosestSupportedSize(new VideoResolution(targetPreviewResolution.width, targetPreviewResolution.height),
					supportedPreivewSizes);
			camera.setPreviewSize(resolution.width, resolution.height);
			camera.setPreviewFormat(codec.cameraCSP);

			framerate = BASE_FRAME_RATE / 1000;

			int[] fpsRangeClosest = new int[] { BASE_FRAME_RATE, BASE_FRAME_RATE };
			final List<int[]> fpsRangeList = camera.getSupportedPreviewFpsRange();
			if (fpsRangeList != null && fpsRangeList.size() > 0) {
				int distClosest = Integer.MAX_VALUE;

				for (int[] range : fpsRangeList) {
					int targetFps = BASE_FRAME_RATE;
					// For example, {15000, 30000} scores 125,000,000 and {24000, 30000} scores
					// 26,000,000, so the second is nearer to 25000.
					int dist = (range[0] - targetFps) * (range[0] - targetFps) + (range[1] - targetFps) * (range[1] - targetFps);

					// A strict comparison keeps the earliest of equally close ranges.
					if (dist < distClosest) {
						fpsRangeClosest = range;
						distClosest = dist;
					} 
				}

				camera.setPreviewFpsRange(fpsRangeClosest[0], fpsRangeClosest[1]);
				// The midpoint is in thousandths of fps, converted to whole fps, e.g. {24000, 30000} gives 27.
				framerate = (fpsRangeClosest[0] + fpsRangeClosest[1]) / 2 / 1000;
			} else {
				// list is null when supportedPreviewFpsRange is not available
				final List<Integer> frameRates = camera.getSupportedPreviewFrameRates();
				// Stays 0 when the camera lists no frame rates, and 0 is then applied and stored.
				int maxFrameRate = 0;

				// if supported framerates found
				if (frameRates != null && frameRates.size() > 0) {
					for (final Integer fps : frameRates) {
						// Keeps the largest listed rate; for the list 15, 30, 24 it ends at 30.
						if (fps >= maxFrameRate) {
							maxFrameRate = fps;
						}
					}
				}

				if (maxFrameRate <= 25) {
					logger.info("camera supported framerate is lower, than our BASE_FRAME_RATE ({} < {})", maxFrameRate, 25);
				}
				camera.setPreviewFrameRate(maxFrameRate);
				framerate = maxFrameRate;
			}

			opened = this.resolution != null;
		}
		return opened;
	}

	@Override
	public IRecorderController.EncoderType getEncoderType() {
		return IRecorderController.EncoderType.HwNewApi;
	}

	@Override
	public VideoResolution getResolution() {
		return resolution;
	}

	public MediaCodecDesc getCodec() {
		return codec;
	}
}
