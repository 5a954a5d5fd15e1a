/*
 * Holds the listener set of a player and routes control calls to a lazily supplied
 * PlayerChoreographer, whose presence defines whether the player is initialized. Property and
 * control calls throw IllegalStateException until the supplier returns a choreographer, while
 * listener setters work at any time. attach checks that the two mandatory listeners were set, then
 * subscribes to each binding of the choreographer and turns each change into calls on the matching
 * listener through the given executor. detach removes these subscriptions through the same binder.
 */
package tv.velbedex.player.internal;

import java.util.Locale;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.joda.time.LocalDate;

import quince.MoreObjects;
import quince.Optional;
import quince.Preconditions;
import quince.Supplier;

import tv.velbedex.binding.Binder;
import tv.velbedex.binding.ChangeListener;
import tv.velbedex.player.api.BufferingListener;
import tv.velbedex.player.api.ChatAndSocialStreamData;
import tv.velbedex.player.api.ErrorListener;
import tv.velbedex.player.api.MetaData;
import tv.velbedex.player.api.MetaDataListener;
import tv.velbedex.player.api.PlayerListener;
import tv.velbedex.player.api.ProgressListener;
import tv.velbedex.player.api.ViewerCountListener;
import tv.velbedex.player.internal.listener.NoOpBufferingListener;
import tv.velbedex.player.internal.listener.NoOpMetaDataListener;
import tv.velbedex.player.internal.listener.NoOpProgressListener;
import tv.velbedex.player.internal.listener.NoOpViewerCountListener;
import tv.velbedex.player.internal.listener.NotSetErrorListener;
import tv.velbedex.player.internal.listener.NotSetPlayerListener;

public abstract class VelbedexPlayerBase<T> implements PrivateVelbedexPlayer {

    /**
     * Owns every subscription made in attach, so detach can remove them all with one call.
     */
    private final Binder binder = new Binder();
    /**
     * Placeholder types mark the two mandatory listeners as unset; attach checks for them by type.
     */
    private PlayerListener playerListener = new NotSetPlayerListener();
    private ErrorListener errorListener = new NotSetErrorListener();
    /**
     * The optional listeners default to no-op objects, so the change handlers can call them
     * without null checks.
     */
    private ProgressListener progressListener = new NoOpProgressListener();
    private ViewerCountListener viewerCountListener = new NoOpViewerCountListener();
    private MetaDataListener metaDataListener = new NoOpMetaDataListener();
    private BufferingListener bufferingListener = new NoOpBufferingListener();

    /**
     * Stays null unless set; attach then falls back to a delegate built from the error listener.
     */
    @Nullable
    private PrivatePlayerApiListener privatePlayerApiListener;

    private final Supplier<PlayerChoreographer<T>> choreographer;

    protected VelbedexPlayerBase(Supplier<PlayerChoreographer<T>> choreographer) {
        Preconditions.checkNotNull(choreographer);
        this.choreographer = choreographer;
    }


    // Properties

    @Override
    public void setPassword(@Nullable String password) {
        // Properties are forwarded straight to the choreographer, so they require initialization
        // and are not stored here.
        checkInitState();
        choreographer.get().setPassword(password);
    }

    @Override
    public void setBirthDate(@Nullable LocalDate birthday) {
        checkInitState();
        choreographer.get().setBirthDate(birthday);
    }

    @Override
    public void setHash(@Nullable String hash) {
        checkInitState();
        choreographer.get().setHash(hash);
    }

    @Override
    public void setSessionId(@Nullable String sessionId) {
        checkInitState();
        choreographer.get().setSessionId(sessionId);
    }

    // Listeners

    @Override
    public void setPlayerListener(PlayerListener playerListener) {
        // Null is rejected here, so the unset placeholder can only be replaced by a real listener.
        this.playerListener = Preconditions.checkNotNull(playerListener);
    }

