/*
 * Configures the camera for the software encoder. It sets the NV21 preview format, the frame rate
 * that PreviewParameters reads from the camera, and the preview size that PreviewParameters picks
 * from the supported sizes.
 */
package tv.velbedex.android.client.camera;

import android.graphics.ImageFormat;

import tv.velbedex.android.client.IRecorderController;
import tv.velbedex.bcencoder.mediarecording.CameraType;
import tv.velbedex.bcencoder.mediarecording.video.VideoResolution;
import tv.velbedex.velbedex.helper.camera.PreviewParameters;

class RecorderCameraNormal extends RecorderCameraBase {
	
	private VideoResolution resolution;
	
	@Override
	protected boolean onCameraOpened(CameraType camType, VideoResolution targetPreviewResolution) {
		final PreviewParameters preview = new PreviewParameters(camera);
		camera.setPreviewFormat(ImageFormat.NV21);
		framerate = preview.getFrameRate();
		camera.setPreviewFrameRate(framerate);

		resolution = getPreviewParameters(supportedPreivewSizes);
		camera.setPreviewSize(resolution.width, resolution.height);
		// Reads the size back from the camera, so getResolution returns the camera's own value
		// rather than the requested one.
		resolution = camera.getPreviewSize();
		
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
