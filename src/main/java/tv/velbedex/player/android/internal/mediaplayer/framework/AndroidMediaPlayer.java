/*
 * Wraps an Android MediaPlayer behind IMediaPlayer, turning control calls into messages for a
 * single-threaded actor, so that start, pause, seek, prepare and release run one at a time in the
 * order sent. MediaPlayer's listener events are forwarded to the MediaPlayerCallback. A second
 * actor, on the supplied executor, polls the playback position about once per second while
 * playing, reports progress, and infers buffering when the position stops moving. The expected
 * order is setResource, then startBuffering, then start once onReadyToPlay has been reported;
 * destroy releases the player, shuts down the control thread and ends both actors. Surface and
 * volume calls bypass the actors and act on the player at once.
 */
package tv.velbedex.player.android.internal.mediaplayer.framework;

import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.EvictingQueue;
import quince.Objects;
import quince.Optional;
import quince.Preconditions;
import quince.Verify;

import tv.velbedex.actor.Actor;
import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.internal.StreamHolder;
import tv.velbedex.player.internal.mediaplayer.IMediaPlayer;
import tv.velbedex.player.internal.mediaplayer.MediaPlayerCallback;
import tv.velbedex.player.internal.mediaplayer.TrackSelectionHolder;

public class AndroidMediaPlayer implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener,
        IMediaPlayer<Surface> {

    private static final Logger logger = LoggerFactory.getLogger(AndroidMediaPlayer.class);

    private final MediaPlayer mediaPlayer;
    /**
     * Each instance gets its own control thread, which only destroyPlayer shuts down.
     */
    private final ScheduledExecutorService actorExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Caller-supplied executor that runs the poll actor and its scheduled Poll ticks; this class
     * never shuts it down.
     */
    private final ScheduledExecutorService executor;
    private final MediaPlayerCallback playerCallback;

    private final Actor.AddressT<MediaPlayerControlMsg> mediaPlayerActor;
    private final Actor.AddressT<ProgressPollMsg> progressPollActor;

    /**
     * Poll interval, and also the unit that timeToNextPoll aligns polls to.
     */
    private static final long PROGRESS_RESOLUTION_MS = 1000L; //1 sec

    public AndroidMediaPlayer(final MediaPlayerCallback playerCallback,
                              final ScheduledExecutorService executor) {
        this.executor = executor;
        // A null callback is rejected before any listener is registered, because every listener
        // forwards to it.
        Preconditions.checkNotNull(playerCallback);
        this.playerCallback = playerCallback;
        this.mediaPlayer = new MediaPlayer();

        // Each handler below forwards to playerCallback, and some of them also trigger a one-off
        // progress poll.
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);

        // The actors are created last, after the player and its listeners exist, because both
        // behaviours read mediaPlayer and playerCallback.
        this.mediaPlayerActor = createMediaPlayerActor();
        this.progressPollActor = createProgressPollActor();
    }

    @Override
    public void setResource(final StreamHolder holder) {
        // Only the holder's URL is passed on; the data source itself is set later, on the control
        // thread.
        mediaPlayerActor.tell(new MediaPlayerControlMsg.SetResource(holder.url));
    }

    @Override
    public void startBuffering() {
        mediaPlayerActor.tell(new MediaPlayerControlMsg.StartBuffering());
    }

    @Override
    public void destroy() {
        mediaPlayerActor.tell(new MediaPlayerControlMsg.Destroy());
    }

    @Override
    public void setDisplay(final Surface surface) {
        // Runs on the caller's thread rather than through the actor, so it is not ordered with
        // queued control messages.
        mediaPlayer.setSurface(surface);
    }

    @Override
    public void removeDisplay() {
        mediaPlayer.setSurface(null);
    }

    @Override
    public void mute() {
        // A volume of 0 on both channels mutes without changing the playback state; unMute
        // restores full volume 1.
        mediaPlayer.setVolume(0, 0);
    }

    @Override
    public void unMute() {
        mediaPlayer.setVolume(1, 1);
    }

    @Override
    public void selectTrack(TrackSelectionHolder trackToSelect) {
        // Not implemented
    }

    @Override
    public void selectDefaultTrack(MediaTrack.TrackType trackType) {
        // Not implemented
    }

    @Override
    public void disableRenderer(MediaTrack.TrackType trackType) {
        // Not implemented
    }

    @Override
    public void start() {
        mediaPlayerActor.tell(new MediaPlayerControlMsg.Start());
    }

    @Override
    public void pause() {
        mediaPlayerActor.tell(new MediaPlayerControlMsg.Pause());
    }

    @Override
    public void seek(long positionMs) {
        mediaPlayerActor.tell(new MediaPlayerControlMsg.Seek(positionMs));
    }

    @Override
    public void stop() {
        mediaPlayerActor.tell(new MediaPlayerControlMsg.Stop());
    }

    private Actor.AddressT<ProgressPollMsg> createProgressPollActor() {
        return Actor.typed(Actor.create(new ProgressPoll(PROGRESS_RESOLUTION_MS), executor));
    }

    private Actor.AddressT<MediaPlayerControlMsg> createMediaPlayerActor() {
        return Actor.typed(Actor.create(new MediaPlayerActor(), actorExecutor));
    }

    private void startProgressPoll() {
        // Stop is queued before Start, so the poll actor handles them in that order. Start then
        // clears the stopped flag and reports the position at once, and pollPending keeps an
        // already scheduled Poll from starting a second chain.
        stopProgressPoll();
        progressPollActor.tell(ProgressPollMsg.Start);
    }

    private void stopProgressPoll() {
        progressPollActor.tell(ProgressPollMsg.Stop);
    }

    private void destroyProgressPollActor() {
        progressPollActor.tell(ProgressPollMsg.Destroy);
    }

    private Optional<Long> getMediaDuration() {
        final long mediaDuration = mediaPlayer.getDuration();
        // A non-positive duration is treated as unknown and becomes absent, so callers never
        // receive a zero or negative length.
        return (mediaDuration <= 0) ? Optional.<Long>absent() : Optional.of(mediaDuration);
    }

    private long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void onBufferingUpdate(final MediaPlayer mediaPlayer, final int bufferingPercent) {
        playerCallback.onBufferingUpdated(bufferingPercent);
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        playerCallback.onPlaybackCompleted();
        // The periodic chain ends once isPlaying turns false, so this one-off poll is what reports
        // the final position.
        progressPollActor.tell(ProgressPollMsg.PollOnce);
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        // The callback's answer goes back to MediaPlayer; on Android, returning false makes the
        // player call onCompletion as well.
        return playerCallback.onError();
    }

    @Override
    public boolean onInfo(final MediaPlayer mediaPlayer, final int what, final int extra) {
        // Info events are ignored and reported back as unhandled.
        return false;
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        playerCallback.onReadyToPlay();
        // Reports the position and duration as soon as preparation ends, before any poll has run.
        playerCallback.onProgressChanged(getCurrentPosition(), getMediaDuration());
    }

    @Override
    public void onSeekComplete(final MediaPlayer mediaPlayer) {
        // A one-off poll reports the new position even when paused, when no periodic tick is
        // scheduled.
        progressPollActor.tell(ProgressPollMsg.PollOnce);
        playerCallback.onSeekCompleted();
    }

    @Override
    public void onVideoSizeChanged(final MediaPlayer mediaPlayer, final int width, final int height) {
        playerCallback.onVideoSizeChanged(width, height);
    }

    /**
     * Start resumes periodic polling, Stop suspends it, Poll is the self-scheduled tick, PollOnce
     * reports without scheduling, and Destroy ends the actor.
     */
    enum ProgressPollMsg {Start, Stop, Poll, PollOnce, Destroy}

    /**
     * Builds the poll actor's behaviour. The stopped flag lives on this object and the position
     * history lives in the behaviour; both are changed only inside message handling.
     */
    class ProgressPoll implements Actor.Fun<Actor.Address, Actor.Behavior> {
        private final long progressResolutionMillis;
        private boolean stopped;

        private ProgressPoll(final long progressResolutionMillis) {
            this.progressResolutionMillis = progressResolutionMillis;
        }

        @Override
        public Actor.Behavior apply(final Actor.Address self) {
            return new Actor.Behavior() {
                // Holds the last two stored positions. determineIsBuffering reads it before
                // storePositions adds the current value, so the comparison is against the two
                // previous polls.
                private final EvictingQueue<Long> lastPositionsMs = EvictingQueue.create(2);
                private long previousPositionMs = 0;
                // Stays null until the first buffering decision, so the first check while playing
                // always sends either started or finished.
                @Nullable private Boolean bufferingLastSent = null;
                // True while a scheduled Poll has not yet arrived, so only one chain runs.
                private boolean pollPending = false;

                @Override
                public Actor.Effect apply(final Object message) {
                    // The player is read only when this message will report. A Poll that arrives
                    // after Stop gets 0 and ends the chain without touching the player.
                    final long positionMs = (message == ProgressPollMsg.Start
                            || message == ProgressPollMsg.PollOnce
                            || (message == ProgressPollMsg.Poll && !stopped)) ? getCurrentPosition() : 0L;

                    switch ((ProgressPollMsg) message) {
                        // Start has no break: it clears stopped and then runs the same
                        // report-and-schedule steps as Poll.
                        case Start:
                            stopped = false;
                        case Poll:
                            if (message == ProgressPollMsg.Poll) {
                                // The Poll being handled is the pending one, so the flag is
                                // cleared even when stopped; this lets a later Start schedule a
                                // new chain.
                                pollPending = false;
                            }
                            if (stopped) {
                                return Actor.stay;
                            }

                            playerCallback.onProgressChanged(positionMs, getMediaDuration());
                            // A new tick is scheduled only while playing, so pause, completion or
                            // stop ends the chain, and polling resumes only after another Start.
                            if (mediaPlayer.isPlaying()) {
                                if (!pollPending) {
                                    Actor.scheduleMessage(executor, self, ProgressPollMsg.Poll,
                                            timeToNextPoll(previousPositionMs, positionMs));
                                    pollPending = true;
                                }
                                determineIsBuffering(positionMs);
                            }
                            storePositions(positionMs);
                            return Actor.stay;

                        case PollOnce:
                            // Reports a fresh reading, while storePositions below records the
                            // value read at the top of apply.
                            final long mediaPositionMs = getCurrentPosition();

                            playerCallback.onProgressChanged(mediaPositionMs, getMediaDuration());
                            // PollOnce never schedules a tick; it can update the buffering state
                            // but leaves the periodic chain to Start and Poll.
                            if (mediaPlayer.isPlaying()) {
                                determineIsBuffering(mediaPositionMs);
                            }
                            storePositions(positionMs);
                            return Actor.stay;

                        case Stop:
                            // Only sets the flag; a Poll that is already scheduled still arrives
                            // and then ends the chain.
                            stopped = true;
                            return Actor.stay;
                        case Destroy:
                            return Actor.die;
                    }
                    return Actor.stay;
                }

                // Buffering is reported when the position equals both stored positions. With
                // history [5000, 5000] and current 5000 the frequency is 2, so onBufferingStarted
                // fires. With [4000, 5000] it is 1, so onBufferingFinished fires.
                // bufferingLastSent suppresses a repeat of the same state.
                private void determineIsBuffering(final long positionMs) {
                    if (Collections.frequency(lastPositionsMs, positionMs) > 1) {
                        if (!Objects.equal(bufferingLastSent, true)) {
                            playerCallback.onBufferingStarted();
                            bufferingLastSent = true;
                        }
                    } else {
                        if (!Objects.equal(bufferingLastSent, false)) {
                            playerCallback.onBufferingFinished();
                            bufferingLastSent = false;
                        }
                    }
                }

                // Saves the position as the previous value for timeToNextPoll and also adds it to
                // the two-entry history, which evicts the oldest entry.
                private void storePositions(final long positionMs) {
                    this.previousPositionMs = positionMs;
                    lastPositionsMs.add(this.previousPositionMs);
                }

                /**
                 * When no progress is determined the next poll time need to be scheduled with the progressResolution time,
                 * otherwise calculate the time, when the next flush appears
                 *
                 * @return remaining flush time
                 */
                private long timeToNextPoll(final long previousMs, final long currentMs) {
                    // Worked example at 1000 ms: previous 2000 and current 2350 give 1000 - 350 =
                    // 650 ms, so the next poll lands on a whole second of media time. Equal
                    // positions give the full 1000.
                    return (previousMs == currentMs) ? progressResolutionMillis : progressResolutionMillis - (currentMs % progressResolutionMillis);
                }
            };
        }
    }

    /**
     * Messages for the control actor. The private constructors keep creation inside this file, and
     * the actor dispatches on the concrete subclass with instanceof.
     */
    static class MediaPlayerControlMsg {
        private MediaPlayerControlMsg() {} //not instantiatable
        static class Start extends MediaPlayerControlMsg {
            private Start() {
            }
        }
        static class Pause extends MediaPlayerControlMsg {
            private Pause() {
            }
        }
        static class Stop extends MediaPlayerControlMsg {
            private Stop() {
            }
        }
        static class Destroy extends MediaPlayerControlMsg {
            private Destroy() {
            }
        }
        static class StartBuffering extends MediaPlayerControlMsg {
            private StartBuffering() {
            }
        }

        static class SetResource extends MediaPlayerControlMsg {
            public final String resource;

            private SetResource(final String resource) {
                this.resource = resource;
            }

            /**
             * Equality and the hash depend only on the URL string.
             */
            @Override
            public boolean equals(@Nullable final Object o) {
                if (this == o) {
                    return true;
                }

                if (o == null || getClass() != o.getClass()) {
                    return false;
                }

                final SetResource that = (SetResource) o;
                return resource.equals(that.resource);
            }

            @Override
            public int hashCode() {
                return resource.hashCode();
            }

            @Override
            public String toString() {
                return "SetResource{" +
                        "resource='" + resource + '\'' +
                        '}';
            }
        }

        static class Seek extends MediaPlayerControlMsg {
            public final long positionMs;

            private Seek(final long positionMs) {
                this.positionMs = positionMs;
            }

            @Override
            public boolean equals(@Nullable final Object o) {
                if (this == o) {
                    return true;
                }

                if (o == null || getClass() != o.getClass()) {
                    return false;
                }

                final Seek that = (Seek) o;
                return positionMs == that.positionMs;
            }

            @Override
            public int hashCode() {
                // Folds the long into an int the same way Long.hashCode does.
                return (int) (positionMs ^ (positionMs >>> 32));
            }

            @Override
            public String toString() {
                return "Seek{" +
                        "positionMs=" + positionMs +
                        "} " + super.toString();
            }
        }
    }

    /**
     * Control actor behaviour. It runs on actorExecutor's single thread, so MediaPlayer state
     * changes requested through the public methods happen one after another.
     */
    class MediaPlayerActor implements Actor.Fun<Actor.Address, Actor.Behavior> {
        private MediaPlayerActor() {
        }

        @Override
        public Actor.Behavior apply(final Actor.Address self) {
            return new Actor.Behavior() {
                @Override
                public Actor.Effect apply(final Object message) {

                    final Actor.Effect effect;

                    if (message instanceof MediaPlayerControlMsg.Start) {
                        effect = startPlayer();
                    } else if (message instanceof MediaPlayerControlMsg.Pause) {
                        effect = pausePlayer();
                    } else if (message instanceof MediaPlayerControlMsg.Stop) {
                        effect = stopPlayer();
                    } else if (message instanceof MediaPlayerControlMsg.Destroy) {
                        effect = destroyPlayer();
                    } else if (message instanceof MediaPlayerControlMsg.SetResource) {
                        effect = setResourcePlayer((MediaPlayerControlMsg.SetResource) message);
                    } else if (message instanceof MediaPlayerControlMsg.Seek) {
                        effect = seekPlayer((MediaPlayerControlMsg.Seek) message);
                    } else if (message instanceof MediaPlayerControlMsg.StartBuffering) {
                        effect = startBufferingPlayer();
                    } else {
                        // Unknown messages are logged and ignored, and the actor stays alive.
                        logger.warn("Unhandled message {}", message);
                        effect = Actor.stay;
                    }

                    return effect;
                }
            };
        }

        private Actor.Effect startPlayer() {
            mediaPlayer.start();

            // Progress polling decides whether to reschedule from isPlaying, so start has to take
            // effect immediately. If isPlaying is still false here, the verification fails and
            // startProgressPoll is never reached.
            Verify.verify(
                    mediaPlayer.isPlaying(),
                    "The progress polling implementation requires mediaPlayer start() and isPlaying() to be synchronous."
            );

            startProgressPoll();
            return Actor.stay;
        }

        private Actor.Effect pausePlayer() {
            // Periodic polling is suspended before pausing; onSeekComplete and onCompletion can
            // still ask for one-off polls.
            stopProgressPoll();
            mediaPlayer.pause();
            return Actor.stay;
        }

        private Actor.Effect stopPlayer() {
            stopProgressPoll();
            mediaPlayer.stop();
            // reset returns the player to its idle state, so a new SetResource and StartBuffering
            // are needed before playing again.
            mediaPlayer.reset();
            return Actor.stay;
        }

        private Actor.Effect startBufferingPlayer() {
            // prepareAsync returns immediately and readiness arrives later through onPrepared;
            // buffering is reported as started in the meantime. A data source must already have
            // been set by an earlier SetResource.
            mediaPlayer.prepareAsync();
            playerCallback.onBufferingStarted();
            return Actor.stay;
        }

        private Actor.Effect setResourcePlayer(final MediaPlayerControlMsg.SetResource message) {
            try {
                // onInitialized is sent only when setDataSource succeeds; an IOException is logged
                // and reported through onError instead.
                mediaPlayer.setDataSource(message.resource);
                playerCallback.onInitialized();
            } catch (IOException e) {
                logger.error("", e);
                playerCallback.onError();
            }
            return Actor.stay;
        }

        private Actor.Effect seekPlayer(final MediaPlayerControlMsg.Seek message) {
            // seekTo takes an int, so positions above Integer.MAX_VALUE milliseconds are narrowed;
            // completion is reported through onSeekComplete.
            mediaPlayer.seekTo((int) message.positionMs);
            return Actor.stay;
        }

        private Actor.Effect destroyPlayer() {
            // Polling stops before the player is stopped and released, then the control executor
            // is shut down, and the poll actor is told to die last; returning die ends this actor
            // as well.
            stopProgressPoll();
            mediaPlayer.stop();
            mediaPlayer.release();
            actorExecutor.shutdown();
            destroyProgressPollActor();

            return Actor.die;
        }
    }
}
