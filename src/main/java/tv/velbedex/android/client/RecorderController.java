/*
 * Sets up the camera preview and connects the camera to a native media recorder that does the
 * encoding. The calls run in this order: createDisplayView inflates a GL or native preview view
 * and hands it this controller. setupCamera builds the camera through a factory, sizes the encoded
 * frames and preview buffers, and fixes the display aspect ratio. startPreview also picks the zoom
 * handler, and start, stop and finally destruct follow. Resolution and buffer choices branch on
 * the camera's encoder type: HwNewApi, OpenGL or Software.
 */
package tv.velbedex.android.client;

import android.content.Context;
import android.graphics.ImageFormat;
import android.view.LayoutInflater;

import tv.velbedex.player.android.internal.ui.AspectFrameLayout;
import com.android.grafika.GLPreview;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.Utils;
import tv.velbedex.android.client.camera.RecorderCamera;
import tv.velbedex.android.client.camera.RecorderCameraBase;
import tv.velbedex.android.client.camera.RecorderCameraFactory;
import tv.velbedex.android.client.camera.RecorderCameraNewApi;
import tv.velbedex.android.client.camera.SurfaceAdapter;
import tv.velbedex.bcencoder.mediarecording.CameraType;
import tv.velbedex.bcencoder.mediarecording.video.VideoResolution;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.helper.camera.PreviewParameters;

public class RecorderController implements IRecorderController {
	private final static Logger logger = LoggerFactory.getLogger(RecorderController.class);
	/**
	 * Compared by exact double equality in calculateCorrectAspectRatio; sizes such as 640x480 or
	 * 320x240 divide to exactly this value.
	 */
	private static final double ASPECTRATIO_4_3 = 4 / 3d;

	private static final VideoResolution HD = new VideoResolution(1280, 720);
	private static final VideoResolution HQ = new VideoResolution(640, 360);

	/**
	 * Bit rates passed to GLPreview.setConfig: 2097152 for HD and 1048576 otherwise.
	 */
	private static final int TwoMbit = 2 * 1024 * 1024;
	private static final int OneMbit = 1024 * 1024;

	/**
	 * supportsHls is true only for these two encoder types.
	 */
	private final EnumSet<IRecorderController.EncoderType> hlsCompatible = EnumSet.of(EncoderType.HwNewApi, EncoderType.OpenGL);

	private final Context context;
	private final IRecorderController.Listener listener;
	private final int displayRotation;
	private final boolean isHD;
	private final boolean startupFlashMode;
	private final NativeMediaRecorder nativeMediaRecorder;
	private final CameraType cameraType;

	private VideoResolution encodedResolution;
	private RecorderCamera recorderCamera;

	private AspectFrameLayout displayHolderLayout;
	private ICameraPreview preview;
	private ZoomHandler zoomHandler;

	public RecorderController(Context context, IRecorderController.Listener listener, CameraType cameraType, int displayRotation, boolean isHD, boolean startupFlashMode) {
		this.cameraType = cameraType;
		this.context = context;
		this.listener = listener;
		this.displayRotation = displayRotation;
		this.isHD = isHD;
		this.startupFlashMode = startupFlashMode;
		nativeMediaRecorder = new NativeMediaRecorder();
	}

	@Override public final void createDisplayView(AspectFrameLayout root) {
		final int layoutId = HWDep.useGlPreview() ? R.layout.camerapreview_gl : R.layout.camerapreview_native;
		displayHolderLayout = (AspectFrameLayout)LayoutInflater.from(context).inflate(layoutId, root, true);
		preview = (ICameraPreview) displayHolderLayout.findViewById(R.id.camerapreview);
		preview.setRecorderController(this);
	}

	@Override public CameraType getCameraType() { return cameraType; }

	@Override public List<VideoResolution> getSupportedPreviewSizes() { return recorderCamera.getSupportedPreviewSizes(); }
	@Override public boolean supportsHd() { return recorderCamera.isHdSupported(); }
	@Override public boolean supportsHls() { return hlsCompatible.contains(recorderCamera.getEncoderType()); }
	/**
	 * Switching needs at least two available cameras.
	 */
	@Override public boolean canSwitchCamera() { return HWDep.getAvailableCameras().size() > 1; }
	@Override public boolean supportsFlash() { return recorderCamera.supportsFlash(); }

	/**
	 * The native recorder starts before the camera begins recording; stop reverses the order and
	 * halts the camera first.
	 */
	@Override public void start() {
		nativeMediaRecorder.start(recorderCamera.getEncoderType());
		recorderCamera.startRecording();
	}

	@Override public void stop() {
		recorderCamera.stopRecording();
		nativeMediaRecorder.stop(recorderCamera.getEncoderType());
	}

	@Override public void muteAudio(boolean mute) { nativeMediaRecorder.muteAudio(mute); }

	@Override public void setFlashMode(boolean enabled) { recorderCamera.setFlash(enabled); }

