/*
 * Binds one playback session's player to its view, overlay, playback controls, subtitle listener,
 * audio focus and screen-on flag. The constructor checks the core dependencies, restores saved
 * state and runs a guarded player initialization. onResume/onPause then attach and detach the
 * player's listeners and a password subscription. Player callbacks drive overlay screens, control
 * visibility, keep-screen-on and the published PlayerState. A nested InstanceState keeps the
 * flags, birthday, password and pending seek position that must survive recreation through a
 * Bundle.
 */
package tv.velbedex.objects.playerfragment;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import java.util.Calendar;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;
import quince.Preconditions;
import quince.property.Subscriber;

import tv.velbedex.common.InstanceStateHandler;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.objects.data.message.PlayerState;
import tv.velbedex.objects.data.message.PlayerStateProperty;
import tv.velbedex.objects.data.property.MetaDataProperty;
import tv.velbedex.objects.playerfragment.playerliblistener.BufferingListenerImpl;
import tv.velbedex.objects.playerfragment.playerliblistener.LogoClickListenerImpl;
import tv.velbedex.objects.playerfragment.playerliblistener.MetaDataListenerImpl;
import tv.velbedex.objects.playerfragment.playerliblistener.ViewerCountListenerImpl;
import tv.velbedex.player.android.PlayerView;
import tv.velbedex.player.api.ErrorListener;
import tv.velbedex.player.api.MediaTrackChangeListener;
import tv.velbedex.player.api.PlayerListener;
import tv.velbedex.player.api.ProgressListener;
import tv.velbedex.player.api.trackselection.MediaFormat;
import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.api.trackselection.MediaTrackGroupHolder;
import tv.velbedex.player.api.trackselection.MediaTrackSelection;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.subtitle.SubtitleListener;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

import velbedex.ad.api.VelbedexPlayerWithAds;

/**
 * Acts as the player's ProgressListener itself and forwards every progress callback to the
 * playback controls; the other player callbacks go to the inner listener classes registered in
 * onResume.
 */
public class PlayerController implements ProgressListener {

    static final Logger logger =
        LoggerFactory.getLogger(PlayerController.class);

    private final String sessionUuid;
    private final ContentDescriptor content;
    private final VelbedexPlayerWithAds velbedexPlayer;
    private final PlayerView playerView;
    private final PlayerStateProperty playerState;
    private final OverlayController overlayController;
    private final PlaybackControlsListener playbackControlsListener;
    private final SubtitleListener subtitleListener;
    private final AudioManager am;
    private final FragmentActivity activity;

    private InstanceState instanceState = new InstanceState();
    private final PasswordSubscriber passwordSubscriber = new PasswordSubscriber();
    private ViewerCountListenerImpl viewerCountListener;

    /**
     * Only the first five arguments are checked for null; the overlay, controls, subtitle
     * listener, audio manager and activity are stored as given and dereferenced later without
     * checks.
     */
    public PlayerController(final String sessionUuid,
                            final ContentDescriptor content,
                            final VelbedexPlayerWithAds velbedexPlayer,
                            final PlayerView playerView,
                            final PlayerStateProperty playerState,
                            final OverlayController overlayController,
                            final PlaybackControlsListener playbackControlsListener,
                            final SubtitleListener subtitleListener,
                            final AudioManager am,
                            final FragmentActivity activity,
                            final @Nullable Bundle savedInstanceState) {
        this.sessionUuid = Preconditions.checkNotNull(sessionUuid);
        this.content = Preconditions.checkNotNull(content);
        this.velbedexPlayer = Preconditions.checkNotNull(velbedexPlayer);
        this.playerView = Preconditions.checkNotNull(playerView);
        this.playerState = Preconditions.checkNotNull(playerState);
        this.overlayController = overlayController;
        this.playbackControlsListener = playbackControlsListener;
        this.subtitleListener = subtitleListener;
        this.am = am;
        this.activity = activity;

        // State must be restored before initPlayerIfNecessary, because initialization reads the
        // birthday and password from instanceState.
        if (savedInstanceState != null) {
            instanceState = (InstanceState) instanceState.restoreInstanceState(savedInstanceState);
        }

        initPlayerIfNecessary();
    }

