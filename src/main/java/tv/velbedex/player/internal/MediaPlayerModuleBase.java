/*
 * Sits between a concrete media player and the layer above. Commands go down to the IMediaPlayer,
 * and the player's callbacks come back here. They become MediaPlayerState changes and other events
 * for a single MediaPlayerModuleListener, and several are also reported to the stream statistics
 * helper. Expected order: a subclass sets statClient, then initialize installs the player from
 * createPlayer, setListener attaches a listener, setContentToPlay hands over a stream, and
 * startPlayback plays. The mute flag is kept here so onInitialized can apply it again.
 */
package tv.velbedex.player.internal;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;
import quince.Preconditions;
import quince.Verify;

import tv.velbedex.player.api.trackselection.MediaFormat;
import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.api.trackselection.MediaTrackGroupHolder;
import tv.velbedex.player.api.trackselection.MediaTrackSelection;
import tv.velbedex.player.internal.mediaplayer.IMediaPlayer;
import tv.velbedex.player.internal.mediaplayer.MediaPlayerCallback;
import tv.velbedex.player.internal.mediaplayer.SubtitleHolder;
import tv.velbedex.player.internal.mediaplayer.TrackSelectionHolder;
import tv.velbedex.player.internal.mediaplayer.VideoSize;
import tv.velbedex.ums.StreamStatClient;

public abstract class MediaPlayerModuleBase<M> implements MediaPlayerCallback {

    private static final Logger logger = LoggerFactory.getLogger(MediaPlayerModuleBase.class);

    /**
     * Starts as NoMediaPlayer, so the field is never null before initialize replaces it.
     */
    private IMediaPlayer<M> mediaPlayer;
    /**
     * Never null: it holds NoListener whenever nothing is attached, so callbacks call it without
     * checks.
     */
    private MediaPlayerModuleListener listener;
    /**
     * Kept here rather than read from the player so onInitialized can apply it again to the
     * player.
     */
    private boolean isMuted;
    /**
     * Left null by this class for subclasses to assign. stopPlayback, setContentToPlay and the
     * buffering and size callbacks wrap it in Verify.verifyNotNull and fail while it is still
     * null.
     */
    @Nullable
    protected StreamStatHelper statClient;

    protected MediaPlayerModuleBase() {
        mediaPlayer = new IMediaPlayer.NoMediaPlayer<>();
        listener = MediaPlayerModuleListener.NoListener.INSTANCE;
    }

    public void initialize(StreamStatClient streamStatClient) {
        // Replaces the player with the one built by the subclass. Until this runs, every command
        // goes to NoMediaPlayer.
        this.mediaPlayer = createPlayer(streamStatClient);
    }

    public void startPlayback() {
        // The listener hears STARTED before the player is told to start, so a state reported
        // synchronously by start arrives after it.
        listener.onStateChange(MediaPlayerState.STARTED);
        mediaPlayer.start();
    }

    public void pausePlayback() {
        listener.onStateChange(MediaPlayerState.PAUSED);
        mediaPlayer.pause();
    }

    public void seek(long position) {
        mediaPlayer.seek(position);
    }

    /**
     * Stops the player first and then the statistics client. If statClient was never set, the
     * verify fails only after the player has stopped.
     */
    public void stopPlayback() {
        listener.onStateChange(MediaPlayerState.STOPPED);
        mediaPlayer.stop();
        Verify.verifyNotNull(statClient).stopClient();
    }

    public void setContentToPlay(StreamHolder streamHolder) {
        // Statistics start with the stream URL and the CDN provider name, or null when the stream
        // has no CDN server, before the player receives the stream.
        Verify.verifyNotNull(statClient).startClient(
                streamHolder.url,
                streamHolder.cdnServer != null ? streamHolder.cdnServer.providerName : null
                );
        mediaPlayer.setResource(streamHolder);
    }

    public void setDisplay(M display) {
        mediaPlayer.setDisplay(display);
    }

    public void removeDisplay() {
        mediaPlayer.removeDisplay();
    }

    public void setListener(MediaPlayerModuleListener listener) {
        // Only one listener may be attached. A second call without unsubscribeFromEvents fails
        // with IllegalStateException, and a null argument fails checkNotNull.
        Preconditions.checkState(this.listener == MediaPlayerModuleListener.NoListener.INSTANCE);
        this.listener = Preconditions.checkNotNull(listener);
    }

    void unsubscribeFromEvents() {
        // Restoring NoListener also lets setListener succeed again.
        this.listener = MediaPlayerModuleListener.NoListener.INSTANCE;
    }

    void destroy() {
        // The listener is detached before the player is torn down, so callbacks during teardown
        // reach NoListener.
        unsubscribeFromEvents();
        mediaPlayer.destroy();
    }

    // region ===================  MediaPlayer callbacks  ===========================

    @Override
    public void onInitialized() {
        // INITIALIZED is published first, then the remembered mute flag is applied and buffering
        // starts.
        listener.onStateChange(MediaPlayerState.INITIALIZED);

        if (isMuted) {
            mediaPlayer.mute();
        } else {
            mediaPlayer.unMute();
        }

        mediaPlayer.startBuffering();
    }

    @Override
    public void onReadyToPlay() {
        listener.onStateChange(MediaPlayerState.PREPARED);
    }

    @Override
    public void onBufferingStarted() {
        listener.onStateChange(MediaPlayerState.BUFFERING);

        // A buffering start is reported to statistics as an empty buffer.
        Verify.verifyNotNull(statClient).bufferEmpty();
    }

    @Override
    public void onBufferingFinished() {
        // Always reports STARTED when buffering ends, whatever state came before buffering.
        listener.onStateChange(MediaPlayerState.STARTED);

        Verify.verifyNotNull(statClient).bufferFilled();
    }