    @Override
    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = Preconditions.checkNotNull(errorListener);
    }

    @Override
    public void setPrivatePlayerApiListener(PrivatePlayerApiListener privatePlayerApiListener) {
        this.privatePlayerApiListener = Preconditions.checkNotNull(privatePlayerApiListener);
    }

    @Override
    public void setProgressListener(@Nullable ProgressListener progressListener) {
        // Passing null resets the listener to a fresh no-op one rather than clearing it, which
        // keeps the handlers in attach free of null checks.
        this.progressListener = MoreObjects.firstNonNull(progressListener, new NoOpProgressListener());
    }

    @Override
    public void setViewerCountListener(@Nullable ViewerCountListener viewerCountListener) {
        this.viewerCountListener = MoreObjects.firstNonNull(viewerCountListener, new NoOpViewerCountListener());
    }

    @Override
    public void setMetaDataListener(MetaDataListener metaDataListener) {
        this.metaDataListener = MoreObjects.firstNonNull(metaDataListener, new NoOpMetaDataListener());
    }

    @Override
    public void setBufferingListener(BufferingListener bufferingListener) {
        this.bufferingListener = MoreObjects.firstNonNull(bufferingListener, new NoOpBufferingListener());
    }

    // Methods

    @Override
    public boolean isInitialized() {
        // Asks the supplier on every call, so the answer can change once the supplier starts
        // returning a choreographer.
        return choreographer.get() != null;
    }

    @Override
    public void connect() {
        checkInitState();
        // Control calls forward one-to-one; play, pause and stop map to the choreographer's
        // startPlayback, pausePlayback and stopPlayback.
        choreographer.get().connect();
    }

    @Override
    public void play() {
        checkInitState();
        choreographer.get().startPlayback();
    }

    @Override
    public void pause() {
        checkInitState();
        choreographer.get().pausePlayback();
    }

    @Override
    public void seek(Duration position) {
        checkInitState();
        choreographer.get().seek(position);
    }

    @Override
    public void stop() {
        checkInitState();
        choreographer.get().stopPlayback();
    }

    @Override
    public void disconnect() {
        checkInitState();
        choreographer.get().disconnect();
    }

    @Override
    public void clearError() {
        checkInitState();
        choreographer.get().clearError();
    }

    @Override
    public void mute() {
        checkInitState();
        choreographer.get().mute();
    }

    @Override
    public void unMute() {
        checkInitState();
        choreographer.get().unMute();
    }

    protected void attach(Executor executor) {
        checkInitState();

        failIfNoMandatoryListeners();

        // Only the error path needs a private listener; when none was set, one built from the
        // error listener is used.
        final PrivatePlayerApiListener apiListener = MoreObjects.firstNonNull(privatePlayerApiListener,
                new PrivatePlayerApiListener.DelegatingPrivatePlayerApiListener(errorListener));

        // The player and error listeners are captured in these handlers now, so replacing them
        // after attach has no effect until detach and a new attach. The other listeners are read
        // from their fields at each change and can be swapped at any time.
        final PlayStateHandler playStateHandler = new PlayStateHandlerImpl(playerListener);
        final ErrorStateHandler errorStateHandler = new ErrorStateHandlerImpl(errorListener, apiListener);

        final PlayerChoreographer.PlayerChoreographerBinding binding = choreographer.get().binding;

        // Every subscription passes the same executor, so all listener callbacks from this player
        // are dispatched through it.
        binder.subscribe(binding.playState, new ChangeListener<PlayState>() {
            @Override
            public void onChange(PlayState playState) {
                playState.apply(playStateHandler);
            }
        }, executor);

        binder.subscribe(binding.errorState, new ChangeListener<ErrorState>() {
            @Override
            public void onChange(ErrorState state) {
                state.apply(errorStateHandler);
            }
        }, executor);

        binder.subscribe(binding.viewers, new ChangeListener<Optional<Long>>() {
            @Override
            public void onChange(Optional<Long> viewers) {
                // An absent count means counting is disabled, which is reported through a separate
                // callback rather than as an update.
                if (viewers.isPresent()) {
                    viewerCountListener.onCurrentViewersUpdated(viewers.get());
                } else {
                    viewerCountListener.onCurrentViewersDisabled();
                }
            }
        }, executor);

        binder.subscribe(binding.allViewers, new ChangeListener<Optional<Long>>() {
            @Override
            public void onChange(Optional<Long> allViewers) {
                if (allViewers.isPresent()) {
                    viewerCountListener.onTotalViewersUpdated(allViewers.get());
                } else {
                    viewerCountListener.onTotalViewersDisabled();
                }
            }
        }, executor);

        binder.subscribe(binding.metaData, new ChangeListener<Optional<MetaData>>() {
            @Override
            public void onChange(Optional<MetaData> metaData) {
                // Absent metadata produces no callback, unlike the chat data below, where an
                // absent value is reported as disabled.
                if (metaData.isPresent()) {
                    metaDataListener.onMetaData(metaData.get());
                }
            }
        }, executor);

        binder.subscribe(binding.chatAndSocialStreamData, new ChangeListener<Optional<ChatAndSocialStreamData>>() {
            @Override
            public void onChange(Optional<ChatAndSocialStreamData> chatAndSocialStreamData) {
                if (chatAndSocialStreamData.isPresent()) {
                    metaDataListener.onChatAndSocialStreamData(chatAndSocialStreamData.get());
                } else {
                    metaDataListener.onChatAndSocialStreamDisabled();
                }
            }
        }, executor);

        binder.subscribe(binding.currentPosition, new ChangeListener<Duration>() {
            @Override
            public void onChange(Duration position) {
                // Every position change is forwarded, with no filtering.
                progressListener.onPositionUpdated(position);
            }
        }, executor);

        binder.subscribe(binding.mediaDuration, new ChangeListener<Optional<Duration>>() {
            @Override
            public void onChange(Optional<Duration> duration) {
                if (duration.isPresent()) {
                    progressListener.onDurationUpdated(duration.get());
                } else {
                    progressListener.onDurationDisabled();
                }
            }
        }, executor);

        binder.subscribe(binding.isBuffering, new ChangeListener<Boolean>() {
            @Override
            public void onChange(Boolean isBuffering) {
                // Each change maps to a start or a stop callback, so listeners see buffering begin
                // and end as separate events.
                if (isBuffering) {
                    bufferingListener.onBufferingStarted();
                } else {
                    bufferingListener.onBufferingStopped();
                }
            }
        }, executor);

        binder.subscribe(binding.isCompleted, new ChangeListener<Boolean>() {
            @Override
            public void onChange(Boolean isCompleted) {
                // Only a change to true is reported; a change back to false produces no callback.
                if (isCompleted) {
                    progressListener.onCompleted();
                }
            }
        }, executor);
    }

    /**
     * Runs before any subscription is made, so a missing player or error listener leaves attach
     * with nothing subscribed.
     */
    private void failIfNoMandatoryListeners() {
        if (playerListener instanceof NotSetPlayerListener) {
            String message = String.format(Locale.US, "No %s has been set! Did you call void setPlayerListener(PlayerListener listener)?", PlayerListener.class.getSimpleName());
            throw new IllegalStateException(message);
        }

        if (errorListener instanceof NotSetErrorListener) {
            String message = String.format(Locale.US, "No %s has been set! Did you call void setErrorListener(ErrorListener listener)?", ErrorListener.class.getSimpleName());
            throw new IllegalStateException(message);
        }
    }

    @Override
    public void detach() {
        // detach also requires initialization, so it throws whenever the supplier returns null,
        // even after a successful attach.
        checkInitState();
        binder.unsubscribe();
    }

    /**
     * Shared guard for every property and control call; the message names initWithContent as the
     * expected setup step.
     */
    private void checkInitState() {
        if (!isInitialized()) {
            throw new IllegalStateException("Player is not initialized, did you call: void initWithContent(String apiKey, ContentDescriptor contentDescriptor)?");
        }
    }
}
