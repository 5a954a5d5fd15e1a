/*
 * Adapts the public player API for one player id onto a PlayerFragment that owns the underlying
 * choreographer. Commands check that the fragment reports this id as initialized and then forward
 * to playerFragment.choreographer(playerId), so initWithContent must come first. attach() wires
 * the listeners and the optional view into the choreographer's binding properties through a
 * Binder, with every callback run through one shared executor, and detach() drops all of those
 * subscriptions. Listeners and the view therefore need to be set before attach: the play and error
 * handlers capture the listeners present at that moment, while the other callbacks read the
 * listener fields each time they fire.
 */
package tv.velbedex.player.android.internal.player;

import android.content.Context;
import android.view.Surface;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.joda.time.LocalDate;

import quince.MoreObjects;
import quince.Optional;
import quince.Preconditions;

import tv.velbedex.binding.Binder;
import tv.velbedex.binding.ChangeListener;
import tv.velbedex.binding.Property;
import tv.velbedex.binding.ReadonlyProperty;
import tv.velbedex.binding.SimpleProperty;
import tv.velbedex.binding.ValueEventListener;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.player.Defaults;
import tv.velbedex.player.R;
import tv.velbedex.player.android.internal.ui.LogoHandler;
import tv.velbedex.player.android.internal.ui.LogoLayout;
import tv.velbedex.player.api.BufferingListener;
import tv.velbedex.player.api.ChatAndSocialStreamData;
import tv.velbedex.player.api.ErrorListener;
import tv.velbedex.player.api.LogoClickListener;
import tv.velbedex.player.api.MediaTrackChangeListener;
import tv.velbedex.player.api.MetaData;
import tv.velbedex.player.api.MetaDataListener;
import tv.velbedex.player.api.PlayerListener;
import tv.velbedex.player.api.PlayerView;
import tv.velbedex.player.api.ProgressListener;
import tv.velbedex.player.api.ViewerCountListener;
import tv.velbedex.player.api.trackselection.MediaFormat;
import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.api.trackselection.MediaTrackGroupHolder;
import tv.velbedex.player.api.trackselection.MediaTrackSelection;
import tv.velbedex.player.internal.ErrorState;
import tv.velbedex.player.internal.ErrorStateHandler;
import tv.velbedex.player.internal.ErrorStateHandlerImpl;
import tv.velbedex.player.internal.PlayState;
import tv.velbedex.player.internal.PlayStateHandler;
import tv.velbedex.player.internal.PlayStateHandlerImpl;
import tv.velbedex.player.internal.PlayerChoreographer;
import tv.velbedex.player.internal.PrivatePlayerApiListener;
import tv.velbedex.player.internal.PrivateVelbedexPlayer;
import tv.velbedex.player.internal.RenderSurfaceListener;
import tv.velbedex.player.internal.listener.NoOpBufferingListener;
import tv.velbedex.player.internal.listener.NoOpLogoClickListener;
import tv.velbedex.player.internal.listener.NoOpMediaTrackChangeListener;
import tv.velbedex.player.internal.listener.NoOpMetaDataListener;
import tv.velbedex.player.internal.listener.NoOpProgressListener;
import tv.velbedex.player.internal.listener.NoOpViewerCountListener;
import tv.velbedex.player.internal.listener.NotSetErrorListener;
import tv.velbedex.player.internal.listener.NotSetPlayerListener;
import tv.velbedex.player.internal.mediaplayer.SubtitleHolder;
import tv.velbedex.player.internal.mediaplayer.VideoSize;
import tv.velbedex.ums.InboundUmsMessage;

final class VelbedexPlayerAndroid implements PrivateVelbedexPlayer {

    /**
     * Executor that every binding callback is delivered on; it is static, so all player instances
     * share it.
     */
    private final static Executor uiExecutor = new MainThreadExecutor();