    @Override
    public void onPlaybackCompleted() {
        listener.onStateChange(MediaPlayerState.COMPLETED);
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        // The listener gets a VideoSize, while statistics get the raw width and height.
        listener.onVideoSizeChange(new VideoSize(width, height));

        Verify.verifyNotNull(statClient).videoSizeChanged(width, height);
    }

    @Override
    public void onProgressChanged(long position, Optional<Long> duration) {
        listener.onProgressChanged(position, duration);
    }

    @Override
    public void onBufferingUpdated(int percent) {
        listener.onBufferingProgress(percent);
    }

    @Override
    public void onSeekCompleted() {
        listener.onSeekCompleted();
    }

    @Override
    public void onSubtitleEvent(SubtitleHolder subtitleHolder) {
        listener.onSubtitleEvent(subtitleHolder);
    }

    @Override
    public void onTracksChanged(MediaTrackGroupHolder trackGroupArray) {
        listener.onTracksChanged(trackGroupArray);
    }

    @Override
    public void onTrackSelected(MediaTrack.TrackType rendererType, @Nullable MediaTrackSelection selectedTrack) {
        listener.onTrackSelected(rendererType, selectedTrack);
    }

    @Override
    public void formatSelected(MediaTrack.TrackType trackType, MediaFormat mediaFormat) {
        listener.formatSelected(trackType, mediaFormat);
    }

    @Override
    public boolean onError() {
        // Only the state change is published; no error detail is passed on and nothing is reported
        // to statistics.
        listener.onStateChange(MediaPlayerState.ERROR);
        return false;
    }

    // endregion

    public void mute() {
        // Applied to the current player at once and recorded, so onInitialized applies it again.
        mediaPlayer.mute();
        isMuted = true;
    }

    public void unMute() {
        mediaPlayer.unMute();
        isMuted = false;
    }

    void selectTrack(final TrackSelectionHolder trackSelectionHolder) {
        mediaPlayer.selectTrack(trackSelectionHolder);
    }

    void selectDefaultTrack(final MediaTrack.TrackType trackType) {
        mediaPlayer.selectDefaultTrack(trackType);
    }

    void disableRenderer(final MediaTrack.TrackType trackType) {
        mediaPlayer.disableRenderer(trackType);
    }

    /**
     * Subclasses build the concrete player here from the statistics client given to initialize.
     */
    protected abstract IMediaPlayer<M> createPlayer(StreamStatClient streamStatClient);

    /**
     * Receives everything the module reports upward, from both the player callbacks and the
     * playback commands.
     */
    public interface MediaPlayerModuleListener {
        void onStateChange(MediaPlayerState state);
        void onVideoSizeChange(VideoSize videoSize);
        void onProgressChanged(long position, Optional<Long> duration);
        void onBufferingProgress(int percentage);
        void onSeekCompleted();
        void onSubtitleEvent(SubtitleHolder subtitleHolder);
        void onTracksChanged(MediaTrackGroupHolder trackGroupArray);
        void onTrackSelected(MediaTrack.TrackType rendererType, @Nullable MediaTrackSelection selectedTrack);
        void formatSelected(MediaTrack.TrackType trackType, MediaFormat mediaTrack);

        /**
         * Ignores every event. Its single shared instance means no listener is attached, and
         * setListener tests identity against it.
         */
        final class NoListener implements MediaPlayerModuleListener {
            private static final MediaPlayerModuleListener INSTANCE = new NoListener();

            private NoListener() {}

            @Override
            public final void onStateChange(MediaPlayerState state) {}

            @Override
            public final void onVideoSizeChange(VideoSize videoSize) {}

            @Override
            public final void onProgressChanged(long position, Optional<Long> duration) {}

            @Override
            public final void onBufferingProgress(int percentage) {}

            @Override
            public final void onSeekCompleted() {}

            @Override
            public final void onSubtitleEvent(SubtitleHolder subtitleHolder) {}

            @Override
            public final void onTracksChanged(MediaTrackGroupHolder trackGroupArray) {}

            @Override
            public final void onTrackSelected(MediaTrack.TrackType rendererType, @Nullable MediaTrackSelection selectedTrack) {}

            @Override
            public final void formatSelected(MediaTrack.TrackType trackType, MediaFormat mediaTrack) {}
        }
    }

    /**
     * States published to the listener; this class never publishes IDLE itself.
     */
    public enum MediaPlayerState {
        IDLE,
        INITIALIZED,
        BUFFERING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        COMPLETED,
        ERROR
    }

    /**
     * Thin wrapper that forwards each call unchanged to StreamStatClient.
     */
    public static class StreamStatHelper {
        private final StreamStatClient streamStatClient;

        public StreamStatHelper(StreamStatClient streamStatClient) {
            this.streamStatClient = streamStatClient;
        }

        public void startClient(String url, @Nullable String providerName) {
            streamStatClient.startClient(url, providerName);
        }

        public void stopClient() {
            streamStatClient.stopClient();
        }

        public void bufferEmpty() {
            streamStatClient.bufferEmpty();
        }

        public void bufferFilled() {
            streamStatClient.bufferFilled();
        }

        /**
         * Takes a byte count and the milliseconds over which those bytes arrived; nothing in this
         * class calls it.
         */
        public void bandwidthReport(long bytes, long elapsedMilliseconds) {
            streamStatClient.bandwidthReport(bytes, elapsedMilliseconds);
        }

        public void videoSizeChanged(int width, int height) {
            streamStatClient.videoSizeChanged(width, height);
        }
    }
}
