/*
 * Wraps one player-with-ads instance and keeps it in step with the hosting fragment's lifecycle
 * and the on-screen controls. The constructor restores saved state and then initialises and
 * connects the player if the player reports it is not yet initialised. onResume installs the
 * player, error, progress and other listeners and subscribes to the content's password property;
 * onPause detaches and unsubscribes, so the two are called in pairs. Player callbacks update the
 * shared PlayerStateProperty, the overlay, the controls, the screen-on flag and audio focus.
 * InstanceState is the one mutable record shared by the listeners and by save/restore: resume
 * intent, a pending seek target, the ad flag, and the password and birthday answers.
 */
package tv.velbedex.ve.objects.playerfragment;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;
import quince.Preconditions;
import quince.property.Subscriber;

import tv.velbedex.player.api.ErrorListener;
import tv.velbedex.player.api.PlayerListener;
import tv.velbedex.player.api.ProgressListener;
import tv.velbedex.ums.api.ContentDescriptor;
import tv.velbedex.ums.api.ContentType;
import tv.velbedex.ve.R;
import tv.velbedex.ve.ad.player.VelbedexPlayerWithAds;
import tv.velbedex.ve.chat.ChatSettingsProperty;
import tv.velbedex.ve.common.InstanceStateHandler;
import tv.velbedex.ve.di.DI;
import tv.velbedex.ve.objects.data.message.PlayerState;
import tv.velbedex.ve.objects.data.message.PlayerStateProperty;
import tv.velbedex.ve.objects.data.property.MetaDataProperty;
import tv.velbedex.ve.objects.data.property.PropertyStore;
import tv.velbedex.ve.objects.playerfragment.playerliblistener.BufferingListenerImpl;
import tv.velbedex.ve.objects.playerfragment.playerliblistener.LogoClickListenerImpl;
import tv.velbedex.ve.objects.playerfragment.playerliblistener.MetaDataListenerImpl;
import tv.velbedex.ve.objects.playerfragment.playerliblistener.ViewerCountListenerImpl;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.ve.socialstream.SocialStreamSettingsProperty;

/**
 * Drives one VelbedexPlayerWithAds for a single content item. It forwards player callbacks to the
 * overlay and the playback controls. It carries playback, password, birthday and seek state across
 * recreation in InstanceState.
 */
public class PlayerController implements ProgressListener {

    static final Logger logger = LoggerFactory.getLogger(PlayerController.class);
    private final ContentDescriptor content;
    private final int appId;
    private final VelbedexPlayerWithAds velbedexPlayer;

    /**
     * Starts as defaults; the constructor swaps in the restored object, and the listeners, the
     * save path and the init path all read it through this field, so they see that object.
     */
    private InstanceState instanceState = new InstanceState();

    private final PlaybackControlsListener playbackControlsListener;
    private final OverlayController overlayController;
    private final PlayerStateProperty playerState;
    /**
     * Recreated on every onResume; the player holds the active instance.
     */
    private ViewerCountListenerImpl viewerCountListener;
    private final AudioManager am;
    private final FragmentActivity activity;

    /**
     * The content, the player and the player-state property are rejected when null; the other
     * collaborators are stored as given.
     */
    public PlayerController(int appID, ContentDescriptor content,
                            VelbedexPlayerWithAds velbedexPlayer,
                            PlayerStateProperty playerState,
                            OverlayController overlayController,
                            PlaybackControlsListener playbackControlsListener,
                            AudioManager am,
                            FragmentActivity activity,
                            Bundle savedInstanceState) {
        this.appId = appID;
        this.content = Preconditions.checkNotNull(content);
        this.velbedexPlayer = Preconditions.checkNotNull(velbedexPlayer);
        this.playerState = Preconditions.checkNotNull(playerState);
        this.overlayController = overlayController;
        this.playbackControlsListener = playbackControlsListener;
        this.am = am;
        this.activity = activity;


        if (savedInstanceState != null) {
            // The default object acts only as the handler that reads the bundle, and its result
            // becomes the state the rest of the controller uses.
            instanceState = (InstanceState) instanceState.restoreInstanceState(savedInstanceState);
        }

        // onStart calls this again, but it only does work when the player then reports that it is
        // not initialised.
        initPlayerIfNecessary();
    }

    /**
     * Listener objects are created fresh on each resume before attach(). The same
     * passwordSubscriber instance is subscribed here and removed in onPause. If the saved state
     * says the ad had finished, the player is told so after attaching.
     */
    public void onResume() {
        viewerCountListener = new ViewerCountListenerImpl();
        velbedexPlayer.setPlayerListener(new PlayerListenerImpl());
        velbedexPlayer.setErrorListener(new ErrorListenerImpl());
        velbedexPlayer.setProgressListener(this);
        velbedexPlayer.setViewerCountListener(viewerCountListener);
        velbedexPlayer.setLogoClickListener(new LogoClickListenerImpl(activity));
        velbedexPlayer.setBufferingListener(new BufferingListenerImpl(playbackControlsListener));

        PropertyStore propertyStore = DI.getComponent().propertyStore();
        MetaDataProperty metaDataProperty = propertyStore.metaData(content);
        ChatSettingsProperty chatSettingsProperty = propertyStore.chatSettings(content);
        SocialStreamSettingsProperty socialStreamSettingsProperty = propertyStore.socialStreamSettings(content);

        velbedexPlayer.setMetaDataListener(new MetaDataListenerImpl(metaDataProperty, chatSettingsProperty, socialStreamSettingsProperty));
        velbedexPlayer.attach();
        DI.getComponent().propertyStore().password(content).subscribe(passwordSubscriber);

        if (instanceState.adFinished) {
            velbedexPlayer.finishAd();
        }

    }

