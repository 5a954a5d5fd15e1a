/*
 * Runs a player session as a hierarchical state machine, turning incoming
 * PlayerChoreographerEvents into calls on PlayerChoreographerActions, StreamSelector and
 * CdnSelector and publishing the result through play, error, buffering and completion properties.
 * The constructor builds one of two state trees by content type, and handle passes every event to
 * the HFSM; a state that answers unhandled leaves the event to its enclosing states. A session
 * goes from Stopped into Ums on Play, Pause or Connect, then to Ready once online, then to
 * WaitForStream to pick and check a stream, and then into a media player state. Many steps are
 * driven by events that states schedule back into this machine through actions.scheduleEvent, so
 * one call to handle often leads to further calls later.
 */
package tv.velbedex.player.internal;

import java.util.Locale;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.joda.time.LocalDate;

import quince.Optional;
import quince.Preconditions;
import quince.UnmodifiableList;
import quince.UnmodifiableSet;

import tv.velbedex.binding.Property;
import tv.velbedex.binding.ReadonlyProperty;
import tv.velbedex.binding.SimpleProperty;
import tv.velbedex.content.ContentType;
import tv.velbedex.hfsm.HFSM;
import tv.velbedex.hfsm.State;
import tv.velbedex.hfsm.StateTransition;
import tv.velbedex.hfsm.Tree;
import tv.velbedex.player.internal.streamselect.CdnSelector;
import tv.velbedex.player.internal.streamselect.CdnSelectorResult;
import tv.velbedex.player.internal.streamselect.CdnServerHolder;
import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.RetryStrategy;

/**
 * Hierarchical state machine driving the player choreographer.
 */
class PlayerChoreographerStateMachine {
    /**
     * Time that WaitForSupportedContent waits for playable content; when its own timeout event
     * arrives after 60 seconds, the machine records ContentNotPlayable and stops.
     */
    private static final Duration WaitingForSupportedContentTimeout = Duration.standardSeconds(60);

    /**
     * Picks which state tree is built and, at run time, which branch the offline, start and pause
     * handlers take.
     */
    private final ContentType contentType;
    /**
     * Receives every side effect: UMS connection, media player control, seeks, track choice and
     * the scheduling of delayed events back into this machine.
     */
    private final PlayerChoreographerActions actions;
    private final StreamSelector streamSelector;
    private final CdnSelector cdnSelector;
    /**
     * Built once in the constructor from contentType; handle only forwards to it.
     */
    private final HFSM<PlayerChoreographerEvent> hfsm;
    /**
     * Written only from inside the states; outside code reads them through the read-only views
     * below.
     */
    private final Property<PlayState> playState = SimpleProperty.create((PlayState) new PlayState.Initialized());
    private final Property<ErrorState> errorState = SimpleProperty.create((ErrorState) new ErrorState.NoError());
    /**
     * Set true on entering Ums, WaitForStream, a media player or WaitForSupportedContent, and
     * false when they exit or when Ready, a paused state or CompletedRecorded is entered; the
     * playing states also toggle it from BUFFERING and STARTED reports.
     */
    private final Property<Boolean> isBuffering = SimpleProperty.create(false);
    /**
     * True only while CompletedRecorded is active: its onEnter sets it and its onExit clears it.
     */
    private final Property<Boolean> isCompleted = SimpleProperty.create(false);

    /**
     * The same objects as the private properties, typed read-only so callers can observe changes
     * but cannot set them.
     */
    final ReadonlyProperty<PlayState> readPlayState = playState;
    final ReadonlyProperty<ErrorState> readErrorState = errorState;
    final ReadonlyProperty<Boolean> readIsBuffering = isBuffering;
    final ReadonlyProperty<Boolean> readIsCompleted = isCompleted;

    /**
     * An unsupported contentType makes construction throw IllegalArgumentException from
     * createHFSM.
     */
    PlayerChoreographerStateMachine(ContentType contentType, PlayerChoreographerActions actions, StreamSelector streamSelector, CdnSelector cdnSelector) {
        this.contentType = contentType;
        this.actions = actions;
        this.streamSelector = streamSelector;
        this.cdnSelector = cdnSelector;
        this.hfsm = createHFSM(contentType);
    }

    /**
     * Single entry point for outside calls and for the events the states schedule through actions;
     * each event goes to the HFSM unchanged.
     */
    void handle(PlayerChoreographerEvent event) {
        hfsm.handle(event);
    }


    /**
     * Maps LIVE and RECORDED to their trees; any other content type is rejected before a machine
     * exists.
     */
    private HFSM<PlayerChoreographerEvent> createHFSM(ContentType contentType) {
        switch (contentType) {
        case LIVE:
            return createLiveHFSM();
        case RECORDED:
            return createRecordedHFSM();
        default:
            throw new IllegalArgumentException(String.format(Locale.US, "Unknown content type: %s", contentType));
        }
    }

    /**
     * Both trees put Stopped, Initialized and Ums under BaseState; the live tree adds PausedLive,
     * MediaPlayerLive with PlayingLive, and WaitForOnline. Initialized is created as root.new
     * Initialized() because it is an inner class, and every state later created by goTo inside
     * these states is bound to this same root, so they all share its stored progress.
     */
    private HFSM<PlayerChoreographerEvent> createLiveHFSM() {
        BaseState root = new BaseState();
        BaseState.Initialized initialized = root.new Initialized();

        Tree hfsmTree =
                Tree.tree(BaseState.class, UnmodifiableSet.of(new Tree[]{
                        Tree.tree(BaseState.Stopped.class),
                        Tree.tree(BaseState.Initialized.class),
                        Tree.tree(BaseState.Ums.class, UnmodifiableSet.of(new Tree[]{
                                Tree.tree(BaseState.Ums.Ready.class, UnmodifiableSet.of(new Tree[]{
                                        Tree.tree(BaseState.Ums.PausedLive.class),
                                        Tree.tree(BaseState.Ums.MediaPlayerLive.class, UnmodifiableSet.of(new Tree[]{
                                                Tree.tree(BaseState.Ums.MediaPlayerLive.PlayingLive.class)})),
                                        Tree.tree(BaseState.Ums.WaitForStream.class)})),
                                Tree.tree(BaseState.Ums.WaitForOnline.class),
                                Tree.tree(BaseState.Ums.WaitForSupportedContent.class)}))}));
        // The two-element list names the active path at start-up, so the first event goes to
        // Initialized and, if passed up, to the root.
        return new HFSM<>("PlayerChoreographer",
                UnmodifiableSet.of(new Tree[]{hfsmTree}),
                UnmodifiableList.of((State<PlayerChoreographerEvent>) root, initialized));
    }