	@Override public boolean isFlashOn() { return recorderCamera.isFlashOn(); }

	@Override public boolean startZoomIn() {
		return zoomHandler.startZoomIn();
	}
	@Override public boolean startZoomOut() {
		return zoomHandler.startZoomOut();
	}
	@Override public boolean stopZoom() {
		return zoomHandler.stopZoom();
	}

	/**
	 * Turns the flash off and releases the camera only if setupCamera created one. It then
	 * releases the preview, clears the view references and destroys the native recorder.
	 */
	@Override public final void destruct() {
		if (recorderCamera != null) {
			setFlashMode(false);
			recorderCamera.stopPreview();
			listener.onPreviewStateChanged(false);

			releaseCamera();
		}
		preview.release();
		destroyPreview();
		nativeMediaRecorder.destruct();
	}

	public void setupCamera(final SurfaceAdapter surface) {
		// Only a GL preview also serves as the start/stop controller handed to the camera; with
		// the native preview the factory gets null.
		final RecordingStartStopController recordingStartStopController = preview instanceof GLPreview ? (GLPreview) preview : null;
		recorderCamera = createCamera(surface, recordingStartStopController);
		recorderCamera.setDisplayRotation(displayRotation);
		final VideoResolution previewResolution = recorderCamera.getResolution();
		final EncoderType encoderType = recorderCamera.getEncoderType();
		final NativeMediaRecorder.NativePreviewCallback previewCallback = nativeMediaRecorder.getPreviewCallback(encoderType);
		// Reads encodedResolution, which initCamera set inside createCamera above, so these steps
		// must keep their order.
		final double correctAspectRatio = calculateCorrectAspectRatio(previewResolution);
		onPreviewResolution(previewResolution, encoderType);
		displayHolderLayout.setAspectRatio(correctAspectRatio);
		recorderCamera.setPreviewCallback(preview, previewCallback);
		// Applies the flash setting passed to the constructor once the camera exists.
		setFlashMode(startupFlashMode);
	}

	public VideoResolution getEncodedResolution() { return encodedResolution; }

	public void startPreview() {
		// When the camera offers no zoom handler, a handler whose methods all return false takes
		// its place, so the zoom methods have a handler once this has run.
		zoomHandler = recorderCamera.getZoomHandler().or(new ZoomHandler.NoOpZoomHandler());
		recorderCamera.startPreview();
		listener.onPreviewStateChanged(true);
		listener.onRecorderReady();
	}

	private RecorderCameraBase createCamera(final SurfaceAdapter surface, RecordingStartStopController recordingStartStopController) {
		final RecorderCameraFactory factory = new RecorderCameraFactory(getCameraType(), isHD, recordingStartStopController);
		final RecorderCameraBase rc = factory.create();
		// initCamera runs only for a non-null camera, but setupCamera still stores a null result.
		if (rc != null) initCamera(rc, surface);
		return rc;
	}

	/**
	 * Expected preview width per encoder type, used only to decide on the HD failure toast.
	 * Software with isHD set falls through into default and throws, as does any type not listed.
	 */
	private VideoResolution getTargetPreviewResolution(EncoderType encoderType) {
		switch(encoderType) {
		case HwNewApi:
			return isHD ? HD : new VideoResolution(640, 480);
		case OpenGL:
			return HD;
		case Software:
			if (!isHD) return new VideoResolution(320, 240);
		default:
			throw new IllegalStateException(String.format("Incompatible encoder type and quality: %s, %s", encoderType.name(), isHD ? "HD" : ""));
		}
	}

	private void onInitialized(RecorderCameraBase recorderCamera) {
		if (HWDep.useGlPreview()) {
			final GLPreview GLPreview = (com.android.grafika.GLPreview)preview;
			GLPreview.setVideoCodecConfigProvider(nativeMediaRecorder);
			// The GL preview drives encoding itself, so it gets the encoded size and bit rate and
			// takes the codec config from the native recorder instead of using preview callback
			// buffers.
			GLPreview.setConfig(calculateEncodedResolution(recorderCamera), isHD ? TwoMbit : OneMbit);
		} else {
			final int cameraColorSpace;
			if (recorderCamera.getEncoderType() == EncoderType.HwNewApi) {
				final RecorderCameraNewApi cameraNewApi = (RecorderCameraNewApi)recorderCamera;
				nativeMediaRecorder.setCodec(cameraNewApi.getCodec());
				cameraColorSpace = ((RecorderCameraNewApi)recorderCamera).getCodec().cameraCSP;
			} else {
				cameraColorSpace = ImageFormat.NV21;
			}

			final VideoResolution vr = recorderCamera.getResolution();
			final int resolution = vr.height * vr.width;
			// Callback buffers hold one raw frame: a 640x480 NV21 frame at 12 bits per pixel needs
			// 307200 × 12 / 8 = 460800 bytes.
			final int bpp = ImageFormat.getBitsPerPixel(cameraColorSpace);
			final int size = resolution * bpp / 8;
			
			recorderCamera.setPreviewBufferSize(size);
			nativeMediaRecorder.setCallbackBufferReceiver(recorderCamera);
		}
	}

