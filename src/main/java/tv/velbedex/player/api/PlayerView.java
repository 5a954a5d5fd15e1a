package tv.velbedex.player.api;

import javax.annotation.Nullable;

import tv.velbedex.player.internal.RenderSurfaceListener;

/**
 * A render canvas, on which the playback image can be displayed.
 */
public interface PlayerView<T>
{
	void resetAspectRatio();

	void setAspectRatio(double aspectRatio);

	/**
	 * The listener takes the same surface type T that this view is parameterized with.
	 */
	void setRenderSurfaceListener(@Nullable RenderSurfaceListener<T> renderSurfaceListener);
}