    /**
     * Same shape as the live tree, except that MediaPlayerRecorded carries PlayingRecorded,
     * PausedRecorded and CompletedRecorded and there is no PausedLive, MediaPlayerLive or
     * WaitForOnline; each handler that can enter one of those live states checks contentType
     * first, so a recorded machine never targets them.
     */
    private HFSM<PlayerChoreographerEvent> createRecordedHFSM() {
        BaseState root = new BaseState();
        BaseState.Initialized initialized = root.new Initialized();

        Tree hfsmTree =
                Tree.tree(BaseState.class, UnmodifiableSet.of(new Tree[]{
                        Tree.tree(BaseState.Stopped.class),
                        Tree.tree(BaseState.Initialized.class),
                        Tree.tree(BaseState.Ums.class, UnmodifiableSet.of(new Tree[]{
                                Tree.tree(BaseState.Ums.Ready.class, UnmodifiableSet.of(new Tree[]{
                                        Tree.tree(BaseState.Ums.MediaPlayerRecorded.class, UnmodifiableSet.of(new Tree[]{
                                                Tree.tree(BaseState.Ums.MediaPlayerRecorded.PlayingRecorded.class),
                                                Tree.tree(BaseState.Ums.MediaPlayerRecorded.PausedRecorded.class),
                                                Tree.tree(BaseState.Ums.MediaPlayerRecorded.CompletedRecorded.class)})),
                                        Tree.tree(BaseState.Ums.WaitForStream.class)})),
                                Tree.tree(BaseState.Ums.WaitForSupportedContent.class)}))}));
        return new HFSM<>("PlayerChoreographer",
                UnmodifiableSet.of(new Tree[]{hfsmTree}),
                UnmodifiableList.of((State<PlayerChoreographerEvent>) root, initialized));
    }

    /**
     * True only for a MediaPlayerStateChange whose state is one of the given values; any other
     * event type yields false. For example, called with BUFFERING and STARTED, a STARTED change
     * matches and a PREPARED change does not. The varargs are copied into a set on each call.
     */
    private static boolean isMediaPlayerStateChange(PlayerChoreographerEvent event, MediaPlayerModuleBase.MediaPlayerState... states) {
        return event instanceof PlayerChoreographerEvent.MediaPlayerStateChange &&
               UnmodifiableSet.copyOf(states).contains(((PlayerChoreographerEvent.MediaPlayerStateChange) event).state);
    }

    /**
     * Root of both trees and the only state instance that lasts for the whole machine; every other
     * state is an inner instance bound to it, which is why progress kept here survives leaving Ums
     * and can be used to resume recorded playback.
     */
    class BaseState extends State<PlayerChoreographerEvent> {
        /**
         * Last Progress seen by MediaPlayerRecorded; null means no initial seek. Cleared by a Stop
         * event and on reaching CompletedRecorded, but kept across Disconnect, rejection and
         * errors.
         */
        @Nullable private PlayerChoreographerEvent.Progress progress;

        private BaseState() {
        }

        /**
         * Runs only when the root itself is left, so it shuts down both the media player and the
         * UMS client instead of only disconnecting as Ums.onExit does.
         */
        @Override
        protected void onExit() {
            actions.shutdownMediaPlayer();
            actions.shutdownUmsClient();
        }

        private void resetProgress() {
            this.progress = null;
        }

        private void clearError() {
            PlayerChoreographerStateMachine.this.errorState.set(new ErrorState.NoError());
        }

        /**
         * Last handler for every state: Shutdown is answered with die from any state that passes
         * it up, and ClearError resets the error property without changing state.
         */
        @Override
        protected Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(PlayerChoreographerEvent event) {
            if (event instanceof PlayerChoreographerEvent.Shutdown) {
                return die;
            } else if (event instanceof PlayerChoreographerEvent.ClearError) {
                clearError();
                return stay;
            }
            return unhandled;
        }

        /**
         * Handles every event as Stopped does but overrides onEnter without calling super, so it
         * publishes PlayState.Initialized instead of Stopped; it is active only at start-up, since
         * every later stop goes to a new Stopped.
         */
        final class Initialized extends Stopped {
            private Initialized() {
            }

            @Override
            protected final void onEnter() {
                playState.set(new PlayState.Initialized());
            }
        }

        /**
         * Idle state with no UMS connection. Credentials and session values are passed straight to
         * actions, not stored in the state, so they can be set before the first connect; Play,
         * Pause or Connect opens a Ums session that remembers which one started it.
         */
        class Stopped extends State<PlayerChoreographerEvent> {
            private Stopped() {
            }

            @Override
            protected void onEnter() {
                playState.set(new PlayState.Stopped());
            }

            @Override
            protected Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(PlayerChoreographerEvent event) {
                if (event instanceof PlayerChoreographerEvent.Play ||
                    event instanceof PlayerChoreographerEvent.Pause ||
                    event instanceof PlayerChoreographerEvent.Connect) {
                    // The triggering event becomes Ums.targetState; Ready later schedules it
                    // again, so the session ends up playing, paused or only connected.
                    return goTo(new Ums(event));  // via Ready
                } else if (event instanceof PlayerChoreographerEvent.SetPassword) {
                    String password = ((PlayerChoreographerEvent.SetPassword)event).password;
                    return setPassword(password);
                } else if (event instanceof PlayerChoreographerEvent.SetBirthDate) {
                    LocalDate birthDate = ((PlayerChoreographerEvent.SetBirthDate)event).birthDate;
                    return setBirthDate(birthDate);
                } else if (event instanceof PlayerChoreographerEvent.SetHash) {
                    String hash = ((PlayerChoreographerEvent.SetHash)event).hash;
                    return setHash(hash);
                } else if (event instanceof PlayerChoreographerEvent.SetSessionId) {
                    String sessionId = ((PlayerChoreographerEvent.SetSessionId)event).sessionId;
                    return setSessionId(sessionId);
                } else if (event instanceof PlayerChoreographerEvent.Stop) {
                    BaseState.this.resetProgress();
                    return stay;
                } else {
                    return unhandled;
                }
            }

