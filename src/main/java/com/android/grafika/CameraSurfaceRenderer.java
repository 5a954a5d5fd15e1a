package com.android.grafika;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the GLPreview: makes the texture the camera draws into, shows each camera image and
 * feeds it to the encoder while recording is on. All methods run on the GL thread.
 */
class CameraSurfaceRenderer implements GLSurfaceView.Renderer {

    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_ON = 1;
    private static final int RECORDING_RESUMED = 2;

    private final RenderController renderController;
    private final CallbackDispatcher encoder;

    private final float[] stMatrix = new float[16];

    private FullFrameRect fullScreen;
    private int textureId = -1;
    private SurfaceTexture surfaceTexture;

    private boolean recordingEnabled;
    private int recordingStatus = RECORDING_OFF;

    private int incomingWidth = -1;
    private int incomingHeight = -1;

    private CallbackDispatcher.Config encoderConfig;
    private boolean encoderConfigChanged;

    CameraSurfaceRenderer(RenderController renderController, CallbackDispatcher encoder) {
        this.renderController = renderController;
        this.encoder = encoder;
    }

    /**
     * The size of the camera images.
     */
    void setCameraPreviewSize(int width, int height) {
        incomingWidth = width;
        incomingHeight = height;
    }

    /**
     * Takes effect when recording starts; while recording only the bitrate changes.
     */
    void setEncoderConfig(CallbackDispatcher.Config config) {
        encoderConfig = config;
        encoderConfigChanged = true;
    }

    void changeRecordingState(boolean isRecording) {
        recordingEnabled = isRecording;
    }

    /**
     * Stops the encoder and frees the texture and its GL objects.
     */
    void release() {
        if (recordingStatus != RECORDING_OFF) {
            encoder.stopRecording();
            recordingStatus = RECORDING_OFF;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (fullScreen != null) {
            fullScreen.release();
            fullScreen = null;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // A running encoder survives the loss of the GL surface; it gets the new context below.
        recordingEnabled = encoder.isRecording();
        recordingStatus = recordingEnabled ? RECORDING_RESUMED : RECORDING_OFF;

        fullScreen = new FullFrameRect();
        textureId = fullScreen.createTextureObject();
        surfaceTexture = new SurfaceTexture(textureId);
        renderController.setSurfaceTexture(surfaceTexture);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        if (surfaceTexture == null) {
            return;
        }
        surfaceTexture.updateTexImage();

        if (recordingEnabled) {
            switch (recordingStatus) {
                case RECORDING_OFF:
                    if (encoderConfig != null) {
                        encoder.startRecording(new CallbackDispatcher.Config(encoderConfig.width, encoderConfig.height,
                                encoderConfig.bitrate, EGL14.eglGetCurrentContext()));
                        encoderConfigChanged = false;
                        recordingStatus = RECORDING_ON;
                    }
                    break;
                case RECORDING_RESUMED:
                    encoder.updateSharedContext(EGL14.eglGetCurrentContext());
                    recordingStatus = RECORDING_ON;
                    break;
                default:
                    break;
            }
        } else if (recordingStatus != RECORDING_OFF) {
            encoder.stopRecording();
            recordingStatus = RECORDING_OFF;
        }

        if (recordingStatus == RECORDING_ON) {
            if (encoderConfigChanged) {
                encoder.setBitrate(encoderConfig.bitrate);
                encoderConfigChanged = false;
            }
            encoder.setTextureId(textureId);
            encoder.frameAvailable(surfaceTexture);
        }

        // Nothing is drawn until the camera size is known.
        if (incomingWidth <= 0 || incomingHeight <= 0) {
            return;
        }
        surfaceTexture.getTransformMatrix(stMatrix);
        fullScreen.drawFrame(textureId, stMatrix);
    }
}