    /**
     * Collects each subscription made in attach so that detach can cancel them all with a single
     * unsubscribe call.
     */
    private final Binder binder = new Binder();
    /**
     * Turns the view's surface callbacks into a property; created once per player and reused
     * across attaches.
     */
    private final RenderSurfaceListenerAndroid renderSurfaceListener = new RenderSurfaceListenerAndroid();
    /**
     * Set only through setPlayerView, which accepts only PlayerViewBase instances; while null,
     * attach skips the surface and aspect-ratio wiring.
     */
    @Nullable private PlayerView<Surface> playerView;
    /**
     * Both this and subtitleOutput are derived from the view in setPlayerView and cleared with it;
     * while null, attach makes no logo or subtitle subscription.
     */
    @Nullable private LogoHandler logoHandler;
    @Nullable private SubtitleOutputDelegate subtitleOutput;

    /**
     * The player and error listeners start as NotSet sentinels that failIfNoMandatoryListeners
     * detects; their setters require a non-null value.
     */
    private PlayerListener playerListener = new NotSetPlayerListener();
    private ErrorListener errorListener = new NotSetErrorListener();
    /**
     * The optional listeners start as no-op implementations, and their setters fall back to a
     * fresh no-op when given null, so the callbacks in attach can call them without null checks.
     */
    private ProgressListener progressListener = new NoOpProgressListener();
    private ViewerCountListener viewerCountListener = new NoOpViewerCountListener();
    private MetaDataListener metaDataListener = new NoOpMetaDataListener();
    private BufferingListener bufferingListener = new NoOpBufferingListener();
    private LogoClickListener logoClickListener = new NoOpLogoClickListener();
    private MediaTrackChangeListener mediaTrackChangeListener = new NoOpMediaTrackChangeListener();
    /**
     * Optional; if still null at attach, a delegating listener built on the error listener is used
     * instead.
     */
    @Nullable private PrivatePlayerApiListener privatePlayerApiListener;

    private final Context context;
    private final PlayerFragment playerFragment;
    private final String playerId;
    private final String playerSdkKey;
    private final int appId;
    @Nullable
    private final String customUmsHost;

    /**
     * Stores the shared fragment and the identity and credentials that initWithContent later
     * passes to it; nothing is created in the fragment until then.
     */
    VelbedexPlayerAndroid(Context context, PlayerFragment playerFragment, String playerId, int appId, String playerSdkKey, @Nullable String customUmsHost) {
        // When the build-time defaults are active they override the given app id and drop the custom UMS host
        this.appId = Defaults.defaultFlag ? Defaults.defaultValue : appId;
        this.customUmsHost = Defaults.defaultFlag ? null : customUmsHost;
        this.playerSdkKey = playerSdkKey;
        this.playerId = playerId;
        this.context = context;
        this.playerFragment = playerFragment;
    }

    /**
     * Detaches first, so subscriptions from an earlier attach and any fragment-side attachment for
     * this id are dropped before the fragment initializes the player with the new content; attach
     * must be called again afterwards.
     */
    @Override
    public final void initWithContent(ContentDescriptor contentDescriptor) {
        detach();
        playerFragment.initPlayer(playerId, context, appId, playerSdkKey, contentDescriptor, customUmsHost);
    }

    /**
     * Forwards to this id's choreographer; like each choreographer command in this class, it
     * throws IllegalStateException before initWithContent.
     */
    @Override
    public final void setPassword(@Nullable String password) {
        checkInitState();
        playerFragment.choreographer(playerId)
                .setPassword(password);
    }

    @Override
    public final void setBirthDate(@Nullable Calendar calendar) {
        checkInitState();
        // Only the calendar's date fields are kept: LocalDate.fromCalendarFields takes year, month
        // and day, so time of day and zone are dropped; null clears the value.
        playerFragment.choreographer(playerId)
                .setBirthDate(calendar == null ? null : LocalDate.fromCalendarFields(calendar));
    }

    @Override
    public final void setHash(@Nullable String hash) {
        checkInitState();
        playerFragment.choreographer(playerId)
                .setHash(hash);
    }

