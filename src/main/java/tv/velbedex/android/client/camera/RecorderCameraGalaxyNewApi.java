package tv.velbedex.android.client.camera;

import com.camera.ext.CameraParametersEx;

import java.util.List;

import tv.velbedex.android.client.HWDep;
import tv.velbedex.android.client.ZoomHandlerGalaxyCamera;
import tv.velbedex.bcencoder.mediarecording.CameraType;
import tv.velbedex.bcencoder.mediarecording.video.ColorSpaceConv;
import tv.velbedex.bcencoder.mediarecording.video.VideoResolution;

/**
 * Device with proprietary GalaxyCam support needs special handling:
 * 
 * <ul>
 * <li>better zoom handling</li>
 * <li>set resolution to device video size</li>
 * <li>set best frame rate for streaming</li>
 * </ul>
 * 
 *
 */
class RecorderCameraGalaxyNewApi extends RecorderCameraNewApi {
	protected boolean galaxyCameraSupport;
	protected CameraParametersEx cameraParametersEx;

	@Override
	protected boolean onCameraOpened(CameraType camType, VideoResolution targetPreviewResolution) {
		boolean opened = false;
		codecs = ColorSpaceConv.getSuitableCodecs(camera, camType);
		if (codecs != null && !codecs.isEmpty()) {
			// Takes the first codec.
			codec = codecs.get(0);
			
			galaxyCameraSupport = HWDep.hasGalaxyCameraSupport();
			cameraParametersEx = new CameraParametersEx(camera.getCamera());
			zoomHandler = new ZoomHandlerGalaxyCamera(cameraParametersEx);

			for (int format : cameraParametersEx.getSupportedPreviewFormats()) {
				// supported preview formats are only enumerated here
			}
			
			cameraParametersEx.setPreviewFormat(codec.cameraCSP);
			this.resolution = findClosestSupportedSize(new VideoResolution(targetPreviewResolution.width, targetPreviewResolution.height), supportedPreivewSizes);
			cameraParametersEx.setPreviewSize(this.resolution.width, this.resolution.height);
			framerate = BASE_FRAME_RATE / 1000;
			
			// The default range targets 25 fps in thousandths. It is kept only if the list has
			// entries, and the loop always replaces it.
			int[] fpsRangeClosest = new int[]{BASE_FRAME_RATE,BASE_FRAME_RATE};
			final List<int[]> fpsRangeList = cameraParametersEx.getSupportedPreviewFpsRange();
			if (fpsRangeList != null && fpsRangeList.size() > 0) {
				int distClosest = Integer.MAX_VALUE;
				
				for(int[] range : fpsRangeList){
					int targetFps = BASE_FRAME_RATE;
					int dist = (range[0] - targetFps)*(range[0] - targetFps) + (range[1] - targetFps)*(range[1] - targetFps);
					
					if(dist < distClosest){
						fpsRangeClosest = range;
						distClosest = dist;
					}
				}
			} else {
				// An empty or missing range list aborts openCamera with an exception instead of
				// returning false.
				throw new RuntimeException("I think this will never happen");
			}
			
			cameraParametersEx.setPreviewFpsRange(fpsRangeClosest[0], fpsRangeClosest[1]);
			// The midpoint is in thousandths of fps, like the base rate, converted to whole fps.
			framerate = (fpsRangeClosest[0] + fpsRangeClosest[1]) / 2 / 1000;

			// All preview settings must be set before this single apply.
			cameraParametersEx.apply();
			opened = this.resolution != null;
		}

		return opened;
	}
}
