/*
 * Hosts the player screen. It builds the views, the overlay and a PlayerController for the content
 * descriptor passed in its arguments, then forwards each fragment lifecycle callback to the
 * controller, the controls and the overlay. Password, birthday and error dialog results come back
 * through the listener interfaces and become controller calls, usually followed by start() to
 * reconnect. Two shared-store properties are subscribed in onCreateView and unsubscribed in
 * onDestroyView: visual state is remembered and saved across recreation, and error state is shown
 * on the overlay. During a configuration change onStop keeps the player, and onPause and save pass
 * the flag to the controller.
 */
package tv.velbedex.ve.objects.playerfragment;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;
import quince.Preconditions;
import quince.property.Subscriber;

import tv.velbedex.player.android.PlayerView;
import tv.velbedex.player.internal.PrivateVelbedexPlayer;
import tv.velbedex.ums.api.ContentDescriptor;
import tv.velbedex.ve.R;
import tv.velbedex.ve.ad.player.VelbedexPlayerWithAds;
import tv.velbedex.ve.contentlist.Reloadable;
import tv.velbedex.ve.di.DI;
import tv.velbedex.ve.header.ToolbarController;
import tv.velbedex.ve.objects.customfragment.PlayerScreenTabs;
import tv.velbedex.ve.objects.data.message.ErrorState;
import tv.velbedex.ve.objects.data.message.PlayerStateProperty;
import tv.velbedex.ve.objects.data.property.ErrorStateProperty;
import tv.velbedex.ve.objects.data.property.PlayerVisualStateProperty;
import tv.velbedex.ve.objects.data.property.PropertyStore;
import tv.velbedex.ve.objects.playerfragment.dialog.BirthdayDialog;
import tv.velbedex.ve.objects.playerfragment.dialog.ErrorDialog;
import tv.velbedex.ve.objects.playerfragment.dialog.PasswordDialog;
import tv.velbedex.ve.player.PlaybackControls;