    /**
     * Each resume registers fresh listener instances and only then calls attach, so the player is
     * attached with the current listeners and view in place.
     */
    public void onResume() {

        viewerCountListener = new ViewerCountListenerImpl(sessionUuid);
        velbedexPlayer.setPlayerListener(new PlayerListenerImpl());
        velbedexPlayer.setErrorListener(new ErrorListenerImpl());
        velbedexPlayer.setProgressListener(this);
        velbedexPlayer.setViewerCountListener(viewerCountListener);
        velbedexPlayer.setLogoClickListener(new LogoClickListenerImpl(activity));
        velbedexPlayer.setBufferingListener(new BufferingListenerImpl(playbackControlsListener));
        velbedexPlayer.setMediaTracksChangeListener(new MediaTrackChangeListenerImpl());
        velbedexPlayer.setPlayerView(playerView);

        // Metadata for this session is read from the DI property store, keyed by sessionUuid, and
        // written by the metadata listener.
        final MetaDataProperty metaDataProperty = DI.getComponent().propertyStore().metaData(sessionUuid);
        velbedexPlayer.setMetaDataListener(new MetaDataListenerImpl(metaDataProperty));
        velbedexPlayer.attach();

        // Subscribed here and unsubscribed in onPause, so password changes only reach the player
        // between resume and pause.
        DI.getComponent().propertyStore().password(sessionUuid).subscribe(passwordSubscriber);

        // adFinished is saved in saveInstanceState, so a recreated controller tells the player the
        // ad already finished instead of leaving ad state unset.
        if (instanceState.adFinished) {
            velbedexPlayer.finishAd();
        }
    }

    /**
     * Undoes onResume: detaches the player (passing on whether the ad part is detached too) and
     * drops the password subscription.
     */
    public void onPause(final boolean detachAd) {
        velbedexPlayer.detach(detachAd);

        DI.getComponent().propertyStore().password(sessionUuid).unsubscribe(passwordSubscriber);
    }

    public void onDetach() {
        am.abandonAudioFocus(null);
    }

    /**
     * Sets isReinit so the next onContentReady pauses instead of auto-playing once the player is
     * set up again.
     */
    public void destroy(final boolean destroyAdPlayer) {
        velbedexPlayer.destroy();
        if (destroyAdPlayer) {
            velbedexPlayer.destroyAdPlayer();
        }
        instanceState.isPlaying = false;
        instanceState.isReinit = true;
    }

    public void start() {
        velbedexPlayer.connect();
    }

    /**
     * Re-runs the same guarded initialization as the constructor; it does nothing while the player
     * reports itself initialized.
     */
    public void onStart() {
        overlayController.showPlayer();
        initPlayerIfNecessary();
    }

    /**
     * Only when the player is not initialized: loads the content, passes the session id of a
     * logged-in user, reapplies any saved birthday and password, then connects.
     */
    private void initPlayerIfNecessary() {
        if (!velbedexPlayer.isInitialized()) {
            velbedexPlayer.initWithContent(content);
            final LoginState loginState = DI.getComponent().loginState();
            if (loginState.isLoggedIn()) {
                velbedexPlayer.setSessionId(loginState.getUser().sessionId);
            }
            velbedexPlayer.setBirthDate(instanceState.birthday);
            velbedexPlayer.setPassword(instanceState.password);
            start();
        }
    }

    /**
     * Ad controls win while the ad is not finished; after that the content type picks live or
     * recorded controls.
     */
    public void showControls() {
        if (!velbedexPlayer.isAdFinished()) {
            playbackControlsListener.showAdControls();
        } else if (content.contentType == ContentType.LIVE) {
            playbackControlsListener.showLiveControls();
        } else {
            playbackControlsListener.showRecordedControls();
        }
    }