    /**
     * Mirrors onResume. The flag lets the player tell a configuration change apart from a real
     * pause.
     */
    public void onPause(boolean configurationChange) {
        velbedexPlayer.detach(configurationChange);
        DI.getComponent().propertyStore().password(content).unsubscribe(passwordSubscriber);
    }

    public void onDetach() {
        this.am.abandonAudioFocus(null);
    }

    /**
     * The ad player is torn down only when the activity is finishing. Clearing isPlaying and
     * setting isReinit makes the next onContentReady pause once instead of auto-playing.
     */
    public void destroy(boolean finishing) {
        velbedexPlayer.destroy();
        if (finishing) {
            velbedexPlayer.destroyAdPlayer();
        }

        instanceState.isPlaying = false;
        instanceState.isReinit = true;
    }

    public void start() {
        velbedexPlayer.connect();
    }

    public void onStart() {
        overlayController.showPlayer();
        initPlayerIfNecessary();
    }

    /**
     * Builds the player for this content, with a null second argument. The session id is added
     * only for a logged-in user. Any birthday and password kept in instanceState are replayed
     * before start() connects.
     */
    private void initPlayerIfNecessary() {
        if (!velbedexPlayer.isInitialized()) {
            velbedexPlayer.initWithContent(appId, null, content);
            LoginState loginState = DI.getComponent().loginState();
            if (loginState.isLoggedIn()) {
                velbedexPlayer.setSessionId(loginState.getUser().sessionId);
            }
            velbedexPlayer.setBirthDate(instanceState.birthday);
            velbedexPlayer.setPassword(instanceState.password);
            start();
        }
    }


    /**
     * isPlaying records the intent to play; stop, pause and every error path set it back to false.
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
     * position is in milliseconds, e.g. 90000 becomes a Duration of 90 s.
     */
    public void seek(int position) {
        seek(Duration.millis(position));
    }

    /**
     * The controls get the target position at once instead of waiting for the next progress
     * callback.
     */
    protected void seek(Duration position) {
        velbedexPlayer.seek(position);
        playbackControlsListener.updatePosition(position);
    }

    /**
     * Kept in instanceState as well, so a re-created player gets the same password from
     * initPlayerIfNecessary.
     */
    public void setPassword(String password) {
        instanceState.password = password;
        velbedexPlayer.setPassword(password);
    }

    public void setHash(String hash) {
        velbedexPlayer.setHash(hash);
    }

    /**
     * birthdayAnswered lets onAgeLock tell a rejected answer apart from a first prompt.
     */
    public void setBirthDate(LocalDate date) {
        instanceState.birthdayAnswered = true;
        instanceState.birthday = date;
        velbedexPlayer.setBirthDate(date);
    }

    /**
     * Translates player lifecycle callbacks into PlayerState values, button changes and screen-on
     * handling.
     */
    class PlayerListenerImpl implements PlayerListener {

        @Override
        public void onInitialized() {
            logger.debug("onInitialized");
            playerState.set(PlayerState.UNDEFINED);
        }

        @Override
        public void onStopped() {
            instanceState.isPlaying = false;
            logger.debug("onStopped");
            handlePlayingStop();
        }

        @Override
        public void onWaitingForContent() {
            logger.debug("onWaitingForContent");
            disableKeepScreenOn();
            overlayController.showOffline();
            playerState.set(PlayerState.OFFLINE);
        }

        /**
         * After destroy() has set isReinit, the first content-ready event pauses and clears the
         * flag. Every later one calls play().
         */
        @Override
        public void onContentReady() {
            logger.debug("onContentReady");
            playerState.set(PlayerState.READY);
            if (instanceState.isReinit) {
                pause();
                instanceState.isReinit = false;
            } else {
                play();
            }
        }

        @Override
        public void onPlaying() {
            logger.debug("onPlaying");
            playbackControlsListener.showPauseButton();
            enableKeepScreenOn();
            showControls();
            // The saved seek target is applied from both onPlaying and onPaused, so a restored
            // player reaches it whichever state it comes up in. It is used only once.
            seekIfNeeded();
        }

        @Override
        public void onPaused() {
            logger.debug("onPaused");
            instanceState.isPlaying = false;
            handlePlayingStop();
            seekIfNeeded();
        }