            /**
             * Each of these four setters forwards one value, null allowed by its annotation, to
             * actions and keeps the current state.
             */
            private Optional<? extends StateTransition<PlayerChoreographerEvent>> setPassword(@Nullable String password) {
                actions.setPassword(password);
                return stay;
            }

            private Optional<? extends StateTransition<PlayerChoreographerEvent>> setBirthDate(@Nullable LocalDate birthDate) {
                actions.setBirthDate(birthDate);
                return stay;
            }

            private Optional<? extends StateTransition<PlayerChoreographerEvent>> setHash(@Nullable String hash) {
                actions.setHash(hash);
                return stay;
            }

            private Optional<? extends StateTransition<PlayerChoreographerEvent>> setSessionId(@Nullable String sessionId) {
                actions.setSessionId(sessionId);
                return stay;
            }
        }

        /**
         * UMS session state: it connects on entry and disconnects on exit, and its handlers cover
         * connection loss, rejection and retries for all nested states. targetState holds the last
         * Play, Pause or Connect, so the session can return to that goal after Online.
         */
        final class Ums extends State<PlayerChoreographerEvent> {
            /**
             * Reconnect delays use the 1-second strategy until the first Online and the 5-second
             * one for the rest of this session; a new Ums is created on each start from Stopped,
             * so each session begins again with the first.
             */
            private final RetryStrategy umsFirstConnectRetry = new RetryStrategy.LimitedConstant(Duration.standardSeconds(1), 5);
            private final RetryStrategy umsLaterConnectRetry = new RetryStrategy.LimitedConstant(Duration.standardSeconds(5), 8);
            /**
             * Holds whichever of the two strategies is current; online swaps it and any UMS event
             * other than a connection error resets it.
             */
            private RetryStrategy umsReconnectStrategy = umsFirstConnectRetry;
            /**
             * Shared by media player errors in MediaPlayer.handleError and by CDN exhaustion in
             * WaitForStream; reset on each Online and when playback advances more than 5 seconds.
             */
            private final RetryStrategy playbackRetry = new RetryStrategy.LimitedConstant(Duration.millis(500), 5);
            private PlayerChoreographerEvent targetState;

            public Ums(PlayerChoreographerEvent targetState) {
                this.targetState = targetState;
            }

            /**
             * Clears any error left from an earlier session, and shows buffering until Ready is
             * entered.
             */
            @Override protected final void onEnter() {
                errorState.set(new ErrorState.NoError());
                isBuffering.set(true);
                actions.umsConnect();
            }

            /**
             * Runs on every transition to Stopped, so an error, a rejection and a user stop all
             * disconnect and end CDN measuring the same way.
             */
            @Override protected final void onExit() {
                isBuffering.set(false);
                actions.umsDisconnect();
                cdnSelector.stopMeasuring();
            }

            @Override protected final Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(PlayerChoreographerEvent event) {
                // Runs before dispatch, so the current reconnect strategy is reset whichever
                // branch below then takes the event.
                if (event instanceof PlayerChoreographerEvent.UmsEvent &&
                    !(event instanceof PlayerChoreographerEvent.UmsConnectionError))
                    umsReconnectStrategy.reset();  // connected at least once

                // Events reach here only when no nested state handled them; for example Online in
                // WaitForOnline or WaitForSupportedContent starts a new Ready, while Online inside
                // Ready is taken by Ready itself.
                if (event instanceof PlayerChoreographerEvent.Online) {
                    return this.online(((PlayerChoreographerEvent.Online)event).module);
                } else if (event instanceof PlayerChoreographerEvent.CdnConfigUpdate) {
                    return this.handleCdnConfig(((PlayerChoreographerEvent.CdnConfigUpdate)event));
                } else if (this.isStopEvent(event)) {
                    return this.stop(event);
                } else if (event instanceof PlayerChoreographerEvent.Offline) {
                    return this.offline();
                } else if (event instanceof PlayerChoreographerEvent.ContentNotPlayable) {
                    return this.contentNotPlayable();
                } else if (event instanceof PlayerChoreographerEvent.Play || event instanceof PlayerChoreographerEvent.Pause) {
                    return this.setTargetStateEvent(event);
                } else if (event instanceof PlayerChoreographerEvent.UmsConnectionError) {
                    return this.connectionError();
                } else if (event instanceof PlayerChoreographerEvent.UmsReconnect) {
                    return this.reconnectToUms();
                } else if (event instanceof PlayerChoreographerEvent.WaitForContentTimedOut) {
                    // A timeout that outlives its WaitForSupportedContent instance ends up here
                    // and is dropped.
                    return stay;  // ignored
                } else if (event instanceof PlayerChoreographerEvent.Connect) {
                    return stay;  // ignored
                }

                return unhandled;
            }

            /**
             * Also called by MediaPlayerRecorded to record the goal while the player is still
             * preparing.
             */
            private Optional<? extends StateTransition<PlayerChoreographerEvent>> setTargetStateEvent(PlayerChoreographerEvent event) {
                this.targetState = event;
                return stay;
            }

            /**
             * Moves reconnects to the slower strategy and gives playback a fresh retry budget
             * before entering Ready; Ready's constructor hands the stream module to the stream
             * selector before the transition runs.
             */
            private Optional<? extends StateTransition<PlayerChoreographerEvent>> online(InboundUmsMessage.StreamModule streamModule) {
                umsReconnectStrategy = umsLaterConnectRetry;
                playbackRetry.reset();

                return goTo(new Ready(streamModule));
            }

            private boolean isStopEvent(PlayerChoreographerEvent event) {
                return event instanceof PlayerChoreographerEvent.UmsRejected ||
                       event instanceof PlayerChoreographerEvent.Stop ||
                       event instanceof PlayerChoreographerEvent.Disconnect;
            }

