/*
 * Builds the camera, recorder and preview wiring for a broadcast, and the BroadcasterImpl that
 * drives them. The constructor fixes the camera type, the preview and the current display rotation
 * into a camera factory. create() then picks an encoding path from the config. createComponents
 * makes the camera and recorder for that path and sizes the preview and recorder from the camera's
 * resolutions.
 */
package velbedex.bc;

import android.app.Activity;

import velbedex.bc.camera.CameraCreationError;
import velbedex.bc.camera.CameraType;
import velbedex.bc.camera.RecorderCamera;
import velbedex.bc.camera.RecorderCameraFactory;
import velbedex.bc.preview.CameraPreview;
import velbedex.bc.recorder.Recorder;
import velbedex.bc.recorder.RecorderFactory;

public class BroadcasterFactory {

    private final Activity context;
    private final RecorderCameraFactory cameraFactory;
    private final CameraPreview preview;
    private final RecorderFactory recorderFactory;
    private final BroadcasterConfig config;

    public BroadcasterFactory(Activity context, CameraType cameraType, CameraPreview preview, boolean openGl, BroadcasterConfig config, NetworkType networkType) {
        this.context = context;
        this.preview = preview;
        this.config = config;
        // Rotation is captured once, when the factory is built.
        int rotation = context.getWindowManager().getDefaultDisplay().getRotation();
        this.cameraFactory = new RecorderCameraFactory(cameraType, preview, rotation, openGl);
        this.recorderFactory = new RecorderFactory(networkType);
    }

    public Broadcaster create(BroadcasterListener listener) {
        return new BroadcasterImpl(context, preview, config, listener);
    }

    /**
     * With config.openGl, only the OpenGL plus hardware path is tried, and its error propagates.
     * Otherwise, when hardwareEncode is set, the hardware path is tried first and any
     * CameraCreationError from it falls through to the software path, whose own error is thrown.
     * Without hardwareEncode, only software is tried.
     */
    public BroadcasterComponents create() throws CameraCreationError {
        boolean autoFocus = config.autoFocus;
        if (config.openGl) {
            return createComponents(true, true, autoFocus);
        } else {
            if (config.hardwareEncode) {
                try {
                    return createComponents(false, true, autoFocus);
                } catch (CameraCreationError ex) {
                    // fall back to software encoding
                }
            }
            return createComponents(false, false, autoFocus);
        }
    }

    private BroadcasterComponents createComponents(boolean openGl, boolean hardwareEncode, boolean autoFocus) throws CameraCreationError {
        RecorderCamera camera = cameraFactory.create(openGl, hardwareEncode);
        Recorder recorder = recorderFactory.create(openGl, hardwareEncode);
        initPreview(preview, camera, openGl, autoFocus);
        initRecorder(recorder, camera);
        return new BroadcasterComponents(preview, camera, recorder);
    }

    private void initPreview(CameraPreview cameraPreview, RecorderCamera camera, boolean openGl, boolean autoFocus) {
        // The preview is inflated first because getPreview is read on the next line to set the
        // preview and encoded sizes.
        cameraPreview.inflate(openGl, autoFocus);
        cameraPreview.getPreview().setResolution(camera.getPreviewResolution(), camera.getEncodedResolution());
    }

    /**
     * The recorder gets the same preview and encoded resolutions as the preview, plus the camera
     * frame rate.
     */
    private void initRecorder(Recorder recorder, RecorderCamera camera) {
        recorder.setPreviewFrameParams(camera.getPreviewResolution(), camera.getEncodedResolution(), camera.getFrameRate());
    }

    class BroadcasterComponents {
        public final CameraPreview preview;
        public final RecorderCamera camera;
        public final Recorder recorder;

        BroadcasterComponents(CameraPreview preview, RecorderCamera camera, Recorder recorder) {
            this.preview = preview;
            this.camera = camera;
            this.recorder = recorder;
        }
    }
}
