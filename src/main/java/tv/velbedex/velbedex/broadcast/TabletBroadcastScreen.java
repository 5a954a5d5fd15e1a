/*
 * Tablet layout of the broadcast screen. It switches between a pre-broadcast panel and a broadcast
 * panel, and builds tablet versions of the share, location and alert controllers from views in its
 * layout. It also drives action-bar buttons for flash, camera switch, mute and poll. Each
 * lifecycle callback here calls the superclass and then changes panels or button visibility. The
 * action-bar buttons exist only after onCreateOptionsMenu has run. onShowAvailable passes the
 * show's title and chat channel to the chat fragment, and logout shuts the chat down.
 */
package tv.velbedex.velbedex.broadcast;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.google.common.base.Strings;

import tv.velbedex.kombajn.core.R;
import tv.velbedex.loginmodule.Room;
import tv.velbedex.velbedex.fragments.ChatFragment;
import tv.velbedex.velbedex.helper.GpsLocationFilter;
import tv.velbedex.velbedex.helper.VelbedexCamera;
import tv.velbedex.velbedex.widgets.StateButton;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class TabletBroadcastScreen extends BroadcastScreen {

    private View controlsPrebroadcastRoot;
    private View controlsBroadcastRoot;

    private View actionViewGroupNotBroadcasting;
    private View actionViewGroupBroadcasting;

    private StateButton flashLightMenu;
    private StateButton muteMenuItem;
    private StateButton switchCameraMenu;

    private TextView showName;
    private TextView channelUsername;

    private ChatFragment mChatFragment;

    /**
     * Runs after the base class has found its own views, then looks up the panel roots, the show
     * labels and the chat fragment held in the social stream container.
     */
    protected void getControls() {
        super.getControls();

        controlsPrebroadcastRoot = findViewById(R.id.controls_prebroadcast_root);
        controlsBroadcastRoot = findViewById(R.id.controls_broadcast_root);

        showName = (TextView)findViewById(R.id.broadcast_show_name);
        channelUsername = (TextView)findViewById(R.id.broadcast_channel_username);

        FragmentManager fm = getSupportFragmentManager();
        mChatFragment = (ChatFragment) fm.findFragmentById(R.id.controls_social_stream_root);
    }

    /**
     * The screen starts in pre-broadcast mode: the setup panel is shown and the live controls are
     * hidden.
     */
    protected void initControls() {
        super.initControls();

        showPrebroadcastControls();
        hideBroadcastControls();
    }

    @Override
    protected PostBroadcastShareController createPostBroadcastShareController() {
        // This screen serves as the context, the finish listener and the video description
        // creator. The share panel root, three network checkboxes, the upload and cancel buttons
        // and four message strings come from the tablet layout and resources.
        return new TabletPostBroadcastShare(this, this, this, broadcaster, findViewById(R.id.controls_share_root),
                (CheckBox) findViewById(R.id.share_on_facebook), (CheckBox) findViewById(R.id.share_on_twitter),
                (CheckBox) findViewById(R.id.share_on_youtube),
                (Button) findViewById(R.id.button_share_upload), (Button) findViewById(R.id.button_share_cancel),
                getString(R.string.fresh_video_upload_broadcasted), getString(R.string.twitter_timestamp_format),
                getString(R.string.tbl_broadcast_share_published), getString(R.string.tbl_broadcast_share_publish_failed));
    }

    @Override
    protected SendLocationController createSendLocationController(
            final GpsLocationFilter.OnLocationChangedListener locationListener, final int requestCode) {
        // On tablets the location toggle is the chk_gps_location checkbox. requestCode is passed
        // on so the result of the settings screen comes back to this activity.
        return new TabletSendLocationController(this, getSession(), locationListener,
                (CheckBox)findViewById(R.id.chk_gps_location), requestCode);
    }

    @Override
    protected AlertController createAlertController() {
        final BroadcasterAlert alertView = (BroadcasterAlert)findViewById(R.id.broadcast_alert);
        return new TabletAlertController(this, alertView);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The base menu's broadcast item is removed and replaced by the tablet menu, whose single
        // action view holds every button looked up below.
        menu.removeItem(R.id.menu_broadcast);
        getSupportMenuInflater().inflate(R.menu.tbl_broadcast_screen_menu, menu);

        final View actionView = menu.findItem(R.id.tbl_broadcast_screen_action_view).getActionView();

        actionViewGroupNotBroadcasting = actionView.findViewById(R.id.tbl_broadcast_screen_menugroup_not_broadcasting);
        actionViewGroupBroadcasting = actionView.findViewById(R.id.tbl_broadcast_screen_menugroup_broadcasting);

        flashLightMenu = (StateButton)actionView.findViewById(R.id.tbl_broadcast_screen_menu_flashlight);
        // Flash and camera clicks are handled by onClick here. Mute is also routed to this screen
        // but falls through to super.onClick.
        flashLightMenu.setOnClickListener(this);

        switchCameraMenu = (StateButton)actionView.findViewById(R.id.tbl_broadcast_screen_menu_switch_camera);
        switchCameraMenu.setOnClickListener(this);

        muteMenuItem = (StateButton)actionView.findViewById(R.id.tbl_broadcast_screen_menu_mute);
        muteMenuItem.setOnClickListener(this);

        // The poll button is handed to pollController rather than wired here.
        pollController.setMenuItem((StateButton) actionView.findViewById(R.id.tbl_broadcast_screen_menu_poll));

        return true;
    }

    @Override
    protected void updateMenuItems() {
        // This field is null until onCreateOptionsMenu has run, so updates that arrive before the
        // menu exists are skipped.
        if (actionViewGroupBroadcasting != null) {
            final boolean previewStarted = broadcaster.isPreviewStarted();
            // Flash is offered only on the DEFAULT camera when the device supports flash. It is
            // clickable only after the preview has started and canSetFlash allows it. Example:
            // with the front camera selected, the button is GONE whatever the flash support.
            final boolean showFlashLightMenuItem = getCurrentCam() == VelbedexCamera.CameraType.DEFAULT
                    && broadcaster.supportsFlash();

            // While the share panel is visible, the flash and camera buttons are hidden. Mute and
            // the group visibility are still updated.
            if (!postBroadcastShare.isVisible()) {
                flashLightMenu.setVisibility(showFlashLightMenuItem ? View.VISIBLE : View.GONE);
                flashLightMenu.setEnabled(showFlashLightMenuItem && previewStarted && broadcaster.canSetFlash());
                flashLightMenu.setChecked(broadcaster.isFlashOn());
                switchCameraMenu.setVisibility(broadcaster.canSwitchCamera() ? View.VISIBLE : View.GONE);
                switchCameraMenu.setChecked(getCurrentCam() == VelbedexCamera.CameraType.FRONT_FACING);
            } else {
                flashLightMenu.setVisibility(View.GONE);
                switchCameraMenu.setVisibility(View.GONE);
            }

            muteMenuItem.setChecked(broadcaster.isAudioMuted());

            // Exactly one of the two button groups is visible, chosen by isBroadcasting.
            actionViewGroupBroadcasting.setVisibility(isBroadcasting ? View.VISIBLE : View.GONE);
            actionViewGroupNotBroadcasting.setVisibility(isBroadcasting ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();

        if (id == R.id.tbl_broadcast_screen_menu_flashlight) {
            switchFlashLight();
        } else if (id == R.id.tbl_broadcast_screen_menu_switch_camera) {
            switchCamera();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onRecorderReady() {
        // Re-enables the buttons that switchCamera disabled, once the recorder reports ready.
        flashLightMenu.setEnabled(true);
        switchCameraMenu.setEnabled(true);

        super.onRecorderReady();
    }

    @Override
    protected void switchCamera() {
        // Disabled before the switch so they cannot be pressed again until onRecorderReady turns
        // them back on.
        flashLightMenu.setEnabled(false);
        switchCameraMenu.setEnabled(false);

        super.switchCamera();
    }

    @Override
    public void onFlashModeChanged(final boolean isFlashOn) {
        super.onFlashModeChanged(isFlashOn);
        // Keeps the flash button's checked state matching the actual flash mode.
        flashLightMenu.setChecked(isFlashOn);
    }

    @Override
    public void onBroadcastStarting() {
        super.onBroadcastStarting();

        hidePrebroadcastControls();
        showBroadcastControls();
    }

    @Override
    public void onBroadcastStopping() {
        super.onBroadcastStopping();
        // Only the broadcast panel is hidden here; the pre-broadcast panel comes back in
        // onPostBroadcastShareFinished.
        hideBroadcastControls();
    }

    @Override
    public void onBroadcastStopped() {
        super.onBroadcastStopped();

        flashLightMenu.setVisibility(View.GONE);
        switchCameraMenu.setVisibility(View.GONE);
    }

    @Override
    public void onPostBroadcastShareFinished() {
        super.onPostBroadcastShareFinished();

        // Uses the same visibility rule as updateMenuItems, recomputed because onBroadcastStopped
        // hid both buttons.
        final boolean showFlashLightMenuItem = getCurrentCam() == VelbedexCamera.CameraType.DEFAULT && broadcaster.supportsFlash();
        flashLightMenu.setVisibility(showFlashLightMenuItem ? View.VISIBLE : View.GONE);
        switchCameraMenu.setVisibility(broadcaster.canSwitchCamera() ? View.VISIBLE : View.GONE);

        showPrebroadcastControls();
    }

    @Override
    protected void onShowAvailable(final Room show) {
        super.onShowAvailable(show);

        showName.setText(show.title);
        // The secondary title fills a resource string with the show title and the logged-in
        // username.
        channelUsername.setText(getString(R.string.tbl_event_secondary_title, show.title, username));

        enableRecordButton();

        // channelId arrives as a string; a non-numeric value throws NumberFormatException before
        // any chat setup happens.
        int channelId = Integer.parseInt(show.channelId);
        mChatFragment.setSocialStreamChannel(channelId);

        // IRC chat is set up only when the show names an IRC server; otherwise only the social
        // stream channel is set.
        if (!Strings.isNullOrEmpty(show.ircServer)) {
            mChatFragment.setIRCChannelId(channelId);
            mChatFragment.chatData(true, false, false, show.ircServer, show.ircRoomName, show.twitterPrefix,
                    show.twitterSuffix);
        }
    }

    @Override
    void onLoggedOut() {
        super.onLoggedOut();
        showName.setText(null);

        // Stops the social stream and the IRC client and clears the messages, so the next show
        // starts with an empty chat.
        mChatFragment.stopSocialStreamPoll();
        mChatFragment.releaseIRCClient();
        mChatFragment.deleteCurrentChatMessages();
    }

    private void showPrebroadcastControls() {
        controlsPrebroadcastRoot.setVisibility(View.VISIBLE);
    }

    private void hidePrebroadcastControls() {
        controlsPrebroadcastRoot.setVisibility(View.GONE);
    }

    private void showBroadcastControls() {
        controlsBroadcastRoot.setVisibility(View.VISIBLE);
    }

    private void hideBroadcastControls() {
        controlsBroadcastRoot.setVisibility(View.GONE);
    }

}