            /**
             * UmsRejected records the rejection as the error, Stop drops stored progress, and
             * Disconnect changes neither, so a recorded title reconnected after Disconnect resumes
             * at its last position.
             */
            private Optional<? extends StateTransition<PlayerChoreographerEvent>> stop(PlayerChoreographerEvent event) {
                if (event instanceof PlayerChoreographerEvent.UmsRejected) {
                    errorState.set(new ErrorState.Rejected(((PlayerChoreographerEvent.UmsRejected)event).reject));
                } else if (event instanceof PlayerChoreographerEvent.Stop) {
                    BaseState.this.resetProgress();
                }
                return goTo(new Stopped());
            }

            /**
             * Live content waits in WaitForOnline with the UMS connection kept open; recorded
             * content treats going offline as a connection error and stops.
             */
            private Optional<? extends StateTransition<PlayerChoreographerEvent>> offline() {
                switch (contentType) {
                    case LIVE:
                        return goTo(new WaitForOnline());
                    case RECORDED:
                        errorState.set(new ErrorState.ConnectionError());
                        return goTo(new Stopped());
                    default:
                        throw new IllegalStateException(String.format(Locale.US, "Unexpected content type: %s", contentType));
                }
            }

            /**
             * A repeated ContentNotPlayable while already waiting is absorbed by
             * WaitForSupportedContent, so its timer is not restarted.
             */
            private Optional<? extends StateTransition<PlayerChoreographerEvent>> contentNotPlayable() {
                return goTo(new WaitForSupportedContent());
            }

            /**
             * Each connection error takes one delay from the current strategy and schedules
             * UmsReconnect after it; once the strategy gives no delay, the session ends with
             * ConnectionError. For example, before the first Online each error waits 1 second, and
             * a successful UMS event in between resets the strategy.
             */
            private Optional<? extends StateTransition<PlayerChoreographerEvent>> connectionError() {
                Optional<Duration> delay = umsReconnectStrategy.nextDelay();

                if (delay.isPresent()) {
                    actions.scheduleEvent(new PlayerChoreographerEvent.UmsReconnect(), delay.get());
                    return stay;
                } else {
                    errorState.set(new ErrorState.ConnectionError());
                    return goTo(new Stopped());
                }
            }

            /**
             * Triggered by the UmsReconnect that connectionError scheduled; the machine stays in
             * its current state whatever the result.
             */
            private Optional<? extends StateTransition<PlayerChoreographerEvent>> reconnectToUms() {
                actions.umsReconnect();
                return stay;
            }

            /**
             * CDN configuration is accepted in any nested state that passes it up, so the selector
             * is updated even during playback.
             */
            private Optional<? extends StateTransition<PlayerChoreographerEvent>> handleCdnConfig(PlayerChoreographerEvent.CdnConfigUpdate event) {
                cdnSelector.setCdnConfigModule(event.cdnConfigModule);
                return stay;
            }

            /**
             * Media player for live streams: PREPARED starts PlayingLive, while ERROR and
             * COMPLETED both go through handleError and so lead to a retry through WaitForStream.
             * Pause is not handled here, so Ready turns it into PausedLive, which stops the player
             * on the way out.
             */
            final class MediaPlayerLive extends MediaPlayer {

                public MediaPlayerLive(StreamHolder streamHolder) {
                    super(streamHolder);
                }

                @Override
                protected final Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(PlayerChoreographerEvent event) {
                    if (isMediaPlayerStateChange(event, MediaPlayerModuleBase.MediaPlayerState.PREPARED)) {
                        return goTo(new PlayingLive());
                    } else if (isMediaPlayerError(event)) {
                        return handleError();
                    } else if (event instanceof PlayerChoreographerEvent.Play) {
                        return stay;
                    } else if (event instanceof PlayerChoreographerEvent.Progress) {
                        return this.handleProgress((PlayerChoreographerEvent.Progress)event);
                    } else if (event instanceof PlayerChoreographerEvent.SelectTrack) {
                        return handleSelectTrack((PlayerChoreographerEvent.SelectTrack)event);
                    } else if (event instanceof PlayerChoreographerEvent.SelectDefaultTrack) {
                        return handleSelectDefaultTrack((PlayerChoreographerEvent.SelectDefaultTrack)event);
                    } else if (event instanceof PlayerChoreographerEvent.DisableRenderer) {
                        return handleDisableRenderer((PlayerChoreographerEvent.DisableRenderer)event);
                    }
                    return unhandled;
                }

                private boolean isMediaPlayerError(PlayerChoreographerEvent event) {
                    return isMediaPlayerStateChange(event, MediaPlayerModuleBase.MediaPlayerState.COMPLETED, MediaPlayerModuleBase.MediaPlayerState.ERROR);
                }

                /**
                 * Adds only buffering tracking; every event is then passed up, so errors, progress
                 * and track changes still reach MediaPlayerLive.
                 */
                final class PlayingLive extends Playing {

                    private PlayingLive() {
                    }

                    @Override
                    protected final Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(PlayerChoreographerEvent event) {
                        updateBufferingState(event);
                        return unhandled;
                    }
                }
            }

            /**
             * Live pause is a sibling of MediaPlayerLive under Ready, so entering it stops the
             * player; Play is passed up to Ready, which goes through WaitForStream again and
             * selects a stream anew.
             */
            final class PausedLive extends State<PlayerChoreographerEvent> {
                @Override
                protected final void onEnter() {
                    isBuffering.set(false);
                    playState.set(new PlayState.Paused());
                }

                @Override
                protected final Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(
                        PlayerChoreographerEvent event)
                {
                    if (event instanceof PlayerChoreographerEvent.Pause) {
                        // do nothing
                        return stay;
                    }
                    return unhandled;
                }
            }

            /**
             * Media player for recorded content: it waits for PREPARED, then opens PlayingRecorded
             * or PausedRecorded by the session goal, seeking to the stored progress. While
             * preparing, Play and Pause only update the goal; once a child is active, that child
             * takes them first. Progress is checked for the retry budget and stored on the root
             * for resuming.
             */
            final class MediaPlayerRecorded extends MediaPlayer {

                public MediaPlayerRecorded(StreamHolder streamHolder) {
                    super(streamHolder);
                }