    /**
     * The window null check skips only the screen flag; audio focus is still requested, for music
     * streams, with no focus-change listener.
     */
    public void enableKeepScreenOn() {
        if (activity.getWindow() != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Mirror of enableKeepScreenOn; called on every stop, pause and error so the screen may sleep
     * and focus is released.
     */
    public void disableKeepScreenOn() {
        if (activity.getWindow() != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        am.abandonAudioFocus(null);
    }

    /**
     * A nonzero position is stored as seekTarget only when savePosition is false and the content
     * is not "non-recorded". Example: recorded video at 42000 with savePosition false stores
     * 42000; live content with the ad finished stores nothing. The position is only applied later
     * for RECORDED content.
     */
    public void saveInstanceState(final Bundle outState, final boolean savePosition) {
        final boolean nonRecorded = content.contentType != ContentType.RECORDED && velbedexPlayer.isAdFinished();
        final long position = velbedexPlayer.getPosition();
        if (!nonRecorded && (position != 0) && !savePosition) {
            instanceState.seekTarget = position;
        }

        instanceState.adFinished = velbedexPlayer.isAdFinished();

        // adFinished is captured every time, independent of the position rule above.
        instanceState.saveInstanceState(outState);
    }

    /**
     * isPlaying is set before the player call so state saved during the call already reads as
     * playing.
     */
    public void play() {
        instanceState.isPlaying = true;
        overlayController.showPlayer();
        velbedexPlayer.play();
    }

    public void pause() {
        instanceState.isPlaying = false;
        velbedexPlayer.pause();
    }

    /**
     * The controls get the target position right away instead of waiting for the next progress
     * callback.
     */
    public void seek(final long target) {
        velbedexPlayer.seek(target);
        playbackControlsListener.updatePosition(target);
    }

    public void setHash(final String hash) {
        velbedexPlayer.setHash(hash);
    }

    /**
     * Each new password value is pushed to the player, with an empty Optional becoming null, and
     * the player reconnects through start.
     */
    class PasswordSubscriber implements Subscriber<Optional<String>> {

        private PasswordSubscriber() {}

        @Override
        public void onPropertyChanged(final Optional<String> newValue) {
            velbedexPlayer.setPassword(newValue.orNull());
            start();
        }
    }

    /**
     * Stored in instanceState as well, so initPlayerIfNecessary can reapply it after recreation.
     */
    public void setPassword(final String password) {
        instanceState.password = password;
        velbedexPlayer.setPassword(password);
    }

    /**
     * Marks the birthday as answered, which changes how the next age lock is handled in onAgeLock.
     */
    public void setBirthDate(final Calendar date) {
        instanceState.birthdayAnswered = true;
        instanceState.birthday = date;
        velbedexPlayer.setBirthDate(date);
    }

    public void disableSubtitleTrack() {
        velbedexPlayer.disableRenderer(MediaTrack.TrackType.Text);
    }

    /**
     * Only Text tracks are accepted; any other type is logged and ignored without touching the
     * player.
     */
    public void setSubtitleTrack(final MediaTrack track) {
        if (track.trackType != MediaTrack.TrackType.Text) {
            logger.error("subtitle track type should be: TEXT");
            return;
        }
        velbedexPlayer.selectTrackForRenderer(track, null);
    }

    public void clearError() {
        velbedexPlayer.clearError();
    }

    @Override
    public void onPositionUpdated(long position) {
        playbackControlsListener.onPositionUpdated(position);
    }

    @Override
    public void onDurationUpdated(long duration) {
        playbackControlsListener.onDurationUpdated(duration);
    }

    @Override
    public void onDurationDisabled() {
        playbackControlsListener.onDurationDisabled();
    }

    /**
     * Completion needs no action here; stop and pause handling comes through PlayerListenerImpl.
     */
    @Override
    public void onCompleted() {}

    /**
     * Each error shows an overlay message, then handleError marks playback stopped and releases
     * the screen flag and audio focus.
     */
    class ErrorListenerImpl implements ErrorListener {

        @Override
        public void onNoSuchContent() {
            overlayController.showError(R.string.ve_error_no_such_content_msg);
            handleError("onNoSuchContent");
        }

        @Override
        public void onContentNotPlayable() {
            overlayController.showError(R.string.ve_error_no_content_msg);
            handleError("onContentNotPlayable");
        }

        @Override
        public void onPasswordLock() {
            overlayController.showError(0);
            overlayController.showPasswordInput();
            handleError("onPasswordLock");
        }

        /**
         * First lock, or a lock before any birthday was given: shows the birthday prompt and
         * records that it was asked. Once asked and answered, a later lock shows the
         * not-old-enough message for channel or video, and handleError is not called in that
         * branch.
         */
        @Override
        public void onAgeLock() {
            if (instanceState.birthdayRequested
                && instanceState.birthdayAnswered) {
                final int stringId = content.contentType.equals(ContentType.LIVE)
                    ? R.string.ve_birthday_channel_not_old_enough
                    : R.string.ve_birhtday_video_not_old_enough;
                overlayController.showError(stringId);
            } else {
                overlayController.showBirthdayInput();
                handleError("onAgeLock");

                instanceState.birthdayRequested = true;
            }
        }

        @Override
        public void onHashLock() {
            overlayController.showError(R.string.ve_error_restricted_content_msg);
            handleError("onHashLock");
        }

        @Override
        public void onGeoLock() {
            overlayController.showError(R.string.ve_error_geolocked_content_msg);
            handleError("onGeoLock");
        }

        @Override
        public void onRestricted() {
            overlayController.showError(R.string.ve_error_restricted_content_msg);
            handleError("onRestricted");
        }

        @Override
        public void onInvalidApiKey() {
            overlayController.showError(R.string.ve_error_invalid_api_key);
            handleError("onInvalidApiKey");
        }

        /**
         * Unlike the other errors, this one uses the overlay's retry variant.
         */
        @Override
        public void onConnectionError() {
            overlayController.showRetryError(R.string.ve_error_network);
            handleError("onConnectionError");
        }

        @Override
        public void onUnknownError() {
            overlayController.showError(R.string.ve_unknown_reject);
            handleError("onUnknownError");
        }

        @Override
        public void onViewerHourLimitLock() {
            overlayController.showError(R.string.ve_error_viewer_hour_limit_lock_msg);
            handleError("onViewerHourLimitLock");
        }

        /**
         * msg is accepted but not used by the body.
         */
        void handleError(final String msg) {
            instanceState.isPlaying = false;
            disableKeepScreenOn();
        }
    }

    /**
     * Maps player lifecycle events to the published PlayerState, the overlay and the controls.
     */
    class PlayerListenerImpl implements PlayerListener {

        @Override
        public void onInitialized() {
            playerState.set(PlayerState.UNDEFINED);
        }

        @Override
        public void onStopped() {
            instanceState.isPlaying = false;
            handlePlayingStop();
        }

        @Override
        public void onWaitingForContent() {
            disableKeepScreenOn();
            overlayController.showOffline();
            playerState.set(PlayerState.OFFLINE);
        }

        /**
         * After destroy set isReinit, the first ready content is paused once and the flag is
         * cleared; otherwise playback starts.
         */
        @Override
        public void onContentReady() {
            playerState.set(PlayerState.READY);
            if (instanceState.isReinit) {
                pause();
                instanceState.isReinit = false;
            } else {
                play();
            }
        }

        /**
         * Keeps the screen on while playing and applies a saved seek position once content is
         * running.
         */
        @Override
        public void onPlaying() {
            playbackControlsListener.showPauseButton();
            enableKeepScreenOn();
            showControls();

            seekIfNeeded();
        }

        /**
         * seekIfNeeded also runs here, so a restored position is applied even when the player
         * comes up paused after a reinit.
         */
        @Override
        public void onPaused() {
            instanceState.isPlaying = false;
            handlePlayingStop();

            seekIfNeeded();
        }

        /**
         * seekTarget is cleared after use, so a restored position is applied at most once; it is
         * ignored for anything but RECORDED content.
         */
        private void seekIfNeeded() {
            if (content.contentType == ContentType.RECORDED
                && instanceState.seekTarget != null) {
                seek(instanceState.seekTarget);
                instanceState.seekTarget = null;
            }
        }

        private void handlePlayingStop() {
            playbackControlsListener.showPlayButton();
            showControls();
            disableKeepScreenOn();
        }
    }

    /**
     * Holds the session data that saveInstanceState writes to the Bundle and the constructor
     * restores.
     */
    static class InstanceState extends InstanceStateHandler {
        private boolean birthdayRequested = false;
        private boolean birthdayAnswered = false;
        /**
         * Null until setBirthDate; initPlayerIfNecessary passes it to the player as is.
         */
        private Calendar birthday;

        private String password;
        /**
         * Starts true; set false by pause, stop, errors and destroy.
         */
        private boolean isPlaying = true;
        private boolean isReinit = false;
        private boolean adFinished;
        /**
         * Null means no pending seek; a value is a position saved by saveInstanceState.
         */
        @Nullable
        private Long seekTarget = null;

        private InstanceState() {}

        @Override
        public String toString() {
            return "InstanceState{" +
                "birthdayRequested=" + birthdayRequested +
                ", birthdayAnswered=" + birthdayAnswered +
                ", birthday=" + birthday +
                ", password='" + password + '\'' +
                ", isPlaying=" + isPlaying +
                ", isReinit=" + isReinit +
                ", seekTarget=" + seekTarget +
                "} " + super.toString();
        }
    }

    /**
     * Only text-track changes are forwarded, to the subtitle listener; video and audio events are
     * ignored.
     */
    class MediaTrackChangeListenerImpl implements MediaTrackChangeListener {
        @Override
        public void onVideoTrackSelectionChanged(@Nullable final MediaTrackSelection newSelection) {
        }

        @Override
        public void onAudioTrackSelectionChanged(@Nullable final MediaTrackSelection newSelection) {
        }

        @Override
        public void onTextTrackSelectionChanged(@Nullable final MediaTrackSelection newSelection) {
            subtitleListener.subtitleTrackSelected(newSelection);
        }

        @Override
        public void onVideoFormatChanged(final MediaFormat newFormat) {
        }

        @Override
        public void onMediaTracksChanged(final MediaTrackGroupHolder availableTracks) {
            subtitleListener.subtitleListChanged(availableTracks.textTracks);
        }
    }

    public interface SubtitleTrackSelector {
        void setSubtitleTrack(final MediaTrack track);
    }

    /**
     * Extends ProgressListener so the controller can forward its own progress callbacks straight
     * to the controls.
     */
    public interface PlaybackControlsListener extends ProgressListener {
        void showProgressBar();
        void showPlayButton();
        void showPauseButton();
        void showLiveControls();
        void showRecordedControls();
        void showAdControls();
        void updateDuration(final long duration);
        void updatePosition(final long position);
        void onBufferingStopped();
    }
}
