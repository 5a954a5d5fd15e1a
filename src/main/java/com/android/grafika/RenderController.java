package com.android.grafika;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Carries the renderer's events from the GL thread to the GLPreview on the main thread. After
 * release the events are dropped.
 */
class RenderController extends Handler {

    private static final int MSG_SET_SURFACE_TEXTURE = 0;

    private volatile WeakReference<GLPreview> preview;

    RenderController(GLPreview preview) {
        super(Looper.getMainLooper());
        this.preview = new WeakReference<GLPreview>(preview);
    }

    /**
     * Called on the GL thread once the renderer has made the texture the camera draws into.
     */
    void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        sendMessage(obtainMessage(MSG_SET_SURFACE_TEXTURE, surfaceTexture));
    }

    void release() {
        preview.clear();
    }

    @Override
    public void handleMessage(Message msg) {
        GLPreview glPreview = preview.get();
        if (glPreview == null) {
            return;
        }
        switch (msg.what) {
            case MSG_SET_SURFACE_TEXTURE:
                glPreview.attachSurfaceTexture((SurfaceTexture) msg.obj);
                break;
            default:
                throw new IllegalArgumentException("Unknown message " + msg.what);
        }
    }
}
