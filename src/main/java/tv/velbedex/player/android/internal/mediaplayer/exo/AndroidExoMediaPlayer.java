/*
 * Drives an ExoPlayer instance behind the IMediaPlayer interface and turns ExoPlayer callbacks
 * into MediaPlayerCallback events. The constructor builds the bandwidth meter, HTTP data source
 * factory, renderers, adaptive track selector and player, all sharing one Handler on the
 * constructing thread. setResource picks an HLS or progressive MP4 source and startBuffering
 * prepares it. State changes are compared with the previously seen state, so ready-to-play,
 * buffering-finished and completion are each reported once per transition. Position reports come
 * from a small actor that, while playing, polls about once a second aligned to whole-second
 * positions; seeks and completion ask it for one-off reports.
 */
package tv.velbedex.player.android.internal.mediaplayer.exo;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;
import quince.Pair;
import quince.Preconditions;

import tv.velbedex.actor.Actor;
import tv.velbedex.player.android.internal.mediaplayer.exo.trackselection.TrackSelectionHelper;
import tv.velbedex.player.android.internal.util.UserAgentAndroid;
import tv.velbedex.player.api.trackselection.MediaFormat;
import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.api.trackselection.MediaTrackGroupHolder;
import tv.velbedex.player.api.trackselection.MediaTrackSelection;
import tv.velbedex.player.internal.StreamHolder;
import tv.velbedex.player.internal.mediaplayer.IMediaPlayer;
import tv.velbedex.player.internal.mediaplayer.MediaPlayerCallback;
import tv.velbedex.player.internal.mediaplayer.TrackSelectionHolder;

/**
 * Android ExoPlayer
 */
