/*
 * Appends ExoPlayer renderers to a caller-supplied list in a fixed order: video, audio, text, then
 * metadata. The position in the list is what code that addresses renderers by index relies on;
 * starting from an empty list, video is 0, audio 1, text 2 and metadata 3. Video and audio events
 * are posted through mainHandler, while text and metadata outputs are called on that handler's
 * looper.
 */
package tv.velbedex.player.android.internal.mediaplayer.exo;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;

final class RendererBuilder {
    /**
     * Passed as maxDroppedFramesToNotify, so the video listener hears about dropped frames in
     * batches of up to 50 rather than one at a time.
     */
    private static final int MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY = 50;

    /**
     * The list is not cleared first, so any entries already in it shift every new renderer's index
     * by that many.
     */
    static void buildRenderers(Context context, Handler mainHandler, VideoRendererEventListener videoListener,
                                  AudioRendererEventListener audioListener,
                                  TextOutput textListener,
                                  MetadataOutput metadataOutput, long allowedVideoJoiningTimeMs, ArrayList<Renderer> renderers) {
        // The renderers take no DrmSessionManager, so only unencrypted content can be rendered.
        buildVideoRenderers(context, mainHandler, videoListener, allowedVideoJoiningTimeMs, renderers);
        buildAudioRenderers(context, mainHandler, audioListener, renderers);
        buildTextRenderers(mainHandler, textListener, renderers);
        buildMetadataRenderers(mainHandler, metadataOutput, renderers);
    }

    private static void buildVideoRenderers(Context context, Handler mainHandler, VideoRendererEventListener videoListener,
                                            long allowedVideoJoiningTimeMs, ArrayList<Renderer> renderers) {

        // allowedVideoJoiningTimeMs bounds how long the renderer may try to join an ongoing
        // playback seamlessly.
        renderers.add(new MediaCodecVideoRenderer(context, MediaCodecSelector.DEFAULT,
                allowedVideoJoiningTimeMs, mainHandler, videoListener,
                MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY));
    }

    private static void buildAudioRenderers(Context context, Handler mainHandler, AudioRendererEventListener audioListener, ArrayList<Renderer> renderers) {
        // The audio capabilities are read from the device once, at build time.
        renderers.add(new MediaCodecAudioRenderer(context, MediaCodecSelector.DEFAULT,
                mainHandler, audioListener, AudioCapabilities.getCapabilities(context)));
    }

    private static void buildTextRenderers(Handler mainHandler, TextOutput textListener,ArrayList<Renderer> renderers) {
        // Cues are delivered to textListener on mainHandler's looper, not on the playback thread.
        renderers.add(new TextRenderer(textListener, mainHandler.getLooper()));
    }

    private static void buildMetadataRenderers(Handler mainHandler, MetadataOutput metadataOutput, ArrayList<Renderer> renderers) {
        // Metadata is delivered to metadataOutput on mainHandler's looper as well.
        renderers.add(new MetadataRenderer(metadataOutput, mainHandler.getLooper()));
    }
}