public class PlayerFragment extends Fragment implements OverlayController.OverlayControllerListener, BirthdayDialog.BirthdayDialogResultListener,
        ErrorDialog.ErrorDialogResultListener, PasswordDialog.PasswordDialogResultListener {

    /**
     * Keys into the arguments bundle and the saved-state bundle.
     */
    private static final String CONTENT = "Content";
    private static final String VISUALSTATE = "VisualState";
    private static final String ISINITIALIZED = "IsViewerInitialized";

    private static final int APP_ID = 333;
    static final Logger logger = LoggerFactory.getLogger(PlayerFragment.class);

    private PlayerController playerController;
    private PlaybackControls playbackControls;
    private OverlayController overlayController;
    private PlayerVisualStateProperty playerVisualStateProperty;
    private ErrorStateProperty errorStateProperty;
    private ToolbarController toolbarController;
    private Reloadable contentReloader;
    private final PlayerVisualStateSubscriber playerVisualStateSubscriber = new PlayerVisualStateSubscriber();
    private final ErrorStateSubscriber errorStateSubscriber = new ErrorStateSubscriber();

    /**
     * Read back in onCreate, overwritten by each visual-state property change, and written out in
     * onSaveInstanceState.
     */
    PlayerVisualState visualState = PlayerVisualState.NORMAL;

    /**
     * The descriptor must be non-null; it is stored as a Serializable under CONTENT, and
     * onCreateView reads it back from there.
     */
    public static PlayerFragment newInstance(ContentDescriptor device) {

        Bundle bundle = new Bundle();
        bundle.putSerializable(CONTENT, Preconditions.checkNotNull(device));
        PlayerFragment playerFragment = new PlayerFragment();
        playerFragment.setArguments(bundle);
        return playerFragment;
    }

    public void setContentReloader(Reloadable contentReloader) {
        this.contentReloader = contentReloader;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Written by onSaveInstanceState under the same key, so a restore gets back the last
            // state the property pushed.
            visualState = (PlayerVisualState) savedInstanceState.getSerializable(VISUALSTATE);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The overlay is wired to all its sub-views and restored before it is handed to the
        // controller.
        View root = inflater.inflate(R.layout.ve_player_layout, container, false);

        playbackControls = (PlaybackControls) root.findViewById(R.id.playback_controls);
        overlayController = new OverlayController(this, (ViewGroup) root.findViewById(R.id.error_overlay));
        overlayController.setupPlayer(root.findViewById(R.id.playerview));
        overlayController.setPlaybackSubView(playbackControls);
        overlayController.setupOffline(root.findViewById(R.id.offline_message));
        overlayController.setupBirthday((TextView)root.findViewById(R.id.birthdayenter));
        overlayController.setupError((TextView) root.findViewById(R.id.error_message), root.findViewById(R.id.retry_button));

        overlayController.restoreInstanceState(savedInstanceState);

        final ContentDescriptor content = (ContentDescriptor) getArguments().getSerializable(CONTENT);

        VelbedexPlayerWithAds velbedexPlayer = createPlayer(root);


        PlayerStateProperty playerStateProperty = DI.getComponent().propertyStore().playerState(content);



        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Constructing the controller restores its state from the same bundle and may initialise
        // and connect the player immediately.
        playerController = new PlayerController(APP_ID, content, velbedexPlayer, playerStateProperty, overlayController, playbackControls, audioManager, getActivity(), savedInstanceState);
        // The controls drive the controller from their buttons and restore their own state from
        // the bundle.
        playbackControls.init(playerController, savedInstanceState);

        // Shared by both toolbars. It opens the chat tabs inside the player root using the content
        // captured from the arguments.
        ToolbarController.ToolbarListener chatButtonListener = new ToolbarController.ToolbarListener() {
            @Override
            public void onChatButtonPressed() {
                if (content != null) {
                    PlayerScreenTabs.showInInverse(getFragmentManager(), content, R.id.player_fragment_root);
                }
            }
        };

        toolbarController = new ToolbarController(getActivity(), (Toolbar) root.findViewById(R.id.player_toolbar), chatButtonListener);
        new ToolbarController(getActivity(), (Toolbar) root.findViewById(R.id.overlay_toolbar), chatButtonListener);

        // Paired with the unsubscribes in onDestroyView.
        subscribeToProperties();

        return root;
    }

    /**
     * Combines the PlayerView's internal player with a separate ad surface and ad container, so
     * ads and content are drawn in different views.
     */
    private VelbedexPlayerWithAds createPlayer(final View root) {
        PrivateVelbedexPlayer player = ((PlayerView) root.findViewById(R.id.playerview)).getVelbedexPlayer();

        SurfaceView playerSurface = (SurfaceView) root.findViewById(R.id.ad_player);
        ViewGroup container = (ViewGroup) root.findViewById(R.id.ad_display_container);

        return new VelbedexPlayerWithAds(getActivity(), player, playerSurface, container);
    }

    private void subscribeToProperties() {
        PropertyStore propertyStore = DI.getComponent().propertyStore();
        playerVisualStateProperty = propertyStore.playerVisualState();
        playerVisualStateProperty.subscribe(playerVisualStateSubscriber);

        errorStateProperty = propertyStore.errorState();
        errorStateProperty.subscribe(errorStateSubscriber);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(VISUALSTATE, this.visualState);

        // The configuration-change flag lets the controller skip recording a seek target on
        // rotation.
        playerController.saveInstanceState(outState, getActivity().isChangingConfigurations());
        overlayController.saveInstanceState(outState);
        playbackControls.saveInstanceState(outState);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The controller attaches the player and installs listeners first; the controls and
        // overlay resume after it.
        playerController.onResume();
        playbackControls.onResume();
        overlayController.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        playerController.onStart();
    }

    @Override
    public void onStop() {
        // The player survives a configuration change. Otherwise it is destroyed, and the ad player
        // too if the activity is finishing. destroy() also makes the re-initialised player pause
        // once its content is ready.
        if (!getActivity().isChangingConfigurations()) {
            boolean finishing = getActivity().isFinishing();
            playerController.destroy(finishing);
        }


        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passed on so the player can keep its state across a rotation when it detaches.
        final boolean configurationChange = getActivity().isChangingConfigurations();
        playerController.onPause(configurationChange);
        playbackControls.onPause();
        overlayController.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the same subscriber instances that subscribeToProperties registered.
        playerVisualStateProperty.unsubscribe(playerVisualStateSubscriber);
        errorStateProperty.unsubscribe(errorStateSubscriber);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        playerController.onDetach();
    }

    @Override
    public void onPasswordEntered(String password) {
        // The password is stored in the controller's state, then start() reconnects so the player
        // retries with it.
        playerController.setPassword(password);
        playerController.start();
    }

    @Override
    public void onPasswordCanceled() {
        // Cancelling the password prompt finishes the hosting activity.
        getActivity().finish();
    }

    @Override
    public void onBirthdayEntered(LocalDate date) {
        // Marks the birthday as answered, so a further age lock shows the rejection message
        // instead of the prompt again.
        playerController.setBirthDate(date);
        playerController.start();
    }

    @Override
    public void onBirthdayCanceled() {

    }

    @Override
    public void onErrorNotified() {
        // Clears the error held by the player after the user has dismissed the error dialog.
        playerController.clearError();
    }

    public enum PlayerVisualState {
        NORMAL,
        FULLSCREEN,
        FULLSCREEN_ONLY
    }

    class ErrorStateSubscriber implements Subscriber<Optional<ErrorState>> {

        private ErrorStateSubscriber() {
        }

        @Override
        public void onPropertyChanged(Optional<ErrorState> errorState) {
            // Nothing is done for an absent value. A permanent error shows a plain message; any
            // other shows the message with a retry option.
            if (errorState.isPresent()) {
                if (errorState.get().isPermanent) {
                    overlayController.showError(errorState.get().message);
                } else {
                    overlayController.showRetryError(errorState.get().message);
                }
            }
        }
    }

    @Override
    public void showBirthdayDialog() {
        BirthdayDialog.showDialog(getFragmentManager(), this);
    }

    @Override
    public void showPasswordDialog() {
        PasswordDialog.showDialog(getFragmentManager(), this);
    }

    @Override
    public void sendRetry() {
        // The content list is reloaded only if a reloader was set, but the player reconnects
        // either way.
        if (contentReloader != null) {
            contentReloader.reload();
        }
        playerController.start();
    }

    class PlayerVisualStateSubscriber implements Subscriber<PlayerVisualState> {

        private PlayerVisualStateSubscriber() {
        }

        @Override
        public void onPropertyChanged(PlayerVisualState playerVisualState) {
            logger.debug("setting playerVisualState: {}", playerVisualState);
            // Only stored; it takes effect when onSaveInstanceState writes it.
            visualState = playerVisualState;
        }
    }
}
