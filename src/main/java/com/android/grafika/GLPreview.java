/*
 * Camera preview view that draws frames only on request and passes recording and encoder settings
 * to a CameraSurfaceRenderer by queuing work onto the GL thread. Each frame from the attached
 * SurfaceTexture requests a redraw and polls the config provider. When that returns a non-null
 * config that differs from the last one, the view re-queues encoder settings with the output
 * resolution and the new bitrate. Resolutions, the listener and the config provider must be set
 * before surfaces or frames arrive, because those paths read them directly.
 */
package com.android.grafika;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Objects;
import quince.Preconditions;

import velbedex.bc.encode.VideoCodecConfig;
import velbedex.bc.encode.VideoCodecConfigProvider;
import velbedex.bc.encode.video.VideoResolution;
import velbedex.bc.preview.ICameraPreview;
import velbedex.bc.preview.PreviewListener;
import velbedex.bc.preview.SurfaceAdapter;
import velbedex.bc.recorder.NativePreviewCallback;

@TargetApi(17)
public class GLPreview extends GLSurfaceView implements SurfaceTexture.OnFrameAvailableListener, ICameraPreview {

    private static final Logger logger = LoggerFactory.getLogger(GLPreview.class);

    /**
     * The renderer and setPreviewCallback share this dispatcher, so a callback set after
     * construction still reaches the renderer.
     */
    private CallbackDispatcher callbackHolder = new CallbackDispatcher();

    CameraSurfaceRenderer renderer;
    private RenderController renderController;

    private PreviewListener listener;

    private VideoCodecConfig currentConfig;
    private VideoCodecConfigProvider configProvider;

    private VideoResolution cameraResolution, outputResolution;

    public GLPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        renderController = new RenderController(this);
        setEGLContextClientVersion(2); // select GLES 2.0
        renderer = new CameraSurfaceRenderer(renderController, callbackHolder);
        setRenderer(renderer);
        // A frame draws only after requestRender, which onFrameAvailable calls for each camera
        // frame.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void setResolution(final VideoResolution cameraRes, final VideoResolution outputRes) {
        this.cameraResolution = cameraRes;
        this.outputResolution = outputRes;
    }

    @Override
    public void setListener(PreviewListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        // Renderer teardown is queued to the GL thread like every renderer call here, but the
        // controller is released at once on the calling thread, so it may finish first.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.release();
            }
        });
        renderController.release();
    }

    public void setPreviewCallback(NativePreviewCallback previewCallback) {
        callbackHolder.setCallback(previewCallback);
    }

    /**
     * The preview size always comes from the stored camera resolution, which is read when the
     * event runs. A null bitrate fails inside the queued event, not at this call, and
     * eglGetCurrentContext runs on the GL thread, so it returns that thread's context.
     */
    public void setConfig(final VideoResolution resolution, final Integer bitrate) {

        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setCameraPreviewSize(cameraResolution.width, cameraResolution.height);
                renderer.setEncoderConfig(new CallbackDispatcher.Config(resolution.width, resolution.height,
                        Preconditions.checkNotNull(bitrate).intValue(), EGL14.eglGetCurrentContext()));
            }
        });
    }

    @Override
    public void startRecording() {
        // GL events run in queue order, so this follows any setConfig queued earlier.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.changeRecordingState(true);
            }
        });
    }

    @Override
    public void stopRecording() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.changeRecordingState(false);
            }
        });
    }

    final void attachSurfaceTexture(final SurfaceTexture surfaceTexture) {
        surfaceTexture.setOnFrameAvailableListener(this);
        SurfaceAdapter surface = new SurfaceAdapter(surfaceTexture);
        // The listener must already be set, or this call fails.
        listener.onSurfaceCreated(surface);
    }

    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        requestRender();
        VideoCodecConfig newConfig = configProvider.getNewConfig();
        // Example: the current bitrate is 1000000 and the provider returns 500000, so setConfig is
        // queued and currentConfig is updated. Later frames that carry the same config then do
        // nothing.
        if (newConfig != null && !Objects.equal(currentConfig, newConfig)) {
            logger.info("GLPreview::onFrameAvailable() - CHANGE RESOLUTION!  old:{}  new:{}  resolution:{}",
                    currentConfig != null ? currentConfig.bitrate : null, newConfig.bitrate, outputResolution);
            setConfig(outputResolution, newConfig.bitrate);
            currentConfig = newConfig;
        }
    }

    public void setVideoCodecConfigProvider(VideoCodecConfigProvider configProvider) {
        this.configProvider = configProvider;
        // Seeds the last-seen config, so a frame whose config equals this first answer does not
        // re-queue settings.
        currentConfig = configProvider.getNewConfig();
    }
}