    /**
     * Accepts only PlayerViewBase, and any other implementation throws IllegalStateException; null
     * clears the view, logo handler and subtitle delegate together. attach reads these fields once
     * to decide which subscriptions to make, so a view set after attach gets no surface wiring
     * until the next attach.
     */
    @Override
    public final void setPlayerView(@Nullable PlayerView playerView) {
        if (playerView != null) {
            if (playerView instanceof PlayerViewBase) {
                this.playerView = (PlayerViewBase) playerView;
                PlayerViewBase playerViewBase = (PlayerViewBase) playerView;
                // The logo layout is looked up by id inside the supplied view and wrapped in a new
                // handler each time a view is set.
                LogoLayout logoLayout = (LogoLayout) playerViewBase.findViewById(
                        R.id.logo_layout);
                logoHandler = new LogoHandler(logoLayout);
                subtitleOutput = playerViewBase.getSubtitleDelegate();
            } else {
                throw new IllegalStateException(String.format(Locale.ENGLISH,
                        "Provided PlayerView: %s is not compatible. Use tv.velbedex.player.android.PlayerView here.",
                        playerView.toString()));
            }
        } else {
            this.playerView = null;
            logoHandler = null;
            subtitleOutput = null;
        }
    }

    @Override
    public final void setLogoClickListener(@Nullable LogoClickListener logoClickListener) {
        this.logoClickListener = MoreObjects.firstNonNull(logoClickListener, new NoOpLogoClickListener());
    }

    @Override
    public final void setSessionId(@Nullable String sessionId) {
        checkInitState();
        playerFragment.choreographer(playerId).setSessionId(sessionId);
    }

    /**
     * Mandatory before attach; null is rejected here rather than surfacing later as a missing
     * listener.
     */
    @Override
    public final void setPlayerListener(PlayerListener playerListener) {
        this.playerListener = Preconditions.checkNotNull(playerListener);
    }

    @Override
    public final void setErrorListener(ErrorListener errorListener) {
        this.errorListener = Preconditions.checkNotNull(errorListener);
    }

    /**
     * Optional override for the private API listener; if it is never set, attach falls back to a
     * delegate over the error listener.
     */
    @Override
    public final void setPrivatePlayerApiListener(PrivatePlayerApiListener listener) {
        this.privatePlayerApiListener = Preconditions.checkNotNull(listener);
    }

    @Override
    public final void setProgressListener(@Nullable ProgressListener progressListener) {
        this.progressListener = MoreObjects.firstNonNull(progressListener, new NoOpProgressListener());
    }

    @Override
    public final void setViewerCountListener(@Nullable ViewerCountListener viewerCountListener) {
        this.viewerCountListener = MoreObjects.firstNonNull(viewerCountListener, new NoOpViewerCountListener());
    }

    @Override
    public final void setMetaDataListener(MetaDataListener metaDataListener) {
        this.metaDataListener = MoreObjects.firstNonNull(metaDataListener, new NoOpMetaDataListener());
    }

    @Override
    public final void setBufferingListener(BufferingListener bufferingListener) {
        this.bufferingListener = MoreObjects.firstNonNull(bufferingListener, new NoOpBufferingListener());
    }

    @Override
    public final void setMediaTracksChangeListener(MediaTrackChangeListener mediaTrackChangeListener) {
        this.mediaTrackChangeListener = MoreObjects.firstNonNull(mediaTrackChangeListener, new NoOpMediaTrackChangeListener());
    }

    /**
     * Initialization state lives in the fragment keyed by playerId, so two player objects with the
     * same id see the same state.
     */
    @Override
    public final boolean isInitialized() {
        return playerFragment.isInitialized(playerId);
    }

    @Override
    public final void connect() {
        checkInitState();
        playerFragment.choreographer(playerId).connect();
    }

    @Override
    public final void play() {
        checkInitState();
        playerFragment.choreographer(playerId).startPlayback();
    }

    @Override
    public final void pause() {
        checkInitState();
        playerFragment.choreographer(playerId).pausePlayback();
    }

    /**
     * The position is passed through unchanged, in milliseconds.
     */
    @Override
    public final void seek(long positionMs) {
        checkInitState();
        playerFragment.choreographer(playerId).seek(positionMs);
    }

    @Override
    public final void stop() {
        checkInitState();
        playerFragment.choreographer(playerId).stopPlayback();
    }

    @Override
    public final void disconnect() {
        checkInitState();
        playerFragment.choreographer(playerId).disconnect();
    }

    @Override
    public final void clearError() {
        checkInitState();
        playerFragment.choreographer(playerId).clearError();
    }

    @Override
    public final void mute() {
        checkInitState();
        playerFragment.choreographer(playerId).mute();
    }