class AndroidExoMediaPlayer implements AudioRendererEventListener,
        Player.EventListener, MetadataOutput, MediaSourceEventListener,
        TextOutput, VideoRendererEventListener, IMediaPlayer<Surface> {
	private static final Logger logger                 = LoggerFactory.getLogger(AndroidExoMediaPlayer.class);
    /**
     * Poll interval and also the alignment unit: timeToNextPoll aims each tick at the next
     * multiple of this value in the playback position.
     */
    private static final long                   PROGRESS_RESOLUTION_MS = 1000L;

    private final ExoPlayer exoPlayer;
    private final TrackSelectionHelper trackSelectionHelper;
    @javax.annotation.Nullable
    private Surface surface;
    @javax.annotation.Nullable
    private MediaSource mediaSource;
    /**
     * Shared by the HLS and MP4 sources in setResource; its HTTP requests carry the app user agent
     * and feed the shared bandwidth meter.
     */
    private final DataSource.Factory mediaDataSourceFactory;
    /**
     * Count of type-1 (audio) renderers; it sizes the array in setVolume, which filters renderers
     * with the same test.
     */
    private final int audioRendererCount;
    /**
     * The same renderer instances go to ExoPlayer and to TrackSelectionHelper, and volume and
     * surface messages address them directly.
     */
    private final Renderer[] renderers;
    /**
     * Created on the constructing thread's Looper; bandwidth, media source and renderer events,
     * and every progress-actor message, run on it.
     */
    private final Handler handler;
    private final ScheduledExecutorService executor;
	/**
	 * Receives Start, Stop, Poll, PollOnce and Destroy; created at the end of the constructor and
	 * ended by destroy.
	 */
	private Actor.AddressT<ProgressPollMsg> progressPollActor;
    /**
     * Set on the first buffering-to-ready transition and cleared on idle, so onReadyToPlay fires
     * once per prepare and later buffering-to-ready transitions send onBufferingFinished instead.
     */
    private boolean initialBufferFilled = false;
    private final MediaPlayerCallback playerCallback;
    /**
     * ExoPlayer playback state: 1 idle, 2 buffering, 3 ready, 4 ended
     */
    private int exoPlayerInnerState = 1;
    /**
     * Count of type-2 (video) renderers; sizes the array in pushSurface.
     */
    private final int videoRendererCount;

    AndroidExoMediaPlayer(final Context context, final MediaPlayerCallback playerCallback, final
                   BandwidthMeter.EventListener bandwidthMeterListener, ScheduledExecutorService executor) {
        // Checked up front, since every event path later calls into playerCallback.
        Preconditions.checkNotNull(playerCallback);
        this.executor = executor;
        // The no-argument Handler binds to the calling thread's Looper, so this player has to be
        // built on a thread that has one.
        handler = new Handler();
        this.playerCallback = playerCallback;

        final DefaultBandwidthMeter
                exoPlayerBandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        // The same meter also goes to the HTTP factory and to ExoPlayer, so downloads, format
        // adaptation and the given listener all work from one meter.
        exoPlayerBandwidthMeter.addEventListener(handler, bandwidthMeterListener);

        // Built once and used for every HTTP request the media sources make.
        String userAgent = UserAgentAndroid.build(context, "ExoPlayerLib/2.5.1");
        mediaDataSourceFactory = new DefaultDataSourceFactory(context, null, new DefaultHttpDataSourceFactory(userAgent, exoPlayerBandwidthMeter));

        ArrayList<Renderer> renderersList = new ArrayList<>();
        // This object is passed as each of the four listener arguments; the builder fills
        // renderersList.
        RendererBuilder.buildRenderers(context, handler, this, this, this, this, 5000L, renderersList);
        renderers = renderersList.toArray(new Renderer[renderersList.size()]);

        int audioRendererCountTemp = 0;
        int videoRendererCountTemp = 0;
        // The counts are taken once here; the renderers array is final and its elements are not
        // replaced afterwards.
        for (Renderer renderer : renderers) {
            switch (renderer.getTrackType()) {
                case 1: // audio
                    audioRendererCountTemp++;
                    break;
                case 2: // video
                    videoRendererCountTemp++;
                    break;
                default:
                    break;
            }
        }

        audioRendererCount = audioRendererCountTemp;
        videoRendererCount = videoRendererCountTemp;

        final AdaptiveTrackSelection.Factory adaptiveTrackSelection = new AdaptiveTrackSelection.Factory();
        // Adaptive selection lets the selector switch among formats within a track group as
        // bandwidth changes.
        final DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, adaptiveTrackSelection);

        exoPlayer = new ExoPlayer.Builder(context, renderers).setTrackSelector(trackSelector)
                .setBandwidthMeter(exoPlayerBandwidthMeter).build();
        // Playback state, track and error events arrive through this registration.
        exoPlayer.addListener(this);

        trackSelectionHelper = new TrackSelectionHelper(renderers, trackSelector);

		// Needs handler already set, because actor messages are dispatched through handler::post.
		progressPollActor = createProgressPollActor();
    }

    @Override
    public void start() {
		// Start makes the actor report the position at once, then keep rescheduling while
		// exoPlayer.getPlayWhenReady() returns true.
		startProgressPoll();
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
		// Stop only sets a flag: a Poll already scheduled still arrives, but it reports nothing
		// and does not reschedule.
		stopProgressPoll();
        exoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void seek(long positionInMillis) {
        exoPlayer.seekTo(positionInMillis);
		// Seeking may happen while paused, when no tick chain is running, so one report is forced
		// to show the new position.
		progressPollActor.tell(ProgressPollMsg.PollOnce);
    }

    @Override
    public void stop() {
		stopProgressPoll();
        // ExoPlayer then goes idle, which clears initialBufferFilled in onPlayerStateChanged, so
        // the next prepare sends onReadyToPlay again.
        exoPlayer.stop();
    }

    @Override
    public void setResource(StreamHolder param) {
        // Only HLS and MP4 build a source; any other type leaves mediaSource as it was, and
        // onInitialized is still reported.
        switch (param.type) {
            case HLS:
                mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(Uri.parse(param.url)));
                // HLS load events go to this object's own MediaSourceEventListener methods.
                mediaSource.addEventListener(handler, this);
                break;
            case MP4:
                mediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory, new DefaultExtractorsFactory())
                        .createMediaSource(MediaItem.fromUri(Uri.parse(param.url)));
                // For MP4 only load errors are forwarded, through onLoadError(IOException), which
                // logs them and reports onError.
                mediaSource.addEventListener(handler, new MediaSourceEventListener() {
                    @Override
                    public void onLoadError(int windowIndex, @javax.annotation.Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                        AndroidExoMediaPlayer.this.onLoadError(error);
                    }
                });
                break;
            default:
                break;
        }

        playerCallback.onInitialized();
    }

    @Override
    public void startBuffering() {
        // Depends on setResource having set mediaSource; prepare starts loading, and state changes
        // come back later through onPlayerStateChanged.
        exoPlayer.prepare(mediaSource);
        // onPlayerStateChanged also sends onBufferingStarted each time ExoPlayer enters state 2.
        playerCallback.onBufferingStarted();
    }

    @Override
    public void destroy() {
        // Polling and playback are halted first, then the player is released, and only then is the
        // actor told to end.
        stop();
        exoPlayer.release();

		destroyProgressPollActor();
    }

    @Override
    public void setDisplay(Surface param) {
        surface = param;
        // Non-blocking: the surface messages are queued and this returns at once.
        pushSurface(false);
    }

    @Override
    public void removeDisplay() {
        surface = null;
        // Blocks until every video renderer has received the null surface, so the caller's surface
        // is out of use by the time this returns.
        pushSurface(true);
    }

    @Override
    public void mute() {
        setVolume(0.0f);
    }

    @Override
    public void unMute() {
        setVolume(1.0f);
    }

    @Override
    public void selectTrack(TrackSelectionHolder data) {
        trackSelectionHelper.selectTrack(data.mediaTrack, data.selectedFormatIndices);
    }

    @Override
    public void selectDefaultTrack(MediaTrack.TrackType trackType) {
        trackSelectionHelper.selectDefaultTrack(trackType);
    }

    @Override
    public void disableRenderer(MediaTrack.TrackType trackType) {
        trackSelectionHelper.disableRenderer(trackType);
    }

    private void setVolume(float volume) {
        // Sized by audioRendererCount, which counted exactly the type-1 renderers matched below,
        // so the loop fills every slot.
        PlayerMessage[] volumeMessages = new PlayerMessage[audioRendererCount];

        int count = 0;
        for (Renderer renderer : renderers) {
            if (renderer.getTrackType() == 1) { // audio renderer
                volumeMessages[count++] = exoPlayer.createMessage(renderer).setType(
                        2 /* set volume */).setPayload(volume);
            }
        }
        // Every message is created before any is sent, and sends do not wait for delivery.
        for (PlayerMessage message : volumeMessages) {
            message.send();
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // The helper turns ExoPlayer's selections into the app's track groups plus one selection
        // per track type.
        Pair<MediaTrackGroupHolder, Map<MediaTrack.TrackType, MediaTrackSelection>> trackSelectionInfo = trackSelectionHelper.onTracksChanged(trackSelections);

        // Groups are reported before the per-type selections, so listeners learn the track list
        // first.
        playerCallback.onTracksChanged(trackSelectionInfo.getLeft());
        for (Map.Entry<MediaTrack.TrackType, MediaTrackSelection> entry : trackSelectionInfo.getRight().entrySet()) {
            playerCallback.onTrackSelected(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // During this switch exoPlayerInnerState still holds the previous state, which the ready
        // and ended handlers compare against.
        switch (playbackState) {
            case 1: // idle
                initialBufferFilled = false;
                break;
            case 2: // buffering
                playerCallback.onBufferingStarted();
                break;
            case 3: // ready
                handleExoPlayerStateReady();
                break;
            case 4: // ended
                handleExoPlayerStateCompleted();
                break;
            default:
                throw new IllegalStateException("This value is not allowed! What are you doing ExoPlayer?!");
        }

        // Recorded only after handling; updating it earlier would make every ready look like
        // ready-after-ready and every ended look repeated.
        exoPlayerInnerState = playbackState;
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    /**
     * Example: idle(1) to buffering(2) to ready(3) sends onReadyToPlay; later buffering(2) to
     * ready(3) sends onBufferingFinished; a pause or resume that reports ready while already ready
     * sends nothing.
     */
    private void handleExoPlayerStateReady() {
        /**
         * Some extra complications are needed since onReadyToPlay callback is fired only once but
         * ExoPlayer.STATE_READY is fired in every pause-unpause cycle
         */
        if (!initialBufferFilled) {
            if (exoPlayerInnerState == 2) {
                initialBufferFilled = true;
                playerCallback.onReadyToPlay();
            } else { //Check and enforce state flows
                // Ready coming straight from idle or ended is only logged; initialBufferFilled
                // stays false, so a later buffering-to-ready still sends onReadyToPlay.
                logger.warn("This should not be happening! ExoPlayer.STATE_READY without STATE_PREPARING or STATE_BUFFERING");
            }
        }
        else {
            if (exoPlayerInnerState == 2) { //Check and enforce state flows, buffering cannot finish before buffering starts
                playerCallback.onBufferingFinished();
            }
        }
    }

    private void handleExoPlayerStateCompleted() {
        //STATE_ENDED may be reported repeatedly, so we have to filter it
        if(exoPlayerInnerState != 4) {
            playerCallback.onPlaybackCompleted();

            // Forces a report of the final position, even if no further Poll tick arrives.
            progressPollActor.tell(ProgressPollMsg.PollOnce);

        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // The exception is not passed on; listeners only learn that an error happened.
        playerCallback.onError();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onVideoEnabled(DecoderCounters counters) {

    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
        // The format argument is ignored; the helper's current video format is reported instead,
        // and nothing is sent while it has none.
        MediaFormat videoFormat = trackSelectionHelper.currentMediaFormatForTrackType(MediaTrack.TrackType.Video);
        if (videoFormat != null) {
            playerCallback.formatSelected(MediaTrack.TrackType.Video, videoFormat);
        }
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {

    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        playerCallback.onVideoSizeChanged(videoSize.width, videoSize.height);
    }

    @Override
    public void onRenderedFirstFrame(Object output, long renderTimeMs) {

    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {

    }

    @Override
    public void onAudioEnabled(DecoderCounters counters) {

    }

    public void onAudioSessionId(int audioSessionId) {

    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    @Override
    public void onAudioInputFormatChanged(Format format) {

    }

    @Override
    public void onAudioUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {

    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {

    }

    @Override
    public void onMetadata(Metadata metadata) {

    }

    @Override
    public void onCues(@javax.annotation.Nullable List<Cue> cues) {
        // cues may be null and is wrapped as given.
        playerCallback.onSubtitleEvent(new ExoSubtitleHolder(cues));
    }

    @Override
    public void onLoadStarted(int windowIndex, @javax.annotation.Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

    }

    @Override
    public void onLoadCompleted(int windowIndex, @javax.annotation.Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

    }

    @Override
    public void onLoadCanceled(int windowIndex, @javax.annotation.Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

    }

    @Override
    public void onLoadError(int windowIndex, @javax.annotation.Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {

    }

    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, @javax.annotation.Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

    }

    /**
     * Within this class it is called only from the MP4 listener set up in setResource.
     */
    public void onLoadError(IOException error) {
        logger.warn("load error: ", error);
        playerCallback.onError();
    }

    private void pushSurface(boolean blockForSurfacePush) {
        // Same sizing rule as setVolume, here with videoRendererCount and track type 2.
        PlayerMessage[] videoMessages = new PlayerMessage[videoRendererCount];

        int count = 0;
        for (Renderer renderer : renderers) {
            if (renderer.getTrackType() == 2) { // video renderer
                videoMessages[count++] = exoPlayer.createMessage(renderer).setType(
                        1 /* set surface */).setPayload(surface);
            }
        }

        // Both paths send the same messages; only the blocking wait differs.
        for (PlayerMessage message : videoMessages) {
            message.send();
            if (blockForSurfacePush) {
                try {
                    // Waits for the playback thread to apply the surface; on interrupt the
                    // thread's flag is restored and the remaining messages are still sent.
                    message.blockUntilDelivered();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private Optional<Long> getMediaDuration() {
        // Absent whenever exoPlayer.isCurrentWindowDynamic() returns true.
        if (exoPlayer.isCurrentWindowDynamic()) {
            return Optional.absent();
        } else {
            long duration = exoPlayer.getDuration();

            // A negative duration, which ExoPlayer uses when the duration is unknown, is also
            // reported as absent.
            if (duration < 0) {
                return Optional.absent();
            } else {
                return Optional.of(duration);
            }
        }
    }

	private long getCurrentPosition() {
    	return exoPlayer.getCurrentPosition();
	}

	/**
	 * Start resumes reporting and reports at once; Poll is the scheduled tick; PollOnce reports
	 * without touching the tick chain; Stop silences ticks; Destroy ends the actor.
	 */
	enum ProgressPollMsg {
		Start,
		Stop,
		Poll,
		PollOnce,
		Destroy
	}

	private Actor.AddressT<ProgressPollMsg> createProgressPollActor() {
		// The actor runs on the player's thread through handler, since ExoPlayer's getters may only
		// be read there; executor only times the Poll ticks.
		return Actor.typed(Actor.create(new ProgressPoll(PROGRESS_RESOLUTION_MS), handler::post));
	}

	private void startProgressPoll() {
		progressPollActor.tell(ProgressPollMsg.Start);
	}

	private void stopProgressPoll() {
		progressPollActor.tell(ProgressPollMsg.Stop);
	}

	private void destroyProgressPollActor() {
		progressPollActor.tell(ProgressPollMsg.Destroy);
	}

	/**
	 * stopped and pollPending live on this object, while the last reported position lives in the
	 * behavior it builds; all are changed only while handling actor messages.
	 */
	class ProgressPoll implements Actor.Fun<Actor.Address, Actor.Behavior> {
		private final long progressResolutionMillis;
		/**
		 * Set by Stop and cleared by Start; while set, Poll ticks neither report nor reschedule.
		 */
		private boolean stopped;
		/**
		 * True while a scheduled Poll has not yet arrived, so at most one tick chain exists.
		 */
		private boolean pollPending;

		private ProgressPoll(long progressResolutionMillis) {
			this.progressResolutionMillis = progressResolutionMillis;
		}

		@Override
		public Actor.Behavior apply(final Actor.Address actorSelf) {
			return new Actor.Behavior() {

				// Position from the previous report, used only to pick the next delay.
				private long previousPositionMs = 0L;

				@Override
				public Actor.Effect apply(Object msg) {
					// Read for every message type, including Stop and Destroy, which do not use
					// it.
					final long currenPositionMs = getCurrentPosition();
					Actor.Effect effect = null;
					switch ((ProgressPollMsg) msg) {
						case Start:
							// No break: Start falls through into the Poll case, so it reports at
							// once and begins a tick chain if playback is on.
							stopped = false;

						case Poll:
							// Only a real Poll tick clears pollPending; a Start arriving while a
							// tick is pending leaves it set, so no second chain is scheduled.
							if (msg == ProgressPollMsg.Poll) {
								pollPending = false;
							}
							if (!stopped) {
								playerCallback.onProgressChanged(currenPositionMs, getMediaDuration());

								// The chain ends once exoPlayer.getPlayWhenReady() is false; only a new Start
								// restarts it.
								if (exoPlayer.getPlayWhenReady() && !pollPending) {
									Actor.scheduleMessage(executor, actorSelf, ProgressPollMsg.Poll, timeToNextPoll(previousPositionMs, currenPositionMs));
									pollPending = true;
								}

								// Updated only while not stopped, so the first tick after Start
								// compares against the last report made.
								previousPositionMs = currenPositionMs;
							}

							effect = Actor.stay;
							break;
						case PollOnce:

							// Reports even while stopped and never schedules, so seeks and
							// completion show up while paused.
							playerCallback.onProgressChanged(currenPositionMs, getMediaDuration());
							previousPositionMs = currenPositionMs;

							effect = Actor.stay;

							break;
						case Stop:
							stopped = true;
							effect = Actor.stay;
							break;

						case Destroy:
							effect = Actor.die;
							break;

						default:
							effect = Actor.stay;
							break;
					}

					return effect;
				}

				// Example with 1000 ms: positions 2000 then 2350 give 1000 - 350 = 650 ms, aiming
				// at position 3000; an unchanged position, as when stalled, waits the full 1000
				// ms.
				private long timeToNextPoll(long previousPositionMs, long currenPositionMs) {
					long millisToNextPoll;
					if (previousPositionMs == currenPositionMs) {
						millisToNextPoll = progressResolutionMillis;
					} else {
						millisToNextPoll = progressResolutionMillis - currenPositionMs % progressResolutionMillis;
					}
					return millisToNextPoll;
				}
			};
		}
	}
}
