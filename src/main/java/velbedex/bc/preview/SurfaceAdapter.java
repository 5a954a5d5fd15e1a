/*
 * Wraps either a SurfaceTexture or a SurfaceHolder, never both. isTexture tells which field is
 * set, and the other field is null. Each constructor rejects a null argument through checkNotNull.
 */
package velbedex.bc.preview;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import quince.Preconditions;

public class SurfaceAdapter {
	public final SurfaceTexture texture;
	public final SurfaceHolder holder;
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
