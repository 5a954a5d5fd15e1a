package velbedex.bc.camera;

import velbedex.bc.encode.video.VideoResolution;
import velbedex.bc.preview.CameraPreview;

/**
 * Opens the camera of one type and sets it up for the encoder path asked for.
 */
public class RecorderCameraFactory {

	private static final VideoResolution HD = new VideoResolution(1280, 720);
	private static final VideoResolution VGA = new VideoResolution(640, 480);

	private final CameraType cameraType;
	private final CameraPreview preview;
	private final int displayRotation;
	private final boolean hd;

	/**
	 * @param displayRotation a Surface.ROTATION_* constant
	 * @param hd whether HD video is asked for; the software path has no HD
	 */
	public RecorderCameraFactory(CameraType cameraType, CameraPreview preview, int displayRotation, boolean hd) {
		this.cameraType = cameraType;
		this.preview = preview;
		this.displayRotation = displayRotation;
		this.hd = hd;
	}

	/**
	 * OpenGL wins over hardware encoding; without either the software path is used. A camera
	 * opened for a path that can't be set up is released before the error is thrown.
	 */
	public RecorderCamera create(boolean openGl, boolean hardwareEncode) throws CameraCreationError {
		Camera camera = CameraImpl.open(cameraType);
		if (camera != null) {
			camera.setDisplayRotation(displayRotation);
		}
		try {
			if (openGl) {
				return new GLRecorderCamera(camera, cameraType, preview, HD, hd);
			} else if (hardwareEncode) {
				return new RecorderCameraNewApi(camera, cameraType, preview, hd ? HD : VGA);
			} else {
				return new RecorderCameraNormal(camera, cameraType, preview);
			}
		} catch (CameraCreationError e) {
			if (camera != null) {
				camera.release();
			}
			throw e;
		}
	}
}