    @Override
    public final void unMute() {
        checkInitState();
        playerFragment.choreographer(playerId).unMute();
    }

    /**
     * The indices may be null and are forwarded as they are, together with the track.
     */
    @Override
    public final void selectTrackForRenderer(MediaTrack selectedTrack, @Nullable int[] indices) {
        checkInitState();
        playerFragment.choreographer(playerId).selectTrackForRenderer(selectedTrack, indices);
    }

    @Override
    public final void selectDefaultTrack(MediaTrack.TrackType type) {
        checkInitState();
        playerFragment.choreographer(playerId).selectDefaultTrack(type);
    }

    @Override
    public final void disableRenderer(MediaTrack.TrackType rendererTrackType) {
        checkInitState();
        playerFragment.choreographer(playerId).disableRenderer(rendererTrackType);
    }

    /**
     * Needs an initialized player and both mandatory listeners. attach itself does not remove
     * earlier subscriptions; only detach, including the call inside initWithContent, does.
     */
    @Override
    public final void attach() {
        checkInitState();
        failIfNoMandatoryListeners();

        // Without an explicit private listener, a delegating wrapper around the public error
        // listener is used.
        final PrivatePlayerApiListener privatePlayerApiListener = MoreObjects.firstNonNull(
                this.privatePlayerApiListener,
                new PrivatePlayerApiListener.DelegatingPrivatePlayerApiListener(errorListener));
        // The handlers are built once per attach from the listeners current at this point, so
        // replacing the player or error listener later has no effect until the next attach.
        final PlayStateHandler playStateHandler = new PlayStateHandlerImpl(playerListener);
        final ErrorStateHandler errorStateHandler = new ErrorStateHandlerImpl(errorListener, privatePlayerApiListener);

        // Every property subscribed below comes from the choreographer registered for this id in
        // the fragment.
        final PlayerChoreographer.PlayerChoreographerBinding binding = playerFragment.choreographer(playerId).binding;
        binder.subscribe(binding.playState, new ChangeListener<PlayState>() {
            @Override
            public void onChange(PlayState playState) {
                // The play state dispatches itself to the handler, which turns it into
                // PlayerListener calls.
                playState.apply(playStateHandler);
            }
        }, uiExecutor);
        binder.subscribe(binding.errorState, new ChangeListener<ErrorState>() {
            @Override
            public void onChange(ErrorState errorState) {
                errorState.apply(errorStateHandler);
            }
        }, uiExecutor);

        // An absent count is reported through the disabled callback rather than as a zero count;
        // the total-viewer subscription below follows the same rule.
        binder.subscribe(binding.viewers, new ChangeListener<Optional<Long>>() {
            @Override
            public void onChange(Optional<Long> viewers) {
                if (viewers.isPresent()) {
                    viewerCountListener.onCurrentViewersUpdated(viewers.get());
                } else {
                    viewerCountListener.onCurrentViewersDisabled();
                }
            }
        }, uiExecutor);

        binder.subscribe(binding.allViewers, new ChangeListener<Optional<Long>>() {
            @Override
            public void onChange(Optional<Long> allViewers) {
                if (allViewers.isPresent()) {
                    viewerCountListener.onTotalViewersUpdated(allViewers.get());
                } else {
                    viewerCountListener.onTotalViewersDisabled();
                }
            }
        }, uiExecutor);

        // No callback is made for absent metadata.
        binder.subscribe(binding.metaData, new ChangeListener<Optional<MetaData>>() {
            @Override
            public void onChange(Optional<MetaData> metaData) {
                if (metaData.isPresent()) {
                    metaDataListener.onMetaData(metaData.get());
                }
            }
        }, uiExecutor);

        // Unlike metadata, absent chat and social data is reported through the disabled callback.
        binder.subscribe(binding.chatAndSocialStreamData, new ChangeListener<Optional<ChatAndSocialStreamData>>() {
            @Override
            public void onChange(Optional<ChatAndSocialStreamData> chatAndSocialStreamData) {
                if (chatAndSocialStreamData.isPresent()) {
                    metaDataListener.onChatAndSocialStreamData(chatAndSocialStreamData.get());
                } else {
                    metaDataListener.onChatAndSocialStreamDisabled();
                }
            }
        }, uiExecutor);

        // Positions reach the listener as milliseconds via getMillis; for example, a 90-second
        // position arrives as 90000.
        binder.subscribe(binding.currentPosition, new ChangeListener<Duration>() {
            @Override
            public void onChange(Duration position) {
                progressListener.onPositionUpdated(position.getMillis());
            }
        }, uiExecutor);
        binder.subscribe(binding.mediaDuration, new ChangeListener<Optional<Duration>>() {
            @Override
            public void onChange(Optional<Duration> duration) {
                if (duration.isPresent()) {
                    progressListener.onDurationUpdated(duration.get().getMillis());
                } else {
                    progressListener.onDurationDisabled();
                }
            }
        }, uiExecutor);
        // Each change maps true to a started callback and false to a stopped callback.
        binder.subscribe(binding.isBuffering, new ChangeListener<Boolean>() {
            @Override
            public void onChange(Boolean isBuffering) {
                if (isBuffering) {
                    bufferingListener.onBufferingStarted();
                } else {
                    bufferingListener.onBufferingStopped();
                }
            }
        }, uiExecutor);
        // Only a change to true is reported; a change back to false produces no callback.
        binder.subscribe(binding.isCompleted, new ChangeListener<Boolean>() {
            @Override
            public void onChange(Boolean isCompleted) {
                if (isCompleted) {
                    progressListener.onCompleted();
                }
            }
        }, uiExecutor);
        // Absent track groups produce no callback.
        binder.subscribe(binding.mediaTrackGroups, new ChangeListener<Optional<MediaTrackGroupHolder>>() {
            @Override
            public void onChange(Optional<MediaTrackGroupHolder> mediaTrackGroupsHolder) {
                if (mediaTrackGroupsHolder.isPresent()) {
                    mediaTrackChangeListener.onMediaTracksChanged(mediaTrackGroupsHolder.get());
                }
            }
        }, uiExecutor);
        // orNull turns an absent selection into null, so for this and the audio and text
        // selections below the listener receives null when nothing is selected.
        binder.subscribe(binding.selectedVideoTrack, new ChangeListener<Optional<MediaTrackSelection>>() {
            @Override
            public void onChange(Optional<MediaTrackSelection> mediaTrackSelectionOptional) {
                mediaTrackChangeListener.onVideoTrackSelectionChanged(mediaTrackSelectionOptional.orNull());
            }
        }, uiExecutor);
        binder.subscribe(binding.selectedAudioTrack, new ChangeListener<Optional<MediaTrackSelection>>() {
            @Override
            public void onChange(Optional<MediaTrackSelection> mediaTrackSelectionOptional) {
                mediaTrackChangeListener.onAudioTrackSelectionChanged(mediaTrackSelectionOptional.orNull());
            }
        }, uiExecutor);
        binder.subscribe(binding.selectedTextTrack, new ChangeListener<Optional<MediaTrackSelection>>() {
            @Override
            public void onChange(Optional<MediaTrackSelection> mediaTrackSelectionOptional) {
                mediaTrackChangeListener.onTextTrackSelectionChanged(mediaTrackSelectionOptional.orNull());
            }
        }, uiExecutor);
        // An absent video format produces no callback.
        binder.subscribe(binding.selectedVideoFormat, new ChangeListener<Optional<MediaFormat>>() {
            @Override
            public void onChange(Optional<MediaFormat> videoFormat) {
                if (videoFormat.isPresent()) {
                    mediaTrackChangeListener.onVideoFormatChanged(videoFormat.get());
                }
            }
        }, uiExecutor);

        // View-related wiring happens only when a view was set before attach.
        if (playerView != null) {
            // The view reports surface availability to renderSurfaceListener, whose property is
            // then fed to the fragment's surface handler, so surface appear and disappear events
            // reach the player for this id.
            playerView.setRenderSurfaceListener(renderSurfaceListener);
            binder.subscribe(renderSurfaceListener.getSurfaceProperty(),
                    playerFragment.surfaceChangeHandler(playerId),
                    uiExecutor);
            binder.subscribe(binding.videoSize, new ChangeListener<Optional<VideoSize>>() {
                @Override
                public void onChange(Optional<VideoSize> videoSize) {
                    // The field is read when the callback fires, so clearing the view with
                    // setPlayerView(null) after attach makes this return early instead of touching
                    // a removed view.
                    if (playerView == null) {
                        return;
                    }
                    if (videoSize.isPresent()) {
                        // The aspect ratio comes from the video size; an absent size resets the
                        // view's ratio.
                        playerView.setAspectRatio(videoSize.get().getAspectRatio());
                    } else {
                        playerView.resetAspectRatio();
                    }
                }
            }, uiExecutor);
        }

        if (logoHandler != null) {
            // The click listener is handed over now, so a listener set after attach is not seen by
            // this handler.
            logoHandler.setLogoClickListener(logoClickListener);
            binder.subscribe(binding.logos, new ChangeListener<Optional<List<InboundUmsMessage.Logo>>>() {
                @Override
                public void onChange(Optional<List<InboundUmsMessage.Logo>> imageFormatOptional) {
                    // Same late-clearing guard as for the view: setPlayerView(null) after attach
                    // nulls this field.
                    if (logoHandler != null) {
                        logoHandler.updateLogos(imageFormatOptional);
                    }
                }
            }, uiExecutor);
        }

        if (subtitleOutput != null) {
            // Subtitles arrive as events rather than as a state value, so they use a
            // ValueEventListener.
            binder.subscribe(binding.subtitleEvent, new ValueEventListener<SubtitleHolder>() {
                @Override
                public void onEvent(SubtitleHolder event) {
                    if (subtitleOutput != null) {
                        subtitleOutput.onSubtitles(event);
                    }
                }
            }, uiExecutor);
        }
    }

