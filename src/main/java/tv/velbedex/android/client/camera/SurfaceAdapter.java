/*
 * Wraps either a SurfaceTexture or a SurfaceHolder as the preview target. Each constructor sets
 * the other field to null, and isTexture tells setPreviewSurface which field to use.
 */
package tv.velbedex.android.client.camera;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import quince.Preconditions;

@SuppressWarnings("deprecation")
public class SurfaceAdapter {
	public final SurfaceHolder holder;
	public final SurfaceTexture texture;
	public final boolean isTexture;
	
	public SurfaceAdapter(SurfaceTexture texture) {
		this.texture = Preconditions.checkNotNull(texture);
		this.holder = null;
		this.isTexture = true;
	}

	public SurfaceAdapter(SurfaceHolder holder) {
		this.holder = Preconditions.checkNotNull(holder);
		this.texture = null;
		this.isTexture = false;
	}
}
