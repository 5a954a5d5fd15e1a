package tv.velbedex.player.android.internal.mediaplayer.exo;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.b_2;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;

import javax.annotation.Nullable;

/**
 * Appends renderers in a fixed order: video, audio, text, metadata. A renderer's position in the
 * list is its ExoPlayer renderer index, so reordering these calls shifts every renderer index.
 */
final class RendererBuilder {
    /**
     * The video listener is notified once this many frames have been dropped.
     */
    private static final int MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY = 50;

    static void buildRenderers(Context context, Handler mainHandler, VideoRendererEventListener videoListener,
                                  AudioRendererEventListener audioListener,
                                  TextRenderer.Output textListener,
                                  MetadataRenderer.Output metadataOutput, @Nullable DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, long allowedVideoJoiningTimeMs, ArrayList<b_2> renderers) {
        // With a null drmSessionManager only unencrypted content can be rendered.
        buildVideoRenderers(context, mainHandler, drmSessionManager, videoListener, allowedVideoJoiningTimeMs, renderers);
        buildAudioRenderers(context, mainHandler, drmSessionManager, audioListener, renderers);
        buildTextRenderers(mainHandler, textListener, renderers);
        buildMetadataRenderers(mainHandler, metadataOutput, renderers);
    }

    private static void buildVideoRenderers(Context context, Handler mainHandler, @Nullable DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, VideoRendererEventListener videoListener,
                                            long allowedVideoJoiningTimeMs, ArrayList<b_2> renderers) {

        // The false playClearSamplesWithoutKeys flag makes video wait for keys even for clear
        // samples, while audio below passes true.
        renderers.add(new MediaCodecVideoRenderer(context, MediaCodecSelector.DEFAULT,
                allowedVideoJoiningTimeMs, drmSessionManager, false, mainHandler, videoListener,
                MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY));
    }

    private static void buildAudioRenderers(Context context, Handler mainHandler, @Nullable DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, AudioRendererEventListener audioListener, ArrayList<b_2> renderers) {
        renderers.add(new MediaCodecAudioRenderer(MediaCodecSelector.DEFAULT, drmSessionManager, true,
                mainHandler, audioListener, AudioCapabilities.getCapabilities(context)));
    }

    private static void buildTextRenderers(Handler mainHandler, TextRenderer.Output textListener,ArrayList<b_2> renderers) {
        // Text and metadata outputs are delivered on mainHandler's looper, not on the playback
        // thread.
        renderers.add(new TextRenderer(textListener, mainHandler.getLooper()));
    }

    private static void buildMetadataRenderers(Handler mainHandler, MetadataRenderer.Output metadataOutput, ArrayList<b_2> renderers) {
        renderers.add(new MetadataRenderer(metadataOutput, mainHandler.getLooper()));
    }
}
