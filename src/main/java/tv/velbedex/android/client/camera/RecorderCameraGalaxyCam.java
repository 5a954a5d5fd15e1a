package tv.velbedex.android.client.camera;

import android.graphics.ImageFormat;

import com.camera.ext.CameraParametersEx;

import java.util.List;

import tv.velbedex.android.client.IRecorderController;
import tv.velbedex.android.client.ZoomHandlerGalaxyCamera;
import tv.velbedex.bcencoder.mediarecording.CameraType;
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
class RecorderCameraGalaxyCam extends RecorderCameraBase {

	private VideoResolution resolution;
	
	protected CameraParametersEx cameraParametersEx;

	@Override
	protected boolean onCameraOpened(CameraType camType, VideoResolution targetPreviewResolution) {
		// Zoom here goes through the extended parameters instead of the base camera.
		cameraParametersEx = new CameraParametersEx(camera.getCamera());
		zoomHandler = new ZoomHandlerGalaxyCamera(cameraParametersEx);
		try
		{
			CameraParametersEx nCamParam = cameraParametersEx;
		
			previewSize = getPreviewParameters(supportedPreivewSizes);
			
			List<int[]> fpsRanges = nCamParam.getSupportedPreviewFpsRange();
			// Takes the last range in the list. An empty list throws, which the catch turns into a
			// failed open.
			int[] fpsRange = fpsRanges.get(fpsRanges.size() - 1);
			// The midpoint divided by 2000 gives whole fps: {15000, 30000} gives 22.
			framerate = (fpsRange[0] + fpsRange[1]) / 2000;

			nCamParam.setPreviewSize(previewSize.width, previewSize.height);
			// TODO: get preview formats from device instead of hardcoding them here
			nCamParam.setPreviewFormat(ImageFormat.NV21);
			nCamParam.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
			// None of the settings above take effect until apply runs.
			nCamParam.apply();
			
			resolution = previewSize;
		} catch (Exception ex) {
			// Any failure during setup reports the camera as not opened.
			resolution = null;
		}

		// return true if we still have a valid resolution
		return resolution != null;
	}

	@Override
	public IRecorderController.EncoderType getEncoderType() {
		return IRecorderController.EncoderType.Software;
	}

	@Override
	public VideoResolution getResolution() {
		return resolution;
	}
}
