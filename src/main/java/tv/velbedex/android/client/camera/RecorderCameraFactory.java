package tv.velbedex.android.client.camera;

import quince.Preconditions;

import tv.velbedex.android.client.HWDep;
import tv.velbedex.android.client.IRecorderController;
import tv.velbedex.android.client.RecorderController;
import tv.velbedex.bcencoder.mediarecording.CameraType;
import tv.velbedex.bcencoder.mediarecording.video.VideoResolution;

/**
 * Picks an encoder path from the hardware checks and opens the matching camera subclass.
 */
public class RecorderCameraFactory {
	private final CameraType type;
	private final boolean isHd;
	private final RecorderController.RecordingStartStopController controller;
	
	/**
	 * Minimal constructor for the Factory.
	 * Specifies the type of camera to open and the quality of the video
	 * you want to produce. Since the encoder class(es) could lose support
	 * for different resolutions, the final resolution of the recording
	 * might differ from which you selected here.
	 * @param type of the camera to open, back-facing or front-facing
	 * @param isHd set true for HD video, otherwise set it to false 
	 * @param controller starts and stops recording for the OpenGL camera
	 */
	public RecorderCameraFactory(CameraType type, boolean isHd, RecorderController.RecordingStartStopController controller) {
		this.type = Preconditions.checkNotNull(type);
		this.isHd = isHd;
		// The controller is not checked here; only the OpenGL path needs it.
		this.controller = controller;
	}
	
	/**
	 * Order is OpenGL, then HwNewApi (Galaxy variant when supported), then Software with Galaxy
	 * support, then plain Software. Returns null if every attempt fails.
	 */
	public RecorderCameraBase create() {
		RecorderCameraBase rc = null;
		if (HWDep.isOpenGlEncoderSupported()) {
			IRecorderController.EncoderType encoderType = IRecorderController.EncoderType.OpenGL;
			rc = createAndInitCamera(encoderType, false);
		} else {
			boolean newApiSupported = HWDep.isHwNewApiSupported();
			boolean galaxyCameraSupport = HWDep.hasGalaxyCameraSupport();
			if (newApiSupported) {
				IRecorderController.EncoderType encoderType = IRecorderController.EncoderType.HwNewApi;
				rc = createAndInitCamera(encoderType, galaxyCameraSupport);
			}

			if (rc == null && galaxyCameraSupport) {
				// fall back to software encoding with Galaxy Camera support
				IRecorderController.EncoderType encoderType = IRecorderController.EncoderType.Software;
				rc = createAndInitCamera(encoderType, true);
			}
			
			// With isHd set, reaching this Software attempt throws IllegalStateException from
			// getTargetPreviewResolution.
			if (rc == null) {
				IRecorderController.EncoderType encoderType = IRecorderController.EncoderType.Software;
				rc = createAndInitCamera(encoderType, false);
			}
		}
		return rc;
	}

	private RecorderCameraBase createAndInitCamera(IRecorderController.EncoderType type, boolean galaxyCameraSupport) {
		RecorderCameraBase camera = createCamera(type, galaxyCameraSupport);
		boolean opened = initCamera(camera);
		// A camera that failed to open is released before it is dropped.
		if (!opened) {
			camera.releaseCameraFB();
			camera = null;
		}
		
		return camera;
		
	}
	
	private RecorderCameraBase createCamera(final IRecorderController.EncoderType type, final boolean isGalaxyCamera) {
		RecorderCameraBase rc;
		switch (type) {
			case Software:
				rc = isGalaxyCamera ? new RecorderCameraGalaxyCam() : new RecorderCameraNormal();
				break;
			case HwNewApi:
				rc = isGalaxyCamera ? new RecorderCameraGalaxyNewApi() : new RecorderCameraNewApi();
				break;
			case OpenGL:
				rc = new GLRecorderCamera(controller);
				break;
			default:
				throw new IllegalStateException();
		}
		
		return rc;
	}
	
	/**
	 * @return true if camera was opened successfully
	 */
	private boolean initCamera(RecorderCameraBase camera) {
		VideoResolution targetPreviewResolution = getTargetPreviewResolution(camera.getEncoderType());
		return camera.openCamera(type, targetPreviewResolution);
	}

	/**
	 * The targets are only starting points, because each subclass picks the closest size the
	 * device supports.
	 */
	protected VideoResolution getTargetPreviewResolution(final IRecorderController.EncoderType encoderType) {
		VideoResolution rc;
		switch (encoderType) {
			case OpenGL:
				rc = new VideoResolution(1280, 720);
				break;
			case Software:
				if (isHd) {
					// Software Encoder does not support HD
					throw new IllegalStateException("Incompatible encoder type and quality: " + encoderType.name() + ", " + (isHd ? "HD" : ""));
				} else {
					rc = new VideoResolution(320, 240);
				}
			break;
			case HwNewApi:
				rc = isHd ? new VideoResolution(1280, 720) : new VideoResolution(640, 480);
				break;
			default:
				throw new IllegalStateException("Incompatible encoder type and quality: " + encoderType.name() + ", " + (isHd ? "HD" : ""));
		}
		
		return rc;
	}
}
