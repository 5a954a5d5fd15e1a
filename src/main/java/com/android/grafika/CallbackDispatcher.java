/*
 * Runs an H.264 video encoder on its own HandlerThread and posts each encoded buffer, the codec
 * config included, to the NativePreviewCallback as a video TimeStampedFrame. The calls made on the
 * GL thread only queue messages, and handle dispatches them on the encoder thread, which alone
 * touches the codec, the EGL objects and the FullFrameRect. Starting builds the codec, its input
 * surface and an EGL window surface on that surface, with a context shared with the preview so the
 * camera texture can be read. Each frame drains finished output, draws the texture into the
 * surface with a wall-clock time and swaps it to the encoder; stopping signals end of stream,
 * drains fully and releases everything.
 */
package com.android.grafika;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import velbedex.bc.encode.TimeStampedFrame;
import velbedex.bc.recorder.NativePreviewCallback;

/**
 * Encodes the camera texture to H.264 on its own thread and hands every encoded buffer (the codec
 * config first) to the preview callback as a video frame. The encoder draws with an EGL context
 * shared with the preview's, so it reads the same texture.
 * <p>
 * startRecording, stopRecording, frameAvailable and the other calls are made on the GL thread.
 */
@TargetApi(18)
class CallbackDispatcher {

    private static final Logger logger = LoggerFactory.getLogger(CallbackDispatcher.class);

    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    /**
     * MediaFormat reads KEY_I_FRAME_INTERVAL in seconds, so at FRAME_RATE 30 a key frame is asked
     * for about every 30 frames.
     */
    private static final int I_FRAME_INTERVAL = 1;
    /**
     * EGL config attribute that asks for a config whose surfaces a video encoder can take as
     * input; createEgl sets it to 1.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Message codes that handle switches on; any other code throws there.
     */
    private static final int MSG_START_RECORDING = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_SET_TEXTURE_ID = 3;
    private static final int MSG_UPDATE_SHARED_CONTEXT = 4;
    private static final int MSG_SET_BITRATE = 5;

    /**
     * Encoder settings: the output size, the bitrate in bit/s and the context to share the
     * texture with.
     */
    static class Config {
        final int width;
        final int height;
        final int bitrate;
        final EGLContext eglContext;

        Config(int width, int height, int bitrate, EGLContext eglContext) {
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.eglContext = eglContext;
        }
    }

    /**
     * Volatile because setCallback and drainEncoder run on different threads; while it is null,
     * encoded buffers are dropped.
     */
    private volatile NativePreviewCallback callback;

    /**
     * Non-null exactly while recording: isRecording, startRecording and stopRecording all test
     * this field, and the handler is set and cleared along with it.
     */
    private HandlerThread thread;
    private Handler handler;

    // Owned by the encoder thread
    private MediaCodec codec;
    private Surface inputSurface;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * These handles start at the EGL "no" values and releaseEgl resets them, so
     * handleFrameAvailable and releaseEgl can tell whether EGL is set up.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig eglConfig;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private FullFrameRect fullScreen;
    /**
     * Set only by MSG_SET_TEXTURE_ID, so it holds the last id the GL thread queued ahead of a
     * frame message.
     */
    private int textureId;

    void setCallback(NativePreviewCallback callback) {
        this.callback = callback;
    }

    boolean isRecording() {
        return thread != null;
    }

