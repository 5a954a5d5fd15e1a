/*
 * Builds the three renderers for a stream read by ExtractorSampleSource, all synchronously inside
 * buildRenderers. One sample source feeds the video, audio and text renderers, and the finished
 * array goes to the callback together with the bandwidth meter. There is no asynchronous step, so
 * cancel has nothing to stop.
 */
package tv.velbedex.player.android.internal.mediaplayer.exo;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.g;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.a_2;

/**
 * A {@link RendererBuilder} for streams that can be read using an {@link ExtractorSampleSource}.
 */
class ExtractorRendererBuilder implements RendererBuilder {

	/**
	 * Each segment is 64 * 1024 = 65,536 bytes; 256 of them give the sample source a
	 * 16,777,216-byte (16 MiB) buffer.
	 */
	private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
	private static final int BUFFER_SEGMENT_COUNT = 256;

	private final Context context;
	private final String userAgent;
	private final Uri uri;

	public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
		this.context = context;
		this.userAgent = userAgent;
		this.uri = uri;
	}

	@Override
	public void buildRenderers(RendererBuilderListener callback, a_2 bandwidthMeterListener,
			MediaCodecVideoTrackRenderer.EventListener videoTrackRendererEventListener,
			MediaCodecAudioTrackRenderer.EventListener audioTrackRendererEventListener,
			TextRenderer textRenderer,
			Handler mainHandler) {
		android.support.v7.a.h allocator = new android.support.v7.a.h(BUFFER_SEGMENT_SIZE);

		// Build the video and audio renderers.
		DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(mainHandler, bandwidthMeterListener);
		android.support.v7.preference.h dataSource = new android.support.v7.preference.h(context, bandwidthMeter, userAgent);
		ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, allocator, BUFFER_SEGMENT_COUNT
				* BUFFER_SEGMENT_SIZE);
		// The arguments follow ExoPlayer's constructor: scaling mode 1, 5000 ms allowed joining
		// time, and a notification after 50 dropped frames.
		MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context, sampleSource, MediaCodecSelector.DEFAULT, 1,
				5000, mainHandler, videoTrackRendererEventListener, 50);
		// No DRM session manager is passed, and true lets clear samples play without keys.
		MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT, null, true,
				mainHandler, audioTrackRendererEventListener);
		TextTrackRenderer txtRenderer = new TextTrackRenderer(sampleSource, textRenderer, mainHandler.getLooper());

		// Invoke the callback.
		g.a_2[] renderers = new g.a_2[3];
		// The array order is video, audio, text, which HlsRendererBuilder uses as well.
		renderers[0] = videoRenderer;
		renderers[1] = audioRenderer;
		renderers[2] = txtRenderer;
		callback.onRenderers(renderers, bandwidthMeter);
	}

	@Override
	public void cancel() {
		// Do nothing.
	}

}
