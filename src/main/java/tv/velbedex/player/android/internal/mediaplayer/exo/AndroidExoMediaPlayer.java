package tv.velbedex.player.android.internal.mediaplayer.exo;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.d;
import com.google.android.exoplayer2.b_2;
import com.google.android.exoplayer2.extractor.c_2;
import com.google.android.exoplayer2.l;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.p;
import com.google.android.exoplayer2.source.a_2;
import com.google.android.exoplayer2.source.e;
import com.google.android.exoplayer2.source.g;
import com.google.android.exoplayer2.source.hls.f;
import com.google.android.exoplayer2.source.n;
import com.google.android.exoplayer2.text.j;
import com.google.android.exoplayer2.upstream.i;
import com.google.android.exoplayer2.upstream.k;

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
class AndroidExoMediaPlayer implements d,
        l.a, com.google.android.exoplayer2.metadata.d.a, a_2,
        e, j.a, com.google.android.exoplayer2.video.e, IMediaPlayer<Surface> {
	private static final Logger logger                 = LoggerFactory.getLogger(AndroidExoMediaPlayer.class);
    /**
     * Poll period for progress callbacks; timeToNextPoll aligns polls to multiples of this value.
     */
    private static final long                   PROGRESS_RESOLUTION_MS = 1000L;

    private final l exoPlayer;
    private final TrackSelectionHelper trackSelectionHelper;
    @javax.annotation.Nullable
    private Surface surface;
    @javax.annotation.Nullable
    private g mediaSource;
    private final com.google.android.exoplayer2.upstream.d.a mediaDataSourceFactory;
    private final int audioRendererCount;
    private final b_2[] renderers;
    private final Handler handler;
    private final ScheduledExecutorService executor;
	private Actor.AddressT<ProgressPollMsg> progressPollActor;
    /**
     * Set on the first buffering-to-ready transition and reset on idle, so onReadyToPlay fires
     * once per load.
     */
    private boolean initialBufferFilled = false;
    private final MediaPlayerCallback playerCallback;
    /**
     * ExoPlayer playback state: 1 idle, 2 buffering, 3 ready, 4 ended
     */
    private int exoPlayerInnerState = 1;
    private final int videoRendererCount;

    AndroidExoMediaPlayer(final Context context, final MediaPlayerCallback playerCallback, final
                   com.google.android.exoplayer2.upstream.c.a bandwidthMeterListener, ScheduledExecutorService executor) {
        Preconditions.checkNotNull(playerCallback);
        this.executor = executor;
        // Handler() binds to the calling thread's Looper, so the constructor must run on a thread
        // that has one.
        handler = new Handler();
        this.playerCallback = playerCallback;

        // The same meter instance is given to the data source factory and to
        // adaptiveTrackSelection.
        final com.google.android.exoplayer2.upstream.g
                exoPlayerBandwidthMeter = new com.google.android.exoplayer2.upstream.g(handler, bandwidthMeterListener);

        String userAgent = UserAgentAndroid.build(context, "ExoPlayerLib/2.5.1");
        mediaDataSourceFactory = new i(context, null, new k(userAgent, exoPlayerBandwidthMeter));

        ArrayList<b_2> renderersList = new ArrayList<>();
        RendererBuilder.buildRenderers(context, handler, this, this, this, this, null, 5000L, renderersList);
        renderers = renderersList.toArray(new b_2[renderersList.size()]);

        // Counted once here; setVolume and pushSurface size their message arrays from these
        // counts, so renderers must not change after construction.
        int audioRendererCountTemp = 0;
        int videoRendererCountTemp = 0;
        for (b_2 renderer : renderers) {
            switch (renderer.a()) {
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

        final com.google.android.exoplayer2.b.a.a_2 adaptiveTrackSelection = new com.google.android.exoplayer2.b.a.a_2(exoPlayerBandwidthMeter);
        final com.google.android.exoplayer2.b.c trackSelector = new com.google.android.exoplayer2.b.c(adaptiveTrackSelection);

        exoPlayer = com.google.android.exoplayer2.d.a(renderers, trackSelector);
        // Registered before any media source is set, so no state change is missed.
        exoPlayer.a(this);

        trackSelectionHelper = new TrackSelectionHelper(renderers, trackSelector, adaptiveTrackSelection);

		// The actor lives as long as this player; destroy() sends it Destroy.
		progressPollActor = createProgressPollActor();
    }

    @Override
    public void start() {
		// Start makes the actor report the position at once, then keep rescheduling while
		// exoPlayer.b() returns true.
		startProgressPoll();
        exoPlayer.a(true);
    }

    @Override
    public void pause() {
		stopProgressPoll();
        exoPlayer.a(false);
    }

    @Override
    public void seek(long positionInMillis) {
        exoPlayer.a(positionInMillis);
		// PollOnce ignores the stopped flag, so the new position is reported even while paused.
		progressPollActor.tell(ProgressPollMsg.PollOnce);
    }

    @Override
    public void stop() {
		stopProgressPoll();
        exoPlayer.d();
    }

    @Override
    public void setResource(StreamHolder param) {
        // Other stream types leave mediaSource unchanged, yet onInitialized is still called.
        switch (param.type) {
            case HLS:
                mediaSource = new f(Uri.parse(param.url),
                                         mediaDataSourceFactory, handler, this);
                break;
            case MP4:
                mediaSource = new com.google.android.exoplayer2.source.d.c(Uri.parse(param.url),
                                         mediaDataSourceFactory, new c_2(), handler, this);
                break;
            default:
                break;
        }

        playerCallback.onInitialized();
    }

    @Override
    public void startBuffering() {
        // setResource must have run first, or mediaSource is still null here.
        exoPlayer.a(mediaSource);
        playerCallback.onBufferingStarted();
    }

    @Override
    public void destroy() {
        // Stopping first also stops the poll before the player is released and the actor is told
        // to die.
        stop();
        exoPlayer.e();

		destroyProgressPollActor();
    }

    @Override
    public void setDisplay(Surface param) {
        surface = param;
        pushSurface(false);
    }

    @Override
    public void removeDisplay() {
        surface = null;
        // removeDisplay is the only caller that passes blockForSurfacePush = true.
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
        // One slot per audio renderer; the loop below fills every slot because it matches the same
        // type as the constructor's count.
        com.google.android.exoplayer2.c_2[] volumeMessages = new com.google.android.exoplayer2.c_2[audioRendererCount];

        int count = 0;
        for (b_2 renderer : renderers) {
            if (renderer.a() == 1) { // audio renderer
                volumeMessages[count++] = new com.google.android.exoplayer2.c_2(renderer,
                        2 /* set volume */, volume);
            }
        }
        exoPlayer.a(volumeMessages);
    }

    @Override
    public void onTimelineChanged(p timeline, Object manifest) {

    }

    @Override
    public void onTracksChanged(n trackGroups, com.google.android.exoplayer2.b.g trackSelections) {
        // Group info is delivered before the per-type selections, so listeners see the groups
        // first.
        Pair<MediaTrackGroupHolder, Map<MediaTrack.TrackType, MediaTrackSelection>> trackSelectionInfo = trackSelectionHelper.onTracksChanged(trackSelections);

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
                // Only the four states 1 to 4 are expected; anything else aborts the callback.
                throw new IllegalStateException("This value is not allowed! What are you doing ExoPlayer?!");
        }

        // Updated only after handling, so the handlers below compare against the previous state.
        exoPlayerInnerState = playbackState;
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    private void handleExoPlayerStateReady() {
        /**
         * Some extra complications are needed since onReadyToPlay callback is fired only once but
         * ExoPlayer.STATE_READY is fired in every pause-unpause cycle
         */
        if (!initialBufferFilled) {
            // Ready straight from idle only logs, and the flag stays false until a real
            // buffering-to-ready transition.
            if (exoPlayerInnerState == 2) {
                initialBufferFilled = true;
                playerCallback.onReadyToPlay();
            } else { //Check and enforce state flows
                logger.b("This should not be happening! ExoPlayer.STATE_READY without STATE_PREPARING or STATE_BUFFERING");
            }
        }
        else {
            // A repeated ready, such as after pause and resume, triggers nothing.
            if (exoPlayerInnerState == 2) { //Check and enforce state flows, buffering cannot finish before buffering starts
                playerCallback.onBufferingFinished();
            }
        }
    }

    private void handleExoPlayerStateCompleted() {
        //STATE_ENDED may be reported repeatedly, so we have to filter it
        if(exoPlayerInnerState != 4) {
            // Fires once per transition into ended.
            playerCallback.onPlaybackCompleted();

            // Makes sure the final position is reported even though polling may already have
            // stopped.
            progressPollActor.tell(ProgressPollMsg.PollOnce);

        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        playerCallback.onError();
    }

    @Override
    public void onPositionDiscontinuity() {

    }

    @Override
    public void onPlaybackParametersChanged(com.google.android.exoplayer2.k playbackParameters) {

    }

    @Override
    public void onVideoEnabled(com.google.android.exoplayer2.a.d counters) {

    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
        playerCallback.formatSelected(MediaTrack.TrackType.Video, trackSelectionHelper.currentMediaFormatForTrackType(MediaTrack.TrackType.Video));
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        playerCallback.onVideoSizeChanged(width, height);
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {

    }

    @Override
    public void onVideoDisabled(com.google.android.exoplayer2.a.d counters) {

    }

    @Override
    public void onAudioEnabled(com.google.android.exoplayer2.a.d counters) {

    }

    @Override
    public void onAudioSessionId(int audioSessionId) {

    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    @Override
    public void onAudioInputFormatChanged(Format format) {

    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {

    }

    @Override
    public void onAudioDisabled(com.google.android.exoplayer2.a.d counters) {

    }

    @Override
    public void onMetadata(Metadata metadata) {

    }

    @Override
    public void onCues(@javax.annotation.Nullable List<com.google.android.exoplayer2.text.b_2> cues) {
        playerCallback.onSubtitleEvent(new ExoSubtitleHolder(cues));
    }

    @Override
    public void onLoadStarted(com.google.android.exoplayer2.upstream.f dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {

    }

    @Override
    public void onLoadCompleted(com.google.android.exoplayer2.upstream.f dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {

    }

    @Override
    public void onLoadCanceled(com.google.android.exoplayer2.upstream.f dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {

    }

    @Override
    public void onLoadError(com.google.android.exoplayer2.upstream.f dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {

    }

    public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {

    }

    @Override
    public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {

    }

    @Override
    public void onLoadError(IOException error) {
        // A load error from the media source is reported like a playback error.
        logger.b("load error: ", error);
        playerCallback.onError();
    }

    private void pushSurface(boolean blockForSurfacePush) {
        com.google.android.exoplayer2.c_2[] videoMessages = new com.google.android.exoplayer2.c_2[videoRendererCount];

        int count = 0;
        for (b_2 renderer : renderers) {
            if (renderer.a() == 2) { // video renderer
                videoMessages[count++] = new com.google.android.exoplayer2.c_2(renderer,
                        1 /* set surface */, surface);
            }
        }

        // Both paths send the same messages; only the exoPlayer call differs.
        if (blockForSurfacePush) {
            exoPlayer.b(videoMessages);
        } else {
            exoPlayer.a(videoMessages);
        }
    }

    private Optional<Long> getMediaDuration() {
        // Absent whenever exoPlayer.j() returns true.
        if (exoPlayer.j()) {
            return Optional.absent();
        } else {
            long duration = exoPlayer.g();

            // A negative duration is reported as absent rather than passed on.
            if (duration < 0) {
                return Optional.absent();
            } else {
                return Optional.of(duration);
            }
        }
    }

	private long getCurrentPosition() {
    	return exoPlayer.h();
	}

	/**
	 * Start and Stop toggle periodic polling; Poll is the self-scheduled tick; PollOnce reports
	 * once without scheduling; Destroy ends the actor.
	 */
	enum ProgressPollMsg {
		Start,
		Stop,
		Poll,
		PollOnce,
		Destroy
	}

	private Actor.AddressT<ProgressPollMsg> createProgressPollActor() {
		return Actor.typed(Actor.create(new ProgressPoll(PROGRESS_RESOLUTION_MS), executor));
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

	class ProgressPoll implements Actor.Fun<Actor.Address, Actor.Behavior> {
		private final long progressResolutionMillis;
		/**
		 * Shared across messages; Stop sets it so that an already scheduled Poll ends the tick
		 * chain instead of reporting.
		 */
		private boolean stopped;

		private ProgressPoll(long progressResolutionMillis) {
			this.progressResolutionMillis = progressResolutionMillis;
		}

		@Override
		public Actor.Behavior apply(final Actor.Address actorSelf) {
			return new Actor.Behavior() {

				private long previousPositionMs = 0L;

				@Override
				public Actor.Effect apply(Object msg) {
					// Read for every message, including Stop and Destroy, before the switch.
					final long currenPositionMs = getCurrentPosition();
					Actor.Effect effect = null;
					switch ((ProgressPollMsg) msg) {
						// No break: Start clears stopped and falls through into Poll, so it
						// reports immediately.
						case Start:
							stopped = false;

						case Poll:
							if (!stopped) {
								playerCallback.onProgressChanged(currenPositionMs, getMediaDuration());

								// The chain ends once exoPlayer.b() is false; only a new Start
								// restarts it.
								if (exoPlayer.b()) {
									Actor.scheduleMessage(executor, actorSelf, ProgressPollMsg.Poll, timeToNextPoll(previousPositionMs, currenPositionMs));
								}

								previousPositionMs = currenPositionMs;
							}

							effect = Actor.stay;
							break;
						// Reports regardless of stopped and never schedules a further Poll.
						case PollOnce:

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

				// Aligns the next tick to the next whole multiple of progressResolutionMillis.
				private long timeToNextPoll(long previousPositionMs, long currenPositionMs) {
					long millisToNextPoll;
					// An unchanged position waits a full period, e.g. 1000 ms.
					if (previousPositionMs == currenPositionMs) {
						millisToNextPoll = progressResolutionMillis;
					} else {
						// With resolution 1000 and position 2350 this gives 650 ms, so the next
						// poll lands near 3000; a position of exactly 3000 gives 1000.
						millisToNextPoll = progressResolutionMillis - currenPositionMs % progressResolutionMillis;
					}
					return millisToNextPoll;
				}
			};
		}
	}
}