    /**
     * The NotSet sentinels mark listeners the caller never supplied; the player listener is
     * checked first, so when both are missing the message names PlayerListener.
     */
    private void failIfNoMandatoryListeners() {
        if (playerListener instanceof NotSetPlayerListener) {
            final String message = String.format(Locale.US,
                    "No %s has been set! Did you call void setPlayerListener(PlayerListener listener)?",
                    PlayerListener.class.getSimpleName());
            throw new IllegalStateException(message);
        }
        if (errorListener instanceof NotSetErrorListener) {
            final String message = String.format(Locale.US,
                    "No %s has been set! Did you call void setErrorListener(ErrorListener listener)?",
                    ErrorListener.class.getSimpleName());
            throw new IllegalStateException(message);
        }
    }

    /**
     * Unlike the commands, this does not require initialization: the fragment is told to detach
     * only when this id is initialized, but the binder subscriptions are dropped in every case,
     * which lets initWithContent call it on a fresh player.
     */
    @Override
    public final void detach() {
        if (isInitialized()) {
            playerFragment.detach(playerId);
        }
        binder.unsubscribe();
    }

    /**
     * Requires initialization; the fragment tears down the player for this id.
     */
    @Override
    public final void destroy() {
        checkInitState();
        playerFragment.destroy(playerId);
    }

    /**
     * Guard for the calls that reach the fragment's player for this id; the message points the
     * caller at initWithContent.
     */
    private void checkInitState() {
        if (!isInitialized()) {
            throw new IllegalStateException("Player is not initialized, did you call: void " +
                    "initWithContent(ContentDescriptor contentDescriptor)?");
        }
    }

    /**
     * Holds the latest render surface as an observable Optional: absent until the view reports
     * one, present while it exists, and absent again after it is destroyed.
     */
    static class RenderSurfaceListenerAndroid implements RenderSurfaceListener<Surface> {

        private final Property<Optional<Surface>> surfMap = SimpleProperty.create(Optional
                .<Surface>absent());

        /**
         * Private, but the enclosing class can still create it because it is nested.
         */
        private RenderSurfaceListenerAndroid() {}

        @Override
        public void onSurfaceAvailable(Surface surface) {
            surfMap.set(Optional.of(surface));
        }

        @Override
        public void onSurfaceDestroyed() {
            surfMap.set(Optional.<Surface>absent());
        }

        /**
         * Exposed read-only, so only the surface callbacks can change the value.
         */
        ReadonlyProperty<Optional<Surface>> getSurfaceProperty() {
            return surfMap;
        }
    }
}