	private void initCamera(RecorderCameraBase recorderCamera, final SurfaceAdapter surface) {
		final VideoResolution encoderResolution = recorderCamera.getResolution();
		// Stored in the field, which calculateCorrectAspectRatio later reads during setupCamera.
		encodedResolution = calculateEncodedResolution(recorderCamera);
		logSizes(encoderResolution, encodedResolution);
		nativeMediaRecorder.setPreviewFrameParams(encoderResolution, encodedResolution, recorderCamera.getFramerate(), recorderCamera.getEncoderType());
		setPreviewSurface(recorderCamera, surface);
		preview.setRecorderCamera(recorderCamera);
		onInitialized(recorderCamera);
	}

	private VideoResolution calculateEncodedResolution(RecorderCamera rc) {
		final EncoderType encoderType = rc.getEncoderType();
		final VideoResolution previewResolution = rc.getResolution();
		final VideoResolution encodedResolution;

		switch(encoderType) {
		case HwNewApi:
			// The multiply and divide run before the mask, so the preview width times 9/16 is
			// rounded down to a multiple of 16 and used as the encoded height: 1280 gives 720, and
			// 640 gives 360, then 352.
			final int encodedWidthCandidate = 0xfffff0 & previewResolution.width * 9 / 16; // alignment is important
			Integer.valueOf(previewResolution.width);
			Integer.valueOf(encodedWidthCandidate);
			encodedResolution = new VideoResolution(previewResolution.width, encodedWidthCandidate);
			break;
		case OpenGL:
			// OpenGL ignores the preview size and always encodes at 1280x720 or 640x360.
			encodedResolution = isHD ? HD : HQ;
			break;
		case Software:
			encodedResolution = PreviewParameters.getEncodedSize(previewResolution);
			break;
		default:
			throw new IllegalStateException();
		}
		return encodedResolution;
	}

	private double calculateCorrectAspectRatio(final VideoResolution cameraMeasuredResolution) {
		final EncoderType encoderType = recorderCamera.getEncoderType();
		final double aspectRatioToSet;
		switch(encoderType) {

		case HwNewApi:
		case OpenGL:
			// A camera at exactly 4:3 takes the ratio of the encoded frame, so a 640x480 preview
			// encoded at 640x352 gives about 1.82; any other preview keeps its own ratio.
			aspectRatioToSet = (double) cameraMeasuredResolution.width / cameraMeasuredResolution.height == ASPECTRATIO_4_3
					? (double) encodedResolution.width / encodedResolution.height
					: (double) cameraMeasuredResolution.width / cameraMeasuredResolution.height;
			break;

		case Software:
			aspectRatioToSet = (double) cameraMeasuredResolution.width / cameraMeasuredResolution.height;
			break;

		default:
			throw new IllegalStateException("EncoderType should be one of Software, HW, OpenGL");
		}
		return aspectRatioToSet;
	}

	private void onPreviewResolution(final VideoResolution measuredSize,
			EncoderType encoderType) {
		final VideoResolution targetResolution = getTargetPreviewResolution(encoderType);
		// Only HD requests are checked: OpenGL targets width 1280, so a measured 960x720 preview
		// shows the HD failure toast and setup goes on at that size.
		if (isHD && measuredSize.width != targetResolution.width) {
			Utils.displayToast(context, R.string.setting_hd_failed);
		}
	}

	/**
	 * An IOException is logged and reported to the listener as a prepare error.
	 */
	private void setPreviewSurface(RecorderCameraBase rc, final SurfaceAdapter surface) {
		// The exception is not rethrown, so initCamera carries on after the listener has been
		// told.
		try {
			rc.setPreviewSurface(surface);
		} catch(IOException e) {
			logger.error("Could not set the preview surface", e);
			listener.onPrepareError();
		}
	}

	private void destroyPreview()
	{
		// Clears the preview's back-reference to this controller before the view is dropped.
		if (preview != null) preview.setRecorderController(null);
		preview = null;
		displayHolderLayout.reset();
		displayHolderLayout.removeAllViews();
		displayHolderLayout = null;
	}

	private void releaseCamera() {
		recorderCamera.stopRecording();
		recorderCamera.releaseCameraFB();
	}

	private void logSizes(VideoResolution previewSize, VideoResolution encoderSize) {
		Integer.valueOf(previewSize.width);
		Integer.valueOf(previewSize.height);
		Integer.valueOf(encoderSize.width);
		Integer.valueOf(encoderSize.height);
	}

	/**
	 * GLPreview implements this and goes to the camera factory, so the camera can start and stop
	 * recording through the preview.
	 */
	public static interface RecordingStartStopController {
		abstract void startRecording();
		abstract void stopRecording();
	}
}
