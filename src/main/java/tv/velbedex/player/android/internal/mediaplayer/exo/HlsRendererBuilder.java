/*
 * Builds video, audio and text renderers for an HLS stream in two steps. buildRenderers starts an
 * AsyncRendererBuilder that loads the playlist once; only when the playlist arrives are the sample
 * sources and renderers created and passed to the RendererBuilderListener. A master playlist can
 * give audio and text their own chunk sources, otherwise all three renderers read from the main
 * source. cancel marks the pending builder so that a late playlist or error is dropped instead of
 * reported.
 */
package tv.velbedex.player.android.internal.mediaplayer.exo;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.support.v7.a.d;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.g;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.q;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * A {@link RendererBuilder} for HLS.
 */
class HlsRendererBuilder implements RendererBuilder {

	/**
	 * Buffer sizes are counts of 65,536-byte segments: main 254 gives 16,646,144 bytes, audio 54
	 * gives 3,538,944 bytes and text 2 gives 131,072 bytes.
	 */
	private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
	private static final int MAIN_BUFFER_SEGMENTS = 254;
	private static final int AUDIO_BUFFER_SEGMENTS = 54;
	private static final int TEXT_BUFFER_SEGMENTS = 2;

	private final Context context;
	private final String userAgent;
	private final String url;
	private final com.google.android.exoplayer.a.a_2 hlsEventListener;
	/**
	 * Null before the first build and after cancel; it holds only the latest builder, since each
	 * buildRenderers call replaces it.
	 */
	@Nullable
	private AsyncRendererBuilder currentAsyncBuilder;

	public HlsRendererBuilder(Context context, String userAgent, String url, com.google.android.exoplayer.a.a_2 hlsEventListener) {
		this.context = context;
		this.userAgent = userAgent;
		this.url = url;
		this.hlsEventListener = hlsEventListener;
	}

	@Override
	public void buildRenderers(RendererBuilderListener callback, com.google.android.exoplayer.upstream.a_2 bandwidthMeterListener,
			MediaCodecVideoTrackRenderer.EventListener videoTrackRendererEventListener,
			MediaCodecAudioTrackRenderer.EventListener audioTrackRendererEventListener,
			TextRenderer textRenderer,
			Handler mainHandler) {
		// The work continues in AsyncRendererBuilder; this method returns before any renderer
		// exists.
		currentAsyncBuilder = new AsyncRendererBuilder(context, userAgent, url, callback, bandwidthMeterListener, hlsEventListener,
					videoTrackRendererEventListener, audioTrackRendererEventListener, textRenderer,
				mainHandler);
		currentAsyncBuilder.init();
	}

	@Override
	public void cancel() {
		// Calling cancel with no build in progress, or twice, does nothing.
		if (currentAsyncBuilder != null) {
			currentAsyncBuilder.cancel();
			currentAsyncBuilder = null;
		}
	}

	/**
	 * Holds everything needed to build the renderers once the playlist arrives, and acts as the
	 * ManifestFetcher callback.
	 */
	static final class AsyncRendererBuilder implements ManifestFetcher.ManifestCallback<HlsPlaylist> {

		private final Context context;
		private final String userAgent;
		private final RendererBuilderListener rendererBuilderListener;
		private final com.google.android.exoplayer.upstream.a_2 bandwidthEventListener;
		private final com.google.android.exoplayer.a.a_2 hlsEventListener;
		private final MediaCodecVideoTrackRenderer.EventListener videoTrackRendererEventListener;
		private final MediaCodecAudioTrackRenderer.EventListener audioTrackRendererEventListener;
		private final TextRenderer textRenderer;
		private final Handler handler;
		private final ManifestFetcher<HlsPlaylist> playlistFetcher;

		/**
		 * Set by cancel and checked at the top of both callbacks; it is never reset, so a canceled
		 * builder stays inert.
		 */
		private boolean canceled;

		public AsyncRendererBuilder(Context context, String userAgent, String url, RendererBuilderListener rendererBuilderListener,
				com.google.android.exoplayer.upstream.a_2 bandwidthEventListener, com.google.android.exoplayer.a.a_2 hlsEventListener,
				MediaCodecVideoTrackRenderer.EventListener videoTrackRendererEventListener,
				MediaCodecAudioTrackRenderer.EventListener audioTrackRendererEventListener, TextRenderer textRenderer,
				Handler handler) {
			this.context = context;
			this.userAgent = userAgent;
			this.rendererBuilderListener = rendererBuilderListener;
			this.bandwidthEventListener = bandwidthEventListener;
			this.hlsEventListener = hlsEventListener;
			this.videoTrackRendererEventListener = videoTrackRendererEventListener;
			this.audioTrackRendererEventListener = audioTrackRendererEventListener;
			this.textRenderer = textRenderer;
			this.handler = handler;
			HlsPlaylistParser parser = new HlsPlaylistParser();
			playlistFetcher = new ManifestFetcher<HlsPlaylist>(url, new android.support.v7.preference.h(context, userAgent), parser);
		}

		public final void init() {
			// singleLoad fetches the playlist once and delivers onSingleManifest or
			// onSingleManifestError on the handler's looper.
			playlistFetcher.singleLoad(handler.getLooper(), this);
		}