        /**
         * Only RECORDED content is seeked. For other content types a stored target stays set but
         * is not applied.
         */
        private void seekIfNeeded() {
            if (content.contentType == ContentType.RECORDED && instanceState.seekTarget != null) {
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
     * The ad check comes first: while the player says the ad is not finished, ad controls are
     * shown whatever the content type. Otherwise LIVE gets live controls and every other type gets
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
     * Each callback shows an overlay message or input. Every callback except the answered-birthday
     * branch of onAgeLock then calls handleError.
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

        @Override
        public void onAgeLock() {
            logger.debug("onAgeLock: {}, {}", instanceState.birthdayRequested, instanceState.birthdayAnswered);
            // Example: on the first lock requested is false, so the birthday input is shown and
            // requested becomes true. The user answers and answered becomes true. A further lock
            // then shows the live or video "not old enough" message, without calling handleError.
            if (instanceState.birthdayRequested && instanceState.birthdayAnswered) {
                final int errorMessage = content.contentType.equals(ContentType.LIVE) ? R.string.ve_birthday_channel_not_old_enough : R.string.ve_birhtday_video_not_old_enough;
                overlayController.showError(errorMessage);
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
        public void onRestricted() {
            overlayController.showError(R.string.ve_error_restricted_content_msg);
            handleError("onRestricted");
        }

        @Override
        public void onInvalidApiKey() {
            overlayController.showError(R.string.ve_error_invalid_api_key);
            handleError("onInvalidApiKey");
        }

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
         * Logs the callback name, drops the play intent and releases the screen-on flag and audio
         * focus.
         */
        void handleError(String message) {
            logger.debug(message);
            instanceState.isPlaying = false;
            disableKeepScreenOn();
        }
    }

    public void clearError() {
        velbedexPlayer.clearError();
    }

    /**
     * The window can be null, for example when the activity has no window attached; the flag is
     * then skipped, but music-stream audio focus is still requested.
     */
    public void enableKeepScreenOn() {
        if (activity.getWindow() != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        this.am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public void disableKeepScreenOn() {
        if (activity.getWindow() != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        this.am.abandonAudioFocus(null);
    }

    /**
     * A seek target is captured only when the content is RECORDED or an ad is still running, the
     * position is non-zero, and this is not a configuration change. Example: recorded video at
     * 125000 ms during a rotation saves no target. The same position on a real stop saves 125 s,
     * which seekIfNeeded replays later.
     */
    public void saveInstanceState(Bundle outState, boolean configurationChange) {
        boolean isSeekable = content.contentType == ContentType.RECORDED || !velbedexPlayer.isAdFinished();
        long position = velbedexPlayer.getPosition();
        if (isSeekable && position != 0 && !configurationChange) {
            instanceState.seekTarget = Duration.millis(position);
        }

        // Saved every time, so onResume can call finishAd after a restore.
        instanceState.adFinished = velbedexPlayer.isAdFinished();

        instanceState.saveInstanceState(outState);
    }

    /**
     * Progress callbacks go to the controls unchanged.
     */
    @Override
    public void onPositionUpdated(Duration position) {
        playbackControlsListener.onPositionUpdated(position);
    }

    @Override
    public void onDurationUpdated(Duration duration) {
        playbackControlsListener.onDurationUpdated(duration);
    }

    @Override
    public void onDurationDisabled() {
        playbackControlsListener.onDurationDisabled();
    }

    @Override
    public void onCompleted() {

    }

    /**
     * The controls' side of the controller. It extends ProgressListener so progress events can be
     * passed straight through.
     */
    public interface PlaybackControlsListener extends ProgressListener {

        void showAdControls();

        void showLiveControls();

        void showRecordedControls();

        void showPauseButton();

        void showProgressBar();

        void showPlayButton();

        void onBufferingStopped();

        void updatePosition(Duration position);

        void updateDuration(Duration duration);
    }



    /**
     * The defaults describe a fresh start: playing expected, no reinit pending, no seek target, no
     * birthday asked or answered.
     */
    static class InstanceState extends InstanceStateHandler {


        private boolean birthdayRequested = false;
        private boolean birthdayAnswered = false;

        private boolean adFinished;
        private LocalDate birthday;
        private String password;

        private boolean isPlaying = true;
        private boolean isReinit = false;
        /**
         * Set only by saveInstanceState and cleared by seekIfNeeded after one use.
         */
        private Duration seekTarget = null;

        private InstanceState() {
        }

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
     * Held in a field so that onPause unsubscribes the same object that onResume subscribed.
     */
    private final PasswordSubscriber passwordSubscriber = new PasswordSubscriber();

    class PasswordSubscriber implements Subscriber<Optional<String>> {

        private PasswordSubscriber() {
        }

        /**
         * An absent password is passed to the player as null. Every change reconnects via start().
         * The value is not copied into instanceState.
         */
        @Override
        public void onPropertyChanged(Optional<String> password) {
            velbedexPlayer.setPassword(password.orNull());
            start();
        }
    }
}
