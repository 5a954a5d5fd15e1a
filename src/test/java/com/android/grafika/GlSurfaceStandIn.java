package com.android.grafika;

import android.view.View;

/**
 * Test helper: Robolectric's GLSurfaceView never gets a surface, so its GL thread never creates
 * the renderer's surface. This does what that thread does when the surface appears: the renderer
 * makes the camera texture and hands it to the GLPreview, which reports the surface to the
 * broadcaster.
 */
public final class GlSurfaceStandIn {

    private GlSurfaceStandIn() {
    }

    /** preview: the GLPreview of the broadcast screen's camera preview. */
    public static void surfaceCreated(View preview) {
        ((GLPreview) preview).renderer.onSurfaceCreated(null, null);
    }
}