                @Override
                protected final Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(PlayerChoreographerEvent event) {
                    if (isMediaPlayerStateChange(event, MediaPlayerModuleBase.MediaPlayerState.PREPARED)) {
                        return start();
                    } else if (isMediaPlayerError(event)) {
                        return handleError();
                    } else if (isMediaPlayerCompleted(event)) {
                        return goTo(new CompletedRecorded());
                    } else if (event instanceof PlayerChoreographerEvent.Play ||
                            event instanceof PlayerChoreographerEvent.Pause) {
                        return setTargetStateEvent(event);
                    } else if (event instanceof PlayerChoreographerEvent.Progress) {
                        return this.handleAndUpdateProgress((PlayerChoreographerEvent.Progress) event);
                    } else if (event instanceof PlayerChoreographerEvent.SelectTrack) {
                        return handleSelectTrack((PlayerChoreographerEvent.SelectTrack)event);
                    } else if (event instanceof PlayerChoreographerEvent.SelectDefaultTrack) {
                        return handleSelectDefaultTrack((PlayerChoreographerEvent.SelectDefaultTrack)event);
                    } else if (event instanceof PlayerChoreographerEvent.DisableRenderer) {
                        return handleDisableRenderer((PlayerChoreographerEvent.DisableRenderer)event);
                    }
                    return unhandled;
                }

                /**
                 * Any goal other than Play, including Pause or Connect, prepares into
                 * PausedRecorded.
                 */
                private boolean isStartPlaying() {
                    return Ums.this.targetState instanceof PlayerChoreographerEvent.Play;
                }

                private boolean isMediaPlayerError(PlayerChoreographerEvent event) {
                    return isMediaPlayerStateChange(event, MediaPlayerModuleBase.MediaPlayerState.ERROR);
                }

                private boolean isMediaPlayerCompleted(PlayerChoreographerEvent event) {
                    return isMediaPlayerStateChange(event, MediaPlayerModuleBase.MediaPlayerState.COMPLETED);
                }

                /**
                 * Example: after a Disconnect 750 seconds into the title, progress holds 750
                 * seconds, so the next PREPARED enters the chosen child with a 750-second seek;
                 * with no stored progress, no seek is made.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> start() {
                    Duration startPosition = (BaseState.this.progress == null) ? null : BaseState.this.progress.position;
                    return goTo(isStartPlaying() ? new PlayingRecorded(startPosition)
                                                 : new PausedRecorded(startPosition));
                }

                /**
                 * Progress is saved on the root after the retry check, so it outlives this state
                 * and the Ums session.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> handleAndUpdateProgress(PlayerChoreographerEvent.Progress event) {
                    handleProgress(event);
                    BaseState.this.progress = event;
                    return stay;
                }

                /**
                 * initialSeek is set only when entered from start with stored progress;
                 * transitions from the paused or completed states pass null, so playback continues
                 * from the player's current position.
                 */
                final class PlayingRecorded extends Playing {
                    @Nullable
                    private final Duration initialSeek;

                    PlayingRecorded(@Nullable Duration initialSeek) {
                        this.initialSeek = initialSeek;
                    }

                    /**
                     * super starts the player and publishes Playing before any initial seek is
                     * sent.
                     */
                    @Override
                    protected final void onEnter() {
                        super.onEnter();
                        if (initialSeek != null) {
                            seek(initialSeek);
                        }
                    }

                    /**
                     * Buffering reports are applied and then still passed up; events other than
                     * Play, Pause and Seek go on to MediaPlayerRecorded.
                     */
                    @Override
                    protected final Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(PlayerChoreographerEvent event) {
                        updateBufferingState(event);
                            if (event instanceof PlayerChoreographerEvent.Play) {
                                return stay;
                            } else if (event instanceof PlayerChoreographerEvent.Pause) {
                                return handlePause(event);
                            } else if (event instanceof PlayerChoreographerEvent.Seek) {
                                return seek(((PlayerChoreographerEvent.Seek) event).position);
                            }
                        return unhandled;
                    }

                    /**
                     * Setting the goal to Pause makes a later re-prepare land in PausedRecorded;
                     * leaving Playing pauses the player.
                     */
                    private Optional<? extends StateTransition<PlayerChoreographerEvent>> handlePause(PlayerChoreographerEvent event) {
                        Ums.this.targetState = event;
                        return goTo(new PausedRecorded(null));
                    }

                    /**
                     * Seeking here keeps playing; in CompletedRecorded a seek also moves to the
                     * paused state.
                     */
                    private Optional<? extends StateTransition<PlayerChoreographerEvent>> seek(Duration position) {
                        actions.seekMediaPlayer(position);
                        return stay;
                    }
                }

                /**
                 * Paused recorded playback that keeps the prepared player; it clears buffering and
                 * publishes Paused on entry, with the same optional initial seek as
                 * PlayingRecorded.
                 */
                final class PausedRecorded extends State<PlayerChoreographerEvent> {
                    @Nullable
                    private final Duration initialSeek;

                    PausedRecorded(@Nullable Duration initialSeek) {
                        this.initialSeek = initialSeek;
                    }

                    @Override
                    protected final void onEnter() {
                        super.onEnter();
                        isBuffering.set(false);
                        playState.set(new PlayState.Paused());
                        if (initialSeek != null) {
                            seek(initialSeek);
                        }
                    }

                    /**
                     * Seek here stays paused; Play records the goal and resumes from the player's
                     * current position.
                     */
                    @Override
                    protected final Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(PlayerChoreographerEvent event) {
                        if (event instanceof PlayerChoreographerEvent.Play) {
                            return handlePlay(event);
                        } else if (event instanceof PlayerChoreographerEvent.Pause) {
                            return stay;
                        } else if (event instanceof PlayerChoreographerEvent.Seek) {
                            return seek(((PlayerChoreographerEvent.Seek) event).position);
                        }
                        return unhandled;
                    }

                    private Optional<? extends StateTransition<PlayerChoreographerEvent>> handlePlay(PlayerChoreographerEvent event) {
                        Ums.this.targetState = event;
                        return goTo(new PlayingRecorded(null));
                    }

                    private Optional<? extends StateTransition<PlayerChoreographerEvent>> seek(Duration position) {
                        actions.seekMediaPlayer(position);
                        return stay;
                    }
                }

                /**
                 * End of a recorded title: progress is cleared so a reconnect starts from the
                 * beginning, and isCompleted is true only while this state is active.
                 */
                final class CompletedRecorded extends State<PlayerChoreographerEvent> {
                    private CompletedRecorded() {
                    }

                    @Override
                    protected final void onEnter() {
                        super.onEnter();
                        isBuffering.set(false);
                        playState.set(new PlayState.Paused());
                        BaseState.this.resetProgress();
                        isCompleted.set(true);
                    }