    void startRecording(Config config) {
        // A second start while running only logs; stopRecording must come first.
        if (thread != null) {
            logger.warn("Encoder thread already running");
            return;
        }
        thread = new HandlerThread("CallbackDispatcher");
        thread.start();
        // The handler is bound to the new thread's looper, so handle and all codec and EGL work
        // run there; the start message is queued before any frame message.
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handle(msg);
            }
        };
        handler.obtainMessage(MSG_START_RECORDING, config).sendToTarget();
    }

    /**
     * The encoder drains what it holds, then the thread ends.
     */
    void stopRecording() {
        if (thread == null) {
            return;
        }
        // The stop message is queued before quitSafely, which still delivers messages already in
        // the queue, so the encoder drains and releases before the looper ends.
        handler.obtainMessage(MSG_STOP_RECORDING).sendToTarget();
        thread.quitSafely();
        // Clearing both fields turns later setters and frameAvailable into no-ops and lets
        // startRecording create a new thread at once.
        thread = null;
        handler = null;
    }

    /**
     * The preview's EGL context changed (the GL surface was recreated).
     */
    void updateSharedContext(EGLContext sharedContext) {
        if (handler != null) {
            handler.obtainMessage(MSG_UPDATE_SHARED_CONTEXT, sharedContext).sendToTarget();
        }
    }

    void setTextureId(int id) {
        if (handler != null) {
            handler.obtainMessage(MSG_SET_TEXTURE_ID, id, 0).sendToTarget();
        }
    }

    void setBitrate(int bitrate) {
        if (handler != null) {
            handler.obtainMessage(MSG_SET_BITRATE, bitrate, 0).sendToTarget();
        }
    }

    /**
     * A new camera image is in the texture. It is stamped with the wall clock, like the audio.
     */
    void frameAvailable(SurfaceTexture surfaceTexture) {
        if (handler == null) {
            return;
        }
        // A new array for each frame, because the encoder thread reads it later while the GL
        // thread may already be handling the next image.
        float[] transform = new float[16];
        surfaceTexture.getTransformMatrix(transform);
        // Milliseconds are scaled to nanoseconds for eglPresentationTimeANDROID: 1,500 ms becomes
        // 1,500,000,000 ns.
        long timestampNs = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
        // The transform and the timestamp travel together in one array, which handle unpacks in
        // the same order.
        handler.obtainMessage(MSG_FRAME_AVAILABLE, new Object[]{transform, timestampNs}).sendToTarget();
    }

    private void handle(Message msg) {
        switch (msg.what) {
            case MSG_START_RECORDING:
                handleStartRecording((Config) msg.obj);
                break;
            case MSG_STOP_RECORDING:
                handleStopRecording();
                break;
            case MSG_FRAME_AVAILABLE:
                Object[] frame = (Object[]) msg.obj;
                handleFrameAvailable((float[]) frame[0], (Long) frame[1]);
                break;
            case MSG_SET_TEXTURE_ID:
                // The texture id travels in arg1 of the message.
                textureId = msg.arg1;
                break;
            case MSG_UPDATE_SHARED_CONTEXT:
                handleUpdateSharedContext((EGLContext) msg.obj);
                break;
            case MSG_SET_BITRATE:
                handleSetBitrate(msg.arg1);
                break;
            default:
                throw new IllegalArgumentException("Unknown message " + msg.what);
        }
    }

    private void handleStartRecording(Config config) {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, config.width, config.height);
            // The surface color format means input frames arrive through the input surface rather
            // than through input buffers.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires createInputSurface after configure and before start.
            inputSurface = codec.createInputSurface();
            codec.start();
            bufferInfo = new MediaCodec.BufferInfo();
        } catch (IOException | RuntimeException e) {
            logger.error("Can't start the video encoder.", e);
            // On failure the codec is released and left null, so later frame, bitrate and
            // shared-context messages return early and stop only releases what exists.
            if (codec != null) {
                codec.release();
                codec = null;
            }
            return;
        }
        // EGL comes after the input surface because the window surface wraps it, and FullFrameRect
        // needs the context that createEgl makes current.
        createEgl(config.eglContext);
        fullScreen = new FullFrameRect();
    }

    private void handleFrameAvailable(float[] transform, long timestampNs) {
        // Returns early if start failed or EGL was already released.
        if (codec == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            return;
        }
        // Draining first, without waiting, frees output the encoder finished from earlier frames
        // before another frame is submitted.
        drainEncoder(false);
        fullScreen.drawFrame(textureId, transform);
        // The time is attached to the frame on the surface, and the swap hands that frame to the
        // encoder.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, timestampNs);
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    private void handleStopRecording() {
        if (codec != null) {
            // After the end-of-input signal, drainEncoder waits until the encoder emits its
            // end-of-stream buffer, so frames still in flight reach the callback.
            codec.signalEndOfInputStream();
            drainEncoder(true);
        }
        // EGL is released before the encoder because its window surface wraps inputSurface.
        releaseEgl();
        releaseEncoder();
    }

    private void handleUpdateSharedContext(EGLContext sharedContext) {
        if (codec == null) {
            return;
        }
        // The EGL context is rebuilt to share with the new preview context, and FullFrameRect is
        // made again because its program belonged to the released context.
        releaseEgl();
        createEgl(sharedContext);
        fullScreen = new FullFrameRect();
    }

    private void handleSetBitrate(int bitrate) {
        if (codec != null) {
            // setParameters changes the bitrate of the running codec without a restart.
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
            codec.setParameters(params);
        }
    }

    /**
     * Hands every output buffer to the callback. At the end of the stream it waits until the
     * encoder reports end of stream.
     */
    private void drainEncoder(boolean endOfStream) {
        // A 10 ms wait for each dequeue, used only at end of stream; normal draining polls without
        // waiting.
        final long timeoutUs = 10000;
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, endOfStream ? timeoutUs : 0);
            // Normal draining stops as soon as no output is ready, while at end of stream polling
            // goes on; other negative codes, such as a format change, just loop again.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
            } else if (index >= 0) {
                ByteBuffer encoded = codec.getOutputBuffer(index);
                // Empty buffers are skipped but still released. The copy starts at the buffer's
                // offset: offset 0 and size 1,200 give a 1,200-byte array.
                if (encoded != null && bufferInfo.size != 0) {
                    byte[] data = new byte[bufferInfo.size];
                    encoded.position(bufferInfo.offset);
                    encoded.get(data, 0, bufferInfo.size);
                    // The volatile field is read once, so the null check and the call use the same
                    // callback.
                    NativePreviewCallback target = callback;
                    if (target != null) {
                        target.postFrame(new TimeStampedFrame(TimeStampedFrame.FrameType.Video, data,
                                bufferInfo.presentationTimeUs, TimeUnit.MICROSECONDS));
                    }
                }
                // Each buffer goes back to the codec whether it was delivered or not, so the codec
                // can reuse it.
                codec.releaseOutputBuffer(index, false);
                // Only the end-of-stream flag ends the loop in the waiting mode.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    private void createEgl(EGLContext sharedContext) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The version array receives the major number at index 0 and the minor at index 1.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one config; a failed call or zero matches throws.
        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0) || numConfigs[0] == 0) {
            throw new RuntimeException("unable to find a recordable EGL config");
        }
        eglConfig = configs[0];
        // Client version 2 matches the ES2 bit in the attribute list and the ES 2.0 shaders of
        // FullFrameRect.
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, sharedContext, contextAttribs, 0);
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, inputSurface, surfaceAttribs, 0);
        // Makes the context current on the encoder thread, so that thread's later GL calls draw
        // into the encoder's surface.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    private void releaseEgl() {
        // The FullFrameRect program is deleted first, while its context is still current.
        if (fullScreen != null) {
            fullScreen.release();
            fullScreen = null;
        }
        // Skipped when there is no display, so a second call changes nothing; the resets below
        // make later frame messages return early.
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            }
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    private void releaseEncoder() {
        if (codec != null) {
            // The codec is stopped before it is released; inputSurface is released after it.
            codec.stop();
            codec.release();
            codec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }
}
