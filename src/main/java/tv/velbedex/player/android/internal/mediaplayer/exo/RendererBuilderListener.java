/*
 * Callback for a RendererBuilder: it gets the built renderer array with an optional bandwidth
 * meter, or the build's exception.
 */
package tv.velbedex.player.android.internal.mediaplayer.exo;

import com.google.android.exoplayer.g;
import com.google.android.exoplayer.upstream.BandwidthMeter;

import javax.annotation.Nullable;

interface RendererBuilderListener {

	void onRenderers(g.a_2[] renderers, @Nullable BandwidthMeter bandwidthMeter);

	void onRenderersError(Exception e);

}