                    /**
                     * Clears the flag on every way out, including stops and errors that leave the
                     * whole session.
                     */
                    @Override
                    protected final void onExit() {
                        super.onExit();
                        isCompleted.set(false);
                    }

                    /**
                     * A repeated COMPLETED report is absorbed here, so it does not re-enter this
                     * state through MediaPlayerRecorded.
                     */
                    @Override
                    protected final Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(PlayerChoreographerEvent event) {
                        if (event instanceof PlayerChoreographerEvent.Play) {
                            return handlePlay(event);
                        } else if (event instanceof PlayerChoreographerEvent.Pause || MediaPlayerRecorded.this.isMediaPlayerCompleted(event)) {
                            return stay;
                        } else if (event instanceof PlayerChoreographerEvent.Seek) {
                            return this.seek(((PlayerChoreographerEvent.Seek)event).position);
                        }
                        return unhandled;
                    }

                    /**
                     * isCompleted is still true inside this state, so Play first rewinds the
                     * player to zero and then plays from there.
                     */
                    private Optional<? extends StateTransition<PlayerChoreographerEvent>> handlePlay(PlayerChoreographerEvent event) {
                        Ums.this.targetState = event;
                        if (isCompleted.get())
                            actions.seekMediaPlayer(Duration.ZERO);
                        return goTo(new PlayingRecorded(null));
                    }

                    /**
                     * Seeking out of the completed state lands paused at the new position rather
                     * than playing.
                     */
                    private Optional<? extends StateTransition<PlayerChoreographerEvent>> seek(Duration position) {
                        actions.seekMediaPlayer(position);
                        return goTo(new PausedRecorded(null));
                    }
                }
            }

            /**
             * Shared by both playing states: the player is started on entry and paused on exit, so
             * any move out, whether to a paused state, a new stream or Stopped, pauses it first.
             */
            abstract class Playing extends State<PlayerChoreographerEvent> {
                private Playing() {
                }

                @Override
                protected void onEnter() {
                    playState.set(new PlayState.Playing());
                    actions.startMediaPlayer();
                }

                @Override
                protected void onExit() {
                    actions.pauseMediaPlayer();
                }

                /**
                 * Only BUFFERING and STARTED reports change the flag; the guard filters out every
                 * other event, so the switch's default case is not reached through it.
                 */
                protected void updateBufferingState(PlayerChoreographerEvent event) {
                    if (isMediaPlayerStateChange(event, MediaPlayerModuleBase.MediaPlayerState.BUFFERING, MediaPlayerModuleBase.MediaPlayerState.STARTED)) {
                        MediaPlayerModuleBase.MediaPlayerState bufferingState = ((PlayerChoreographerEvent.MediaPlayerStateChange) event).state;
                        switch (bufferingState) {
                        case BUFFERING:
                            isBuffering.set(true);
                            break;
                        case STARTED:
                            isBuffering.set(false);
                            break;
                        default:
                            throw new IllegalStateException(String.format(Locale.US, "Unexpected state: %s", bufferingState));
                        }
                    }
                }
            }

            /**
             * Common parent of both media player states: it owns the player for the selected
             * stream, initialising it on entry and stopping it on exit, and holds the retry and
             * blacklisting logic for playback errors.
             */
            abstract class MediaPlayer extends State<PlayerChoreographerEvent> {
                /**
                 * First progress position seen by this instance; each new media player state
                 * starts with null.
                 */
                @Nullable
                private Duration startPosition;

                protected final StreamHolder streamHolder;

                public MediaPlayer(StreamHolder streamHolder) {
                    this.streamHolder = streamHolder;
                }

                @Override
                protected void onEnter() {
                    isBuffering.set(true);
                    actions.initMediaPlayer(streamHolder);
                }

                @Override
                protected void onExit() {
                    isBuffering.set(false);
                    actions.stopMediaPlayer();
                }

                /**
                 * Playback must move more than 5 seconds past the first reported position before
                 * the retry budget is restored. Example: a first Progress at 40 s sets the start;
                 * a report at 45 s is exactly 5 s ahead and resets nothing, while one at 45.5 s
                 * resets playbackRetry.
                 */
                protected final Optional<? extends StateTransition<PlayerChoreographerEvent>> handleProgress(PlayerChoreographerEvent.Progress event) {
                    Duration position = event.position;
                    if (startPosition == null)
                        startPosition = position;

                    if (position.minus(startPosition).isLongerThan(Duration.standardSeconds(5)))
                        playbackRetry.reset();

                    return stay;
                }

                /**
                 * A delay is drawn before blacklisting, so every error uses up one attempt. The
                 * failed CDN server, when the selector works with servers, or otherwise the stream
                 * is blacklisted, then WaitForStream repeats selection after the delay; with no
                 * delay left, the session stops with ConnectionError.
                 */
                Optional<? extends StateTransition<PlayerChoreographerEvent>> handleError() {
                    Optional<Duration> delay = playbackRetry.nextDelay();

                    if (streamSelector.needsCdnServer()) {
                        cdnSelector.blackListCdnServer(streamHolder.cdnServer);
                    } else {
                        streamSelector.blackListStream(streamHolder);
                    }

                    if (delay.isPresent()) {
                        return goTo(new WaitForStream(delay.get()));
                    } else {
                        errorState.set(new ErrorState.ConnectionError());
                        return goTo(new Stopped());
                    }
                }

                /**
                 * Track and renderer requests go straight to actions and are accepted in any child
                 * that passes them up.
                 */
                Optional<? extends StateTransition<PlayerChoreographerEvent>> handleSelectTrack(PlayerChoreographerEvent.SelectTrack event) {
                    actions.selectTrack(event.trackSelection);
                    return stay;
                }

                Optional<? extends StateTransition<PlayerChoreographerEvent>> handleSelectDefaultTrack(PlayerChoreographerEvent.SelectDefaultTrack event) {
                    actions.selectDefaultTrack(event.trackType);
                    return stay;
                }

                Optional<? extends StateTransition<PlayerChoreographerEvent>> handleDisableRenderer(PlayerChoreographerEvent.DisableRenderer event) {
                    actions.disableRenderer(event.trackType);
                    return stay;
                }
            }