		public final void cancel() {
			canceled = true;
		}

		@Override
		public final void onSingleManifestError(IOException e) {
			// A canceled build swallows the error, so the listener hears nothing from it.
			if (canceled) {
				return;
			}

			rendererBuilderListener.onRenderersError(e);
		}

		@Override
		public final void onSingleManifest(HlsPlaylist manifest) {
			if (canceled) {
				return;
			}

			android.support.v7.a.h allocator = new android.support.v7.a.h(BUFFER_SEGMENT_SIZE);
			boolean hasText = false;
			boolean hasAudio = false;

			// One load control, bandwidth meter and timestamp adjuster provider are created per
			// build and shared by every chunk and sample source below, so all streams are
			// coordinated by the same load control and the same bandwidth estimate.
			DefaultLoadControl loadControl = new DefaultLoadControl(allocator);
			DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(handler, bandwidthEventListener);

			PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider();

			// A media (non-master) playlist leaves hasText and hasAudio false, so audio and text
			// fall back to the main source. A master playlist sets hasText when masterPlaylist.c
			// is not empty and hasAudio when masterPlaylist.b is not empty.
			if (manifest instanceof HlsMasterPlaylist) {
				HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) manifest;
				hasText = !masterPlaylist.c.isEmpty();
				hasAudio = !masterPlaylist.b.isEmpty();
			}

			// Build the video renderer.
			android.support.v7.preference.h mediaDataSource = new android.support.v7.preference.h(context, bandwidthMeter, userAgent);
			// The first argument true marks this as the main chunk source; the audio and text
			// chunk sources below pass false.
			HlsChunkSource chunkSource = new HlsChunkSource(true, mediaDataSource, manifest, d.a(context),
						bandwidthMeter, timestampAdjusterProvider, 1);

			// Event source id 0 tags events from the main source; the audio and text sources use 1
			// and 2, so hlsEventListener can tell them apart.
			HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl, MAIN_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE,
						handler, hlsEventListener, 0);
			// Same video renderer arguments as ExtractorRendererBuilder: scaling mode 1, 5000 ms
			// joining time, and a notification after 50 dropped frames.
			MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context, sampleSource, MediaCodecSelector.DEFAULT,
						1, 5000, handler, videoTrackRendererEventListener, 50);

			// Build the audio renderer.
			MediaCodecAudioTrackRenderer audioRenderer;
			AudioCapabilities audioCapabilities = AudioCapabilities.getCapabilities(context);
			if (hasAudio) {
				// Build the audio renderer from a separate audio source.
				android.support.v7.preference.h audioMediaDataSource = new android.support.v7.preference.h(context, bandwidthMeter, userAgent);
				HlsChunkSource audioChunkSource = new HlsChunkSource(false, audioMediaDataSource, manifest,
							d.a(), bandwidthMeter, timestampAdjusterProvider, 1);
				HlsSampleSource audioSampleSource = new HlsSampleSource(audioChunkSource, loadControl, AUDIO_BUFFER_SEGMENTS
						* BUFFER_SEGMENT_SIZE, handler, hlsEventListener, 1);

				// The audio renderer receives both the main source and the separate audio source.
				audioRenderer = new MediaCodecAudioTrackRenderer(
						new SampleSource[]{sampleSource, audioSampleSource}, MediaCodecSelector.DEFAULT, null, true, handler,
						audioTrackRendererEventListener, audioCapabilities, AudioManager.STREAM_MUSIC);
			}
			else {
				// Build the audio renderer using the same source as the main renderer.
				audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT, null, true, handler,
							audioTrackRendererEventListener, AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
			}

			// Declared as type q so either text renderer class can be stored in it.
			q selectedTextRenderer;
			if (hasText) {
				// Build the text renderer from a separate text source.
				android.support.v7.preference.h textMediaDataSource = new android.support.v7.preference.h(context, bandwidthMeter, userAgent);
				HlsChunkSource textChunkSource = new HlsChunkSource(false, textMediaDataSource, manifest,
							d.b(), bandwidthMeter, timestampAdjusterProvider, 1);
				HlsSampleSource textSampleSource = new HlsSampleSource(textChunkSource, loadControl, TEXT_BUFFER_SEGMENTS
						* BUFFER_SEGMENT_SIZE, handler, hlsEventListener, 2);

				selectedTextRenderer = new TextTrackRenderer(textSampleSource, textRenderer, handler.getLooper());
			}
			else {
				// Build the text renderer on the main source.
				selectedTextRenderer = new com.google.android.exoplayer.text.a.f(sampleSource,
						textRenderer, handler.getLooper());
			}

			// Invoke the callback.
			g.a_2[] renderers = new g.a_2[3];
			// Same video, audio, text order as ExtractorRendererBuilder; the bandwidth meter
			// passed here is the one shared by all chunk sources.
			renderers[0] = videoRenderer;
			renderers[1] = audioRenderer;
			renderers[2] = selectedTextRenderer;
			rendererBuilderListener.onRenderers(renderers, bandwidthMeter);
		}
	}
}