            /**
             * Entered when UMS reports content that cannot be played; buffering is shown while
             * waiting, and an Online passed up to Ums ends the wait in a new Ready.
             */
            class WaitForSupportedContent extends State<PlayerChoreographerEvent> {
                /**
                 * Each instance schedules its own timeout event and onEvent compares by identity,
                 * so a timeout left over from an earlier wait is passed up to Ums and ignored
                 * instead of ending this one.
                 */
                private final PlayerChoreographerEvent.WaitForContentTimedOut timeoutEvent = new PlayerChoreographerEvent.WaitForContentTimedOut();

                private WaitForSupportedContent() {
                }

                @Override protected void onEnter() {
                    isBuffering.set(true);
                    actions.scheduleEvent(timeoutEvent, WaitingForSupportedContentTimeout);
                }

                /**
                 * The scheduled timeout is not withdrawn here; a late one is passed to Ums, which
                 * stays.
                 */
                @Override protected void onExit() {
                    isBuffering.set(false);
                }

                @Override protected Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(PlayerChoreographerEvent event) {
                    if (event == timeoutEvent) {
                        return handleWaitForContentTimedOut();
                    } else if (event instanceof PlayerChoreographerEvent.ContentNotPlayable) {
                        return stay;
                    }
                    return unhandled;
                }

                /**
                 * Stopping also disconnects from UMS through Ums.onExit.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> handleWaitForContentTimedOut() {
                    errorState.set(new ErrorState.ContentNotPlayable());
                    return goTo(new Stopped());
                }
            }

            /**
             * Live-only wait after Offline that keeps the UMS connection open; an Online passed up
             * to Ums enters a new Ready.
             */
            class WaitForOnline extends State<PlayerChoreographerEvent> {
                private WaitForOnline() {
                }

                @Override protected void onEnter() {
                    playState.set(new PlayState.WaitForContent());
                }

                @Override protected Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(PlayerChoreographerEvent event) {
                    // Without this, a repeated Offline would reach Ums and re-enter this state.
                    if (event instanceof PlayerChoreographerEvent.Offline) {
                        return stay;  // ignored
                    }
                    return unhandled;
                }
            }

            /**
             * Picks and checks a stream before any player exists, through a chain of
             * self-scheduled events: an optional SelectCdnServer, then SelectStream, then
             * CheckStream, whose StreamStatus answer starts the media player, retries the check or
             * stops.
             */
            final class WaitForStream extends State<PlayerChoreographerEvent> {
                /**
                 * Delay before the first selection event: zero when entered from Ready, and the
                 * playback retry delay when entered after a player error.
                 */
                private final Duration streamSelectDelay;
                @Nullable
                private CdnServerHolder cdnServer;
                private StreamHolder selectedStream;

                WaitForStream() {
                    this(Duration.ZERO);
                }

                WaitForStream(Duration streamSelectDelay) {
                    this.streamSelectDelay = streamSelectDelay;
                }

                @Override
                protected final void onEnter() {
                    isBuffering.set(true);
                    if (streamSelector.needsCdnServer()) {
                        actions.scheduleEvent(new PlayerChoreographerEvent.SelectCdnServer(), this.streamSelectDelay);
                    } else {
                        actions.scheduleEvent(new PlayerChoreographerEvent.SelectStream(), this.streamSelectDelay);
                    }
                }

                @Override
                protected final void onExit() {
                    isBuffering.set(false);
                }

                /**
                 * StreamStatus answers are compared with ==. Play and Pause only update the goal,
                 * except that a live Pause leaves for PausedLive; Online is absorbed so that Ready
                 * does not restart selection midway.
                 */
                @Override protected final Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(PlayerChoreographerEvent event) {
                    if (event == PlayerChoreographerEvent.StreamStatus.OK) {
                        return start();
                    } else if (event == PlayerChoreographerEvent.StreamStatus.Retry) {
                        return scheduleCheckStream();
                    } else if (event == PlayerChoreographerEvent.StreamStatus.NoContent) {
                        return this.error();
                    } else if (event instanceof PlayerChoreographerEvent.CheckStream) {
                        return checkStream();
                    } else if (event instanceof PlayerChoreographerEvent.SelectCdnServer) {
                        return selectCdnServer();
                    } else if (event instanceof PlayerChoreographerEvent.SelectStream) {
                        return selectStream();
                    } else if (event instanceof PlayerChoreographerEvent.Play) {
                        return play(event);
                    } else if (event instanceof PlayerChoreographerEvent.Pause) {
                        return pause(event);
                    } else if (event instanceof PlayerChoreographerEvent.Online) {
                        return stay;
                    }
                    return unhandled;
                }

                /**
                 * Live requires a Play goal here, which holds because a live Pause during
                 * selection has already left for PausedLive; recorded passes the goal on to
                 * MediaPlayerRecorded, which picks playing or paused after PREPARED.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> start() {
                    switch (contentType) {
                        case LIVE:
                            Preconditions.checkState(Ums.this.targetState instanceof PlayerChoreographerEvent.Play);
                            return goTo(new MediaPlayerLive(selectedStream));
                        case RECORDED:
                            return goTo(new MediaPlayerRecorded(selectedStream));
                        default:
                            throw new IllegalStateException(String.format(Locale.US, "Unexpected contentType: %s", contentType));
                    }
                }

                /**
                 * Initializing and Measuring poll again every 100 ms without using a retry;
                 * Selected keeps the server and moves straight to stream selection; Exhausted and
                 * NoneAvailable draw on the shared playback retry and stop with ConnectionError
                 * once it runs out.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> selectCdnServer() {
                    CdnSelectorResult cdnResult = cdnSelector.getCdnServer();
                    switch (cdnResult.resultReason) {
                    case Initializing:
                    case Measuring:
                        actions.scheduleEvent(new PlayerChoreographerEvent.SelectCdnServer(), Duration.millis(100));
                        return stay;
                    case Selected:
                        cdnServer = cdnResult.cdnServer;
                        actions.scheduleEvent(new PlayerChoreographerEvent.SelectStream(), Duration.ZERO);
                        return stay;
                    case Exhausted:
                    case NoneAvailable:
                        Optional<Duration> delay = playbackRetry.nextDelay();
                        if (delay.isPresent()) {
                            actions.scheduleEvent(new PlayerChoreographerEvent.SelectCdnServer(), delay.get());
                            return stay;
                        } else {
                            return this.error();
                        }
                    default:
                        throw new IllegalStateException(String.format(Locale.US, "Unsupported CdnResultReason: %s", cdnResult.resultReason));
                    }
                }

                /**
                 * selectProviderAndStream receives the CDN server chosen above, or null when none
                 * was needed; the check is then scheduled at once.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> selectStream() {
                    selectedStream = streamSelector.selectProviderAndStream(cdnServer);
                    actions.scheduleEvent(new PlayerChoreographerEvent.CheckStream(), Duration.ZERO);
                    return stay;
                }

                /**
                 * A Retry answer checks the same selected stream again after one second, without
                 * picking a new one.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> scheduleCheckStream() {
                    actions.scheduleEvent(new PlayerChoreographerEvent.CheckStream(), Duration.standardSeconds(1));
                    return stay;
                }

                private Optional<? extends StateTransition<PlayerChoreographerEvent>> checkStream() {
                    actions.checkStream(selectedStream);
                    return stay;
                }

                private Optional<? extends StateTransition<PlayerChoreographerEvent>> play(PlayerChoreographerEvent event) {
                    Ums.this.targetState = event;
                    return stay;  // is started after stream success
                }

                /**
                 * Recorded stays here because the player is still prepared and then opened paused;
                 * live drops the selection and waits in PausedLive.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> pause(PlayerChoreographerEvent event) {
                    Ums.this.targetState = event;
                    switch (contentType) {
                        case LIVE:
                            return goTo(new PausedLive());
                        case RECORDED:
                            return stay;
                        default:
                            throw new IllegalStateException(String.format(Locale.US, "Unexpected contentType: %s", contentType));
                    }
                }

                /**
                 * Shared by a NoContent answer and by running out of CDN retries.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> error() {
                    errorState.set(new ErrorState.ConnectionError());
                    return goTo(new Stopped());
                }
            }

            /**
             * Online session: the stream module is handed to the selector in the constructor,
             * before the transition, and the stored goal is replayed as an event on entry so that
             * Play or Pause decides the next child. Mute, UnMute and later Online updates are
             * handled here for all nested states that pass them up.
             */
            class Ready extends State<PlayerChoreographerEvent> {
                public Ready(InboundUmsMessage.StreamModule streamModule) {
                    streamSelector.setStreamModule(streamModule);
                }

                @Override protected void onEnter() {
                    isBuffering.set(false);
                    playState.set(new PlayState.Ready());
                    // With zero delay the goal comes back through handle: Play and Pause reach
                    // handlePlayPause, while Connect is passed up to Ums and ignored, leaving the
                    // session idle in Ready.
                    actions.scheduleEvent(Ums.this.targetState, Duration.ZERO);
                }

                /**
                 * Buffering is shown again while Ums stays active outside Ready; Ums.onExit clears
                 * it when the session ends.
                 */
                @Override protected void onExit() {
                    isBuffering.set(true);
                }

                @Override protected Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(PlayerChoreographerEvent event) {
                    if (event instanceof PlayerChoreographerEvent.Play || event instanceof PlayerChoreographerEvent.Pause) {
                        return handlePlayPause(event);
                    } else if (event instanceof PlayerChoreographerEvent.Online) {
                        return updateStreamModule(((PlayerChoreographerEvent.Online)event).module);
                    } else if (event instanceof PlayerChoreographerEvent.Mute) {
                        return handleMute();
                    } else if (event instanceof PlayerChoreographerEvent.UnMute) {
                        return handleUnMute();
                    }
                    return unhandled;
                }

                public Optional<? extends StateTransition<PlayerChoreographerEvent>> handleMute() {
                    actions.mute();
                    return stay;
                }

                public Optional<? extends StateTransition<PlayerChoreographerEvent>> handleUnMute() {
                    actions.unMute();
                    return stay;
                }

                /**
                 * A module update restarts stream selection only when the selector reports it
                 * needs one, and a live Pause or Connect goal keeps the current state. Example:
                 * playing recorded content, a module that needs selection moves to a new
                 * WaitForStream, which stops the current player.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> updateStreamModule(InboundUmsMessage.StreamModule streamModule) {
                    streamSelector.setStreamModule(streamModule);
                    return streamSelector.needsStreamSelect() ? transitionAfterStreamUpdate(Ums.this.targetState) : stay;
                }

                /**
                 * A Play or Pause that reaches Ready becomes the goal; for example a recorded
                 * Pause goes to WaitForStream and later opens PausedRecorded, while a live Pause
                 * goes to PausedLive without selecting a stream.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> handlePlayPause(PlayerChoreographerEvent event) {
                    Ums.this.targetState = event;
                    return transitionForEvent(Ums.this.targetState);
                }

                private Optional<? extends StateTransition<PlayerChoreographerEvent>> transitionForEvent(PlayerChoreographerEvent event) {
                    if (event instanceof PlayerChoreographerEvent.Connect) {
                        return stay;  // should not be here
                    } else if (contentType.equals(ContentType.LIVE) && event instanceof PlayerChoreographerEvent.Pause) {
                        return goTo(new PausedLive());
                    } else if (event instanceof PlayerChoreographerEvent.Play || event instanceof PlayerChoreographerEvent.Pause) {
                        return goTo(new WaitForStream());  // select and check a stream, then move to the media player
                    } else {
                        throw new IllegalStateException("Only Connect, Play, Pause events accepted here.");
                    }
                }

                /**
                 * Differs from transitionForEvent only for a live Pause, which keeps the current
                 * state instead of entering PausedLive.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> transitionAfterStreamUpdate(PlayerChoreographerEvent event) {
                    if (event instanceof PlayerChoreographerEvent.Connect) {
                        return stay;
                    } else if (contentType.equals(ContentType.LIVE) && event instanceof PlayerChoreographerEvent.Pause) {
                        return stay;
                    } else if (event instanceof PlayerChoreographerEvent.Play || event instanceof PlayerChoreographerEvent.Pause) {
                        return goTo(new WaitForStream());  // select and check a stream, then move to the media player
                    } else {
                        throw new IllegalStateException("Only Connect, Play, Pause events accepted here.");
                    }
                }
            }
        }
    }
}
