/*
 * Runs a full-screen camera broadcast screen. onCreate binds the session's channel and wires the
 * buttons, and each onResume builds a new Broadcaster for the current camera, HD flag and network
 * type, which onPause destroys again. Broadcaster callbacks (recorder created, stream published,
 * reconnecting, broadcast started or stopped, record ready) set shared flags such as
 * isRecorderReady, streamPublished, broadcasting, recordReady and connectionStatus, and those
 * flags decide which buttons are enabled. A record click starts only while Connected and stops in
 * any status except Disconnected. After a stop whose record can be saved, a title dialog saves it,
 * waiting for onRecordReady if needed, and then opens a share dialog whose choices are posted to
 * Facebook and Twitter on a background thread.
 */
package tv.velbedex.velbedex;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Bus;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Joiner;
import quince.Objects;
import quince.Optional;
import quince.Strings;
import quince.property.Subscriber;

import tv.velbedex.analytics.Analytics;
import tv.velbedex.analytics.GA;
import tv.velbedex.android.InstanceState;
import tv.velbedex.android.PostBcShareWithFriendsDialogFragment;
import tv.velbedex.android.RealCompoundButton;
import tv.velbedex.android.Utils;
import tv.velbedex.android.client.HWDep;
import tv.velbedex.api.data.Component;
import tv.velbedex.api.data.Components;
import tv.velbedex.binding.Binder;
import tv.velbedex.config.Config;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.gateway.SocialGateway;
import tv.velbedex.library.player.impl.DeviceInfo;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.loginmodule.TwitterWizard;
import tv.velbedex.objects.customfragment.PlayerScreenTabs;
import tv.velbedex.objects.data.property.ComponentsProperty;
import tv.velbedex.objects.data.property.PropertyActivityDelegate;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.velbedex.helper.BroadcasterUtils;
import tv.velbedex.velbedex.settings.SettingsActivityCompat;
import tv.velbedex.utils.NetworkChecker;
import tv.velbedex.utils.NetworkStateReceiver;
import tv.velbedex.utils.Result;
import tv.velbedex.utils.Failure;
import tv.velbedex.utils.Success2;
import tv.velbedex.utils.SingletonHolder;
import tv.velbedex.utils.permissions.RequiredPermissions;
import tv.velbedex.view.BroadcastTitleEditView;
import tv.velbedex.widget.InstantBcWidgetProvider;

import velbedex.bc.Broadcaster;
import velbedex.bc.BroadcasterConfig;
import velbedex.bc.BroadcasterFactory;
import velbedex.bc.BroadcasterListener;
import velbedex.bc.NetworkType;
import velbedex.bc.camera.CameraType;
import velbedex.bc.preview.CameraPreview;

/** The main activity with which the user may record a video for uploading onto the website.
 * It contains the CameraPreview view to preview what is captured by the camera and
 * buttons for hd, mute, record, share, camera change, flash etc.
 */
@RequiredPermissions({
  "android.permission.CAMERA",
  "android.permission.RECORD_AUDIO",
})
public  class OldPhoneBroadcastScreen extends PhoneVelbedexActivity implements OnClickListener,
                                                      PostBcShareWithFriendsDialogFragment.ShareUploadListener, NetworkStateReceiver.Listener, BroadcastTitleEditView.TitleEditListener, BroadcasterListener {
  public static final Logger logger = LoggerFactory.getLogger(OldPhoneBroadcastScreen.class);

  /* Intent extra set by the settings screen when the camera selection has changed */
  public static final String CAMERA_SELECTION_HAS_CHANGED = "camselectionchanged";
  
  /* Dialog ids */
  private static final int DIALOG_FIRSTCONNECT = 0;
  // Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog; each of the
  // three values is distinct.
  private static final int DIALOG_SESSION_OR_CHANNEL_ERROR = 100;
  private static final int DIALOG_CREATE_VIDEO_TITLE_EDIT = 14;

  // Result code from the settings activity that onActivityResult turns into logoutUser.
  public static final int LOGOUT_USER_ACTION = 11;
  /* passed to indicate the activity should be restarted */
  public static final int RESULT_RESTART = 1;

  /* passed to indicate the user logged out */
  public static final int RESULT_LOGOUT = 2;
  
  /* Activity request ids */
  private static final int ACTIVITY_USPREFERENCES = 1;

  /* The view to show the current number of viewers for the broadcast */
  TextView viewersView;
  
  /* The button to record/stop the video broadcast */
  RealCompoundButton recordButton;

  /* The button to share recorded video */
  RealCompoundButton shareButton;
  // Per-network share toggles shown while broadcasting; setTwitterButton and setFacebookButton
  // pick a disabled, normal or active image from the session's state.
  ImageButton facebookShare, twitterShare;
  RealCompoundButton cameraSwitchButton;
  RealCompoundButton flashButton;
  RealCompoundButton hdButton;
  RealCompoundButton muteButton;
  RealCompoundButton chatButton;

  // An in-layout panel, not a Dialog, opened by the share button; while it is visible the bottom
  // button container is hidden.
  View sendTweetDialog;
  EditText tweetEdit;
  // Built by createPopupMenu at the end of onCreate and shown by the menu button.
  PopupMenu popupMenu;
  RealCompoundButton titleEditButton;

  /* The Android chronometer counter widget to track broadcast duration */
  public Chronometer counter;
  
  /* Variable to track record readiness i.e. when we have the uploaded video id & filename   */
  private boolean recordReady;
  
  /* Whether the broadcast is active or not  */
  private boolean broadcasting;
  
  /* Whether the finished recording can still be saved */
  boolean recordCanBeSaved;

  /* Listener of the dialog in which the user decides whether the record is saved and with what name */
  private TitleDialogListener titleDialogListener;

  // Channel captured in onCreate; onResume compares it with the session's current channel and
  // restarts the screen if they differ.
  RemoteUser.UserChannel room;

  /* Url of the recording */
  private String videoUrl;


  /* The filename of the saved video on the server */
  private String remoteFilename;
  
  /* The user's nickname */
  public String username;
  
  /* The multimedia recorder engine */
  Broadcaster broadcaster;

  /* Progress dialog to privide feedback to the user when trying to save the recorded video */
  private ProgressDialog progressDialog;

  // Starts as the room title, is replaced by the pre-broadcast title editor, is sent with
  // startBroadcast and prefills the save dialog.
  private String broadcastTitle;

  // Assigned in onRecorderCreated; updateCompoundButtonsState and updateHdButton read its flags.
  private CameraFeatures cameraFeatures;

  /**
   * Indicates a slow connection
   */
  private boolean networkIsSlow;


  // Hidden while the pre-broadcast controls or the share panel are showing, visible otherwise.
  private View bottomHorizontalContainer;
  private BroadcastTitleEditView preBcTitleEdit;

  private View photoGridView;
  private MenuItem settingsMenu;

  // Set by onStreamPublished and cleared by onReconnecting and stopBroadcasting; while false,
  // setupRecorder shows the connecting dialog, and the widget auto-start waits for it.
  private boolean streamPublished;
  private ContentDescriptor contentDescriptor;

  // Set when the recorder is created and cleared when the stream is published; while true,
  // setConnectionStatus keeps the connection info panel hidden.
  private boolean alertsDisabled;

  // Asked at Create, Resume, Pause and Destroy whether the session allows the stage's work to run.
  private SessionChecker sessionChecker;
  private final Binder binder = new Binder();
  // Supplies the session uuid used for the property store, chat tab and social stream; its
  // onCreate, onSaveInstanceState and onDestroy are forwarded from the activity.
  private final PropertyActivityDelegate propertyDelegate = new PropertyActivityDelegate();

  @Inject Config config;
  @Inject GA analytics;
  @Inject Bus bus;
  @Inject Executor executor;
  // Written by componentsInfoSubscriber and read by updateButtons to show or hide the chat button.
  private boolean isChatEnabled;
  private ComponentsProperty componentsProperty;

  // False from startBroadcast until the next enableRecordButton; while false, a record click only
  // reverts the button's toggle.
  boolean liveBroadcastButtonEnabled = true;
  // True between onRecorderCreated and onRecorderDestroyed; gates flash, camera switch, HD, the
  // settings item and the back key.
  boolean isRecorderReady = false;

  // Starts Disconnected; onConnected sets Connected and onReconnecting sets one of the two
  // reconnecting values.
  private ConnectionStatus connectionStatus = ConnectionStatus.Disconnected;

  // SoftReconnecting is set by onReconnecting(false) and HardReconnecting by onReconnecting(true).
  enum ConnectionStatus {
    Disconnected,
    Connected,
    SoftReconnecting,
    HardReconnecting
  }

  // Exposed through getActivityState and setActivityState, which replace the whole object when the
  // activity is recreated.
  VideoScreenActivityState state = new VideoScreenActivityState();

  public static class VideoScreenActivityState extends InstanceState {
    boolean isFlashLightOn = false;

    /**
     * Read from the launching intent in onCreate; consumed once by startBroadcastIfWidgetAsked.
     */
    boolean broadcastShouldStart = false;

    boolean isHdOn = false;

    boolean mute = false;

  }

  /* called when the activity is created */
  @SuppressLint("WrongThread")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Full-screen flags are set on the window before super.onCreate and setContentView.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // The session and its channel are read before super.onCreate, because the channel code is
    // needed to create the properties right below.
    final BroadcasterSession session = getSession();

    room = session.getChannel().get();

    // channelCode is parsed as a long, so a non-numeric code throws NumberFormatException here;
    // createBroadcasterConfig parses it the same way.
    contentDescriptor = new ContentDescriptor(ContentType.LIVE, Long.parseLong(room.channelCode));
    // Runs before getSessionUuid is read on the next line.
    propertyDelegate.onCreate(savedInstanceState);
    DI.getComponent().propertyStore().createPropertiesIfNeeded(contentDescriptor, propertyDelegate.getSessionUuid());

    super.onCreate(savedInstanceState);
    setContentView(R.layout.app3_broadcaster);
    // Injected fields such as config are null until here, so isHDBroadcastPossible, which reads
    // config, is only called after this line.
    DI.getComponent().inject(this);
    setTitle("");
    getSupportActionBar().hide();

    // When the session is not ready, onCreate returns early with no views bound and
    // componentsProperty still null, which is why onStart and onStop check it.
    sessionChecker = new SessionChecker(getSession());

    if (!sessionChecker.ready(SessionChecker.Stage.Create)) {
      return;
    }

    // Without a usable camera the screen shows a toast and finishes at once.
    if (!HWDep.isCameraUsable(this)) {
      Utils.displayToast(this, R.string.no_supported_camera_available);
      finish();
      return;
    }

    if (HWDep.getHdBroadcastStatus().equals(HWDep.HdBroadcastStatus.OpenGLMarshmallowWhiteListed)) {
      Utils.displayToast(this, R.string.experimental_broadcast_warning_msg, Toast.LENGTH_LONG);
    }


    username = session.getUsername();
    broadcastTitle = room.title;

    Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    bitmap.compress(Bitmap.CompressFormat.JPEG, 1, new ByteArrayOutputStream());

    recordButton = (RealCompoundButton) findViewById(R.id.btn_bcbroadcast);
    recordButton.setOnClickListener(this);
    
    // The mute button gets no listener here; disableMuteButton below keeps it inert and
    // startBroadcast attaches this activity as its listener.
    muteButton = (RealCompoundButton) findViewById(R.id.btn_bcmute);

    flashButton = (RealCompoundButton) findViewById(R.id.btn_bcflash);
    flashButton.setOnClickListener(this);

    cameraSwitchButton = (RealCompoundButton) findViewById(R.id.btn_bccamera_switch);
    cameraSwitchButton.setOnClickListener(this);

    shareButton = (RealCompoundButton) findViewById(R.id.btn_bcshare);

    // The HD button is set from the saved state and given a listener only when an HD path exists;
    // otherwise its layout visibility is left as it is.
    hdButton = (RealCompoundButton) findViewById(R.id.btn_bchd);
    if (isHDBroadcastPossible()) {
      hdButton.setChecked(state.isHdOn);
      hdButton.setVisibility(View.VISIBLE);
      hdButton.setOnClickListener(this);
    }

    photoGridView = findViewById(R.id.broadcast_photo_grid_view);

    preBcTitleEdit = (BroadcastTitleEditView) findViewById(R.id.pre_bc_title_editor);
    preBcTitleEdit.setTitleEditListener(this);

    chatButton = (RealCompoundButton) findViewById(R.id.btn_bcchat);
    chatButton.setOnClickListener(this);

    titleEditButton = (RealCompoundButton) findViewById(R.id.btn_bctitle_edit);
    titleEditButton.setOnClickListener(this);

    counter = (Chronometer) findViewById(R.id.timeCounter);
    viewersView = (TextView) findViewById(R.id.viewercount);

    twitterShare = (ImageButton) findViewById(R.id.btn_share_twitter_while_broadcast);
    // Flips Twitter sharing only when the Twitter session is initialized; otherwise a toast
    // explains that it is unavailable.
    twitterShare.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        BroadcasterSession session = getSession();
        if (session.twitterWizard.isSessionInitialized()) {
          session.twitterWizard.setShareChecked(!session.twitterWizard.isShareReady());
          setTwitterButton();
        } else {
          Utils.displayToast(OldPhoneBroadcastScreen.this, R.string.twitter_is_not_enabled_while_broadcasting);
        }
      }
    });

    facebookShare = (ImageButton) findViewById(R.id.btn_share_facebook_while_broadcast);
    // Same toggle pattern as Twitter, keyed on whether the Facebook helper is connected.
    facebookShare.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        BroadcasterSession session = getSession();
        if (session.facebookHelper.isConnected()) {
          session.facebookHelper.setSharing(!session.facebookHelper.isSharing());
          setFacebookButton();
        } else {
          Utils.displayToast(OldPhoneBroadcastScreen.this, R.string.facebook_is_not_enabled_while_broadcasting);
        }
      }
    });

    sendTweetDialog = findViewById(R.id.send_tweet_dialog);
    // Posts the edited text with the channel's tiny URL, e.g. "Live now" and "u" give "Live now -
    // u", then closes the panel, unchecks share and restores the bottom container.
    findViewById(R.id.sendShare).setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        Utils.displayToast(getContext(), R.string.tbl_broadcast_publishing_progress);
        String shareMsg = String.format("%s - %s", tweetEdit.getText().toString(), room.tinyUrl);
        BroadcasterUtils.sendSocialStream(getContext(), getSession(), shareMsg);
        sendTweetDialog.setVisibility(View.GONE);
        shareButton.setChecked(false);
        bottomHorizontalContainer.setVisibility(View.VISIBLE);
      }
    });

    tweetEdit = (EditText) findViewById(R.id.tweet_edit);
    // Updates the counter below the tweet box as "typed / max", e.g. 12 characters with a resource
    // maximum of 100 shows "12 / 100"; typing past the maximum is not blocked here.
    tweetEdit.addTextChangedListener(new TextWatcher() {

      private final int max_share_message_length = getResources().getInteger(R.integer.max_share_message_length);

      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        ((TextView) findViewById(R.id.tweet_edit_characters)).setText(String.format("%d / %d", charSequence.length(), max_share_message_length));
      }

      public void afterTextChanged(Editable editable) {
      }
    });
    ((TextView) findViewById(R.id.tweet_channel_name)).setText(room.tinyUrl);

    // Muting is only possible during a broadcast, so the button starts disabled.
    disableMuteButton();
    
    bottomHorizontalContainer = findViewById(R.id.bottom_horizontal_container);

    // Shows the title editor and hides the bottom buttons before updateButtons sets share and chat
    // visibility.
    showPreBroadcastControls();
    updateButtons();

    state.broadcastShouldStart = InstantBcWidgetProvider.shouldStartAutoBroadcast(getIntent());

    final View menuButton = findViewById(R.id.btn_bcmenu);
    menuButton.setVisibility(View.VISIBLE);
    menuButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        popupMenu.show();
      }
    });
    // The menu button's listener calls popupMenu.show(), so the popup is built here before the
    // user can tap it.
    createPopupMenu(menuButton);
    // Registered here and removed first thing in onDestroy.
    NetworkStateReceiver.addListener(this);
    
    componentsProperty = DI.getComponent().propertyStore().componentsProperty(propertyDelegate.getSessionUuid());
  }

  // Enables chat when the components contain social_stream, uuchat or irc_chat, stopping at the
  // first match; an absent value hides the button.
  private Subscriber<Optional<Components>> componentsInfoSubscriber = new Subscriber<Optional<Components>>() {
    @Override
    public void onPropertyChanged(Optional<Components> value) {
      isChatEnabled = false;
      if (value.isPresent()) {
        Components comp = value.get();
        for (Component component : comp.components) {
          if (component.equals(Component.social_stream)
              || component.equals(Component.uuchat)
              || component.equals(Component.irc_chat)) {
            isChatEnabled = true;
            break;
          }
        }
      }
      chatButton.setEnabled(isChatEnabled);
      chatButton.setVisibility(isChatEnabled ? View.VISIBLE : View.GONE);
    }
  };

  @Override
  public void onStart() {
    // The components subscription lives between onStart and onStop.
    super.onStart();
    if (componentsProperty != null) {
      componentsProperty.subscribe(componentsInfoSubscriber);
    }

  }

  @Override
  public void onStop() {
    super.onStop();
    if (componentsProperty != null) {
      componentsProperty.unsubscribe(componentsInfoSubscriber);
    }
  }

  // Before a broadcast, the title editor and its button replace the bottom control row.
  private void showPreBroadcastControls() {
    preBcTitleEdit.show();
    titleEditButton.setVisibility(View.VISIBLE);
    bottomHorizontalContainer.setVisibility(View.GONE);
  }

  // During a broadcast, the title editor is dismissed and the bottom control row returns.
  private void hidePreBroadcastControls() {
    preBcTitleEdit.dismiss();
    titleEditButton.setVisibility(View.GONE);
    bottomHorizontalContainer.setVisibility(View.VISIBLE);
  }

  // Settings opens the settings activity for a result under ACTIVITY_USPREFERENCES; the photo grid
  // item flips the grid between VISIBLE and INVISIBLE; every item click returns true.
  private void createPopupMenu(View menu) {
    popupMenu = new PopupMenu(this, menu);
    popupMenu.inflate(R.menu.broadcast_screen_overflow_items);
    Menu m = popupMenu.getMenu();
    settingsMenu = m.findItem(R.id.broadcast_overflow_settings_item);
    final MenuItem photoGridMenu = m.findItem(R.id.broadcast_overflow_photogrid_item);
    PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        if (item.equals(settingsMenu)) {
          final Intent intent = SettingsActivityCompat.createIntent(OldPhoneBroadcastScreen.this);
          startActivityForResult(intent, ACTIVITY_USPREFERENCES);
        } else if (item.equals(photoGridMenu)) {
            if (photoGridView.getVisibility() == View.VISIBLE) {
              photoGridView.setVisibility(View.INVISIBLE);
            } else {
              photoGridView.setVisibility(View.VISIBLE);
            }
        }
        return true;

      }
    };
    popupMenu.setOnMenuItemClickListener(menuListener);
  }

  // Called on every resume; a new Broadcaster is built each time because onPause destroys the
  // previous one.
  protected void onResume() {
    super.onResume();

    BroadcasterSession session = getSession();

    // Mute is read from the session, so a mute chosen earlier carries over to the new Broadcaster.
    state.mute = session.isMuted();

    BroadcasterConfig config = createBroadcasterConfig();

    CameraPreview preview = (CameraPreview) findViewById(R.id.cam_root);
    broadcaster = new BroadcasterFactory(this, getCurrentCam(), preview, state.isHdOn, config, getNetworkType())
        .create(this);

    // Continues only when the session allows Resume and its channel still equals the one bound in
    // onCreate; otherwise the screen finishes with RESULT_RESTART.
    if (sessionChecker.ready(SessionChecker.Stage.Resume) && Objects.equal(getSession().getChannel().get(), room)) {
      setupRecorder();
      hideButtons();

      boolean isShareReady = session.twitterWizard.isSessionInitialized();
      boolean isFacebookShareReady = session.facebookHelper.isConnected();

      setTwitterButton();
      setFacebookButton();

      // With neither network connected, a share click reverts its own toggle and shows a toast
      // instead of opening the share panel.
      if (!isShareReady && !isFacebookShareReady) {
        shareButton.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            shareButton.toggle();
            Utils.displayToast(OldPhoneBroadcastScreen.this, R.string.share_is_not_enabled);
          }
        });
      } else {
        shareButton.setOnClickListener(this);
      }
      updateButtons();
    } else {
      logger.info("Restarting broadcaster");
      setResult(RESULT_RESTART);
      finish();
    }
  }

  // Combines HD capability flags, whether the device has more than one camera, the phone flag,
  // session id, channel code, username, the default description, the fixed values as they stand,
  // and the device description and uuid.
  private BroadcasterConfig createBroadcasterConfig() {
    final DeviceInfo deviceInfo = DI.getComponent().getDeviceInfo();
    return new BroadcasterConfig(
        HWDep.isOpenGlHdSupported(),
        HWDep.isNewApiHdSupported(),
        HWDep.getCameraTypes().size() > 1,
        HWDep.isPhone(),
        getSession().getSessionId(),
        Long.parseLong(room.channelCode),
        username,
        getString(R.string.videoscreen_default_desc),
        312,
        1,
        1,
        1,
        "1259f22",
        deviceInfo.description,
        deviceInfo.uuid);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The delegate's state is written into the bundle before super saves the rest.
    propertyDelegate.onSaveInstanceState(outState);
    super.onSaveInstanceState(outState);
  }

  // Picks the front camera only when the device has one and the session's default camera is
  // FRONT_FACING, keeps the current camera when the default is another type, and falls back to
  // DEFAULT without a front camera or default.
  private void setupRecorder() {
    BroadcasterSession session = getSession();
    CameraType desiredCamera;

    if (broadcaster.hasFrontCamera() && session.getDefaultCamera().isPresent()) {
      if (session.getDefaultCamera().get() == CameraType.FRONT_FACING) {
        desiredCamera = CameraType.FRONT_FACING;
      } else {
        desiredCamera = getCurrentCam();
      }
    } else {
      desiredCamera = CameraType.DEFAULT;
    }

    setCurrentCam(desiredCamera);
    // Re-initialising the recorder resets the device, so flash and mute are applied again from
    // state right after.
    broadcaster.initRecorder(desiredCamera, state.isHdOn, getNetworkType());
    broadcaster.switchFlash(state.isFlashLightOn);
    broadcaster.muteAudio(state.mute);

    // Until onStreamPublished sets streamPublished, the connecting dialog stays up;
    // onStreamPublished and onSessionOrChannelError remove it.
    if (!streamPublished) {
      showDialog(DIALOG_FIRSTCONNECT);
    }
  }

  // Marks the link Connected so record clicks can start, and clears the connection info panel.
  @Override
  public void onConnected() {
    connectionStatus = ConnectionStatus.Connected;
    setConnectionStatus(null);
  }

  void setConnectionStatus(String s) {
    setConnectionStatus(s, null);
  }

  // A null message hides the panel and clears its first line; the second line shows only when
  // additionalInfo is given; alertsDisabled hides the panel whatever the message.
  void setConnectionStatus(String infoMessage, String additionalInfo) {
    View connectionInfo = findViewById(R.id.ConnectionInfo);
    TextView connectionInfoTextView1 = (TextView) findViewById(R.id.connection_info_1);
    TextView connectionInfoTextView2 = (TextView) findViewById(R.id.connection_info_2);
    if (infoMessage != null) {
      connectionInfo.setVisibility(View.VISIBLE);
      connectionInfoTextView1.setText(infoMessage);
      if (additionalInfo != null) {
        connectionInfoTextView2.setText(additionalInfo);
        connectionInfoTextView2.setVisibility(View.VISIBLE);
      } else {
        connectionInfoTextView2.setVisibility(View.GONE);
      }
    } else {
      connectionInfo.setVisibility(View.GONE);
      connectionInfoTextView1.setText("");
    }
    if (alertsDisabled) {
      connectionInfo.setVisibility(View.GONE);
    }
    updateButtons();
  }

  // Disabled image when the Twitter session is not initialized, active image when share is ready,
  // normal image otherwise.
  void setTwitterButton() {
    if (getSession().twitterWizard.isSessionInitialized()) {
      if (getSession().twitterWizard.isShareReady()) {
        twitterShare.setImageResource(R.drawable.btn_twitter_active);
      } else {
        twitterShare.setImageResource(R.drawable.btn_twitter_normal);
      }
    } else {
      twitterShare.setImageResource(R.drawable.btn_twitter_disabled);
    }
  }

  // Disabled image when Facebook is not connected, active when sharing, normal otherwise.
  void setFacebookButton() {
    BroadcasterSession session = getSession();
    if (session.facebookHelper.isConnected()) {
      if (session.facebookHelper.isSharing()) {
        facebookShare.setImageResource(R.drawable.btn_facebook_active);
      } else {
        facebookShare.setImageResource(R.drawable.btn_facebook_normal);
      }
    } else {
      facebookShare.setImageResource(R.drawable.btn_facebook_disabled);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    updateMenuItems();
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected boolean isLoginMenuEnabled() {
    return false;
  }

  // Settings is enabled only while not broadcasting and with the recorder ready; settingsMenu is
  // null until createPopupMenu runs.
  void updateMenuItems() {
    if (settingsMenu != null) {
      settingsMenu.setEnabled(!broadcasting && isRecorderReady);
    }
  }

  // The screen-on flag is released every time; the chat tab, broadcaster and binder are torn down
  // only when the session allows Pause.
  @Override
  protected void onPause() {
    super.onPause();
    Utils.releaseScreenOn(getWindow());

    if (sessionChecker.ready(SessionChecker.Stage.Pause)) {
      PlayerScreenTabs.removeInverse(getSupportFragmentManager());
      shutdownBroadcaster();
      binder.unsubscribe();
    }
  }

  // Dismisses all dialogs, then, if a broadcast is live, stops it immediately with connectionAlive
  // true so the no-connection toast is not shown, and finally destroys the broadcaster.
  private void shutdownBroadcaster() {
    Utils.hideSoftKeyboard(preBcTitleEdit);
    removeDialog(DIALOG_FIRSTCONNECT);
    removeDialog(DIALOG_CREATE_VIDEO_TITLE_EDIT);
    PostBcShareWithFriendsDialogFragment.dismiss(getSupportFragmentManager());

    enableRecordButton();
    if (broadcasting) {
      Utils.displayToast(this, R.string.video_was_saved_on_velbedex);
      recordButton.setChecked(false);
      stopBroadcasting(true, true);
    }
    broadcaster.destroy();
  }

  // Removing the listener as well as disabling the button keeps repeated taps from re-entering
  // while a start or stop is pending.
  private void disableRecordButton() {
    recordButton.setOnClickListener(null);
    recordButton.setClickable(false);
    recordButton.setEnabled(false);
    updateButtons();
  }

  // Also resets liveBroadcastButtonEnabled, so clicks are handled normally again.
  void enableRecordButton() {
    liveBroadcastButtonEnabled = true;
    recordButton.setOnClickListener(this);
    recordButton.setClickable(true);
    recordButton.setEnabled(true);
    updateButtons();
  }

  // Disables the button first; in the start and stop branches it stays disabled here until a
  // callback such as onBroadcastStarted, onStreamPublished or onRecorderCreated calls
  // enableRecordButton.
  private void handleClickOnBroadcastBtn(boolean alwaysOn) {
    disableRecordButton();

    // While a start is pending, a click only undoes the toggle the button already applied to
    // itself.
    if (!liveBroadcastButtonEnabled) {
      recordButton.toggle();
    } else {
      // toggleOn is the state after the click toggled the button, or forced true by the widget.
      // Example: checked and Connected starts; unchecked while SoftReconnecting stops with
      // connectionAlive false, so the no-connection toast shows; checked while SoftReconnecting
      // falls to the cannot-handle branch.
      boolean toggleOn = alwaysOn || recordButton.isChecked();
      boolean isConnected = connectionStatus == ConnectionStatus.Connected;
      // isNotDisconnected is true for every status except Disconnected, so a stop request goes
      // through while connected or reconnecting; only a stop while fully Disconnected falls to the
      // "cannot handle" branch.
      boolean isNotDisconnected = connectionStatus != ConnectionStatus.Disconnected;
      boolean isHardReconnecting = connectionStatus == ConnectionStatus.HardReconnecting;
      boolean isSoftReconnecting = connectionStatus == ConnectionStatus.SoftReconnecting;

      if (toggleOn && isConnected) {
        startBroadcast();
      } else if (!toggleOn && isNotDisconnected) {
        stopBroadcasting(false, !isHardReconnecting && !isSoftReconnecting);
      } else {
        cannotHandleBroadcastClick(isHardReconnecting, isSoftReconnecting);
      }
    }
  }

  // Shows a reconnecting or optimizing toast, or none when Disconnected, then reverts the button's
  // toggle and re-enables it.
  private void cannotHandleBroadcastClick(boolean isHardReconnecting, boolean isSoftReconnecting) {
    if (isHardReconnecting) {
      Utils.displayToast(this, R.string.msg_reconnecting);
    } else if (isSoftReconnecting) {
      Utils.displayToast(this, R.string.msg_optimizing_conn);
    }
    recordButton.toggle();
    enableRecordButton();
  }

  // Dispatches on the clicked view's id; every branch ends in updateButtons.
  @Override
  public void onClick(View view) {
    BroadcasterSession session = getSession();
    int id = view.getId();

    // Opens or closes the share panel, prefilling the text from the broadcast title or from the
    // room title when the title is null or empty.
    if (id == R.id.btn_bcshare) {
      showButtonsView(id);
      final boolean enabled = broadcasting;

      TwitterWizard twitterWizard = session.twitterWizard;
      if (sendTweetDialog.getVisibility() == View.VISIBLE) {
        sendTweetDialog.setVisibility(View.GONE);
      } else {
        String name = broadcastTitle;
        String defaultTweet = String.format(getString(R.string.broadcast_golive_default_twittermessage), Strings.isNullOrEmpty(name)? room.title:name);
        tweetEdit.setText(defaultTweet);
        sendTweetDialog.setVisibility(View.VISIBLE);
      }
      bottomHorizontalContainer.setVisibility(View.GONE);
    } else if (id == R.id.btn_bcmute) {
      // The mute button is checked when audio is on, so the new mute value is the inverse; e.g.
      // unchecking it mutes and stores true in the session.
      boolean newMute = !((CompoundButton) view).isChecked();
      broadcaster.muteAudio(newMute);
      session.setMuted(newMute);
      Utils.displayToast(this, getString(newMute ? R.string.msg_broadcast_muted : R.string.msg_broadcast_unmuted), Toast.LENGTH_SHORT);
    } else if (id == R.id.btn_bcchat) {
      showButtonsView(id);
      PlayerScreenTabs.showInInverse(getSupportFragmentManager(), propertyDelegate.getSessionUuid(), contentDescriptor, R.id.chat_tab_holder);
    } else if (id == R.id.btn_bctitle_edit) {
      preBcTitleEdit.show();
      preBcTitleEdit.requestEditBoxFocus();
    } else if (id == R.id.btn_bcbroadcast) {
      handleClickOnBroadcastBtn(false);
    } else if (id == R.id.btn_bcflash) {
      // Asks the broadcaster to flip the flash; state.isFlashLightOn changes only when
      // onFlashSwitched reports back.
      if (isRecorderReady) {
        broadcaster.switchFlash(!state.isFlashLightOn);
      }
    } else if (id == R.id.btn_bccamera_switch) {
      // Switch and record stay disabled until the recorder reports again; onRecorderCreated
      // re-enables both.
      if (isRecorderReady) {
        setCameraSwitchButtonEnabled(false);
        disableRecordButton();

        // Alternates between DEFAULT and FRONT_FACING; only a switch back to DEFAULT is written as
        // the session's default camera.
        final CameraType newDesiredCamera = getCurrentCam() == CameraType.DEFAULT ? CameraType.FRONT_FACING : CameraType.DEFAULT;
        if (newDesiredCamera != CameraType.FRONT_FACING) {
          getSession().setDefaultCamera(CameraType.DEFAULT);
        }

        // HD is turned off on every camera switch before the recorder is rebuilt.
        state.isHdOn = false;
        setCurrentCam(newDesiredCamera);
        broadcaster.initRecorder(newDesiredCamera, state.isHdOn, getNetworkType());
        broadcaster.switchFlash(state.isFlashLightOn);
        broadcaster.muteAudio(state.mute);
      }
    } else if (id == R.id.btn_bchd) {
      // The HD button's own toggle has already happened, so its checked state becomes the new HD
      // setting and the recorder is rebuilt with it.
      if (isRecorderReady) {
        setHDButtonEnabled(false);
        disableRecordButton();
        state.isHdOn = hdButton.isChecked();
        broadcaster.initRecorder( getCurrentCam(), state.isHdOn, getNetworkType());
        broadcaster.switchFlash(state.isFlashLightOn);
        broadcaster.muteAudio(state.mute);
      }
    }
    updateButtons();
  }

  // Maps the checker's three network kinds to broadcaster types; any other value throws
  // IllegalArgumentException.
  private NetworkType getNetworkType() {
    final NetworkChecker networkChecker = DI.getComponent().networkChecker();
    switch (networkChecker.getNetworkType()) {

      case NETWORK_NONE:
        return NetworkType.None;
      case NETWORK_3G:
        return NetworkType.Mobile;
      case NETWORK_WIFI:
        return NetworkType.Wifi;
    }
    throw new IllegalArgumentException();
  }

  // Clears the mute and record compound drawables, shows share only when Twitter or Facebook is
  // available, and shows chat from isChatEnabled.
  private void updateButtons() {
    muteButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    recordButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

    BroadcasterSession session = getSession();
    boolean twitterShareEnabled = session.twitterWizard.isSessionInitialized();
    boolean facebookShareEnabled = session.facebookHelper.isConnected();
    shareButton.setEnabled(twitterShareEnabled || facebookShareEnabled);
    shareButton.setVisibility(shareButton.isEnabled() ? View.VISIBLE : View.GONE);

    shareButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_bcshare_selector, 0, 0, 0);

    chatButton.setEnabled(isChatEnabled);
    chatButton.setVisibility(chatButton.isEnabled() ? View.VISIBLE : View.GONE);
    chatButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_bubble_outline_white_24dp, 0, 0, 0);
  }

  // Flash is usable only on the DEFAULT camera with a flashlight and a ready recorder; camera
  // switch and HD are disabled while broadcasting.
  private void updateCompoundButtonsState() {
    if (flashButton != null) {
      boolean isFlashAvailable = getCurrentCam() == CameraType.DEFAULT && cameraFeatures.flashLight;
      flashButton.setEnabled(isFlashAvailable && isRecorderReady);
      if (isFlashAvailable) {
        flashButton.setChecked(state.isFlashLightOn);
      }
    }
    setCameraSwitchButtonEnabled(isRecorderReady && !broadcasting && cameraFeatures.cameraSwitch);
    setHDButtonEnabled(isRecorderReady && !broadcasting);
  }

  public void setCameraSwitchButtonEnabled(boolean enabled) {
    cameraSwitchButton.setEnabled(enabled);
  }

  public void setHDButtonEnabled(boolean enabled) {
    hdButton.setEnabled(enabled);
  }

  // Any button other than share closes the share panel and unchecks share.
  private void showButtonsView(int buttonId) {
    if (buttonId != R.id.btn_bcshare) {
      shareButton.setChecked(false);
      sendTweetDialog.setVisibility(View.GONE);
    }
  }

  // liveBroadcastButtonEnabled drops to false before the broadcaster is asked to start, so clicks
  // during startup only revert the toggle.
  void startBroadcast() {
    Utils.keepScreenOn(getWindow());
    liveBroadcastButtonEnabled = false;

    hidePreBroadcastControls();
    recordButton.setChecked(true);

    broadcasting = true;
    broadcaster.startBroadcast(broadcastTitle);

    muteButton.setEnabled(true);
    viewersView.setVisibility(View.VISIBLE);
    counter.setVisibility(View.VISIBLE);
    // Using the current elapsed time as base makes the chronometer count from zero.
    counter.setBase(SystemClock.elapsedRealtime());
    counter.start();

    recordCanBeSaved = false;
    muteButton.setOnClickListener(this);
    muteButton.setEnabled(true);
    muteButton.setClickable(true);
    // Mute is re-read from the session and applied; the mute button is checked when audio is on.
    boolean mute = getSession().isMuted();
    broadcaster.muteAudio(mute);
    muteButton.setChecked(!mute);
    
    updateMenuItems();
    updateButtons();
    updateCompoundButtonsState();
  }

  // The start is confirmed here, so the record button is re-enabled to allow stopping.
  @Override
  public void onBroadcastStarted(List<Pair<Integer, Integer>> previewSizes) {
    Utils.displayToast(this, R.string.msg_ur_now_broadcasting_live);

    boolean frontCam = getCurrentCam() == CameraType.FRONT_FACING;
    Analytics.broadcastStarted(frontCam, previewSizes);

    enableRecordButton();
    updateCompoundButtonsState();
  }
  
  private void hideButtons() {
    chatButton.setEnabled(false);
    chatButton.setVisibility(View.GONE);
    updateButtons();
  }

  // broadcasting stays true until onBroadcastStopped; this method only asks the broadcaster to
  // stop and resets the live UI.
  void stopBroadcasting(boolean stopVideoImmediately, boolean connectionAlive) {
    streamPublished = false;

    broadcaster.stopBroadcast(stopVideoImmediately);
    
    hideButtons();

    if (sendTweetDialog.getVisibility() == View.VISIBLE) {
      sendTweetDialog.setVisibility(View.GONE);
      shareButton.setChecked(false);
    }
    
    counter.stop();
    counter.setVisibility(View.INVISIBLE);
    viewersView.setVisibility(View.INVISIBLE);

    disableMuteButton();

    // A false connectionAlive, passed when stopping during reconnect, tells the user that the
    // video can't be edited without a connection.
    if (!connectionAlive) {
      Utils.displayToast(this, R.string.no_conn_edit_video);
    }
  }

  // Ends the broadcast state, restores the pre-broadcast controls and opens the title dialog when
  // the broadcaster says the record can be saved.
  @Override
  public void onBroadcastStopped(boolean recordCanBeSaved, long time) {
    Analytics.broadcastStopped(time);
    broadcasting = false;

    this.recordCanBeSaved = recordCanBeSaved;
    showPreBroadcastControls();
    updateMenuItems();
    updateCompoundButtonsState();
    Utils.releaseScreenOn(getWindow());

    if (this.recordCanBeSaved) {
      showDialog(DIALOG_CREATE_VIDEO_TITLE_EDIT);
    }
  }

  // Detaches, disables and makes the mute button unclickable.
  private void disableMuteButton() {
    muteButton.setOnClickListener(null);
    muteButton.setClickable(false);
    muteButton.setEnabled(false);
  }

  /**
   * Once the recorder is ready and no fragment was popped, closes the share dialog if it is open,
   * warns the user while broadcasting, and otherwise finishes the activity.
   */
  @Override
  public void onBackPressed() {
    if (!isRecorderReady) return;

    if (getSupportFragmentManager().popBackStackImmediate()) {
      return;
    }

    if (sendTweetDialog.getVisibility() == View.VISIBLE) {
      sendTweetDialog.setVisibility(View.GONE);
      bottomHorizontalContainer.setVisibility(View.VISIBLE);
      shareButton.setChecked(false);
    } else if (broadcasting) {
      Utils.displayToast(this, R.string.stop_recording_before_exit);
    } else {
      setResult(RESULT_OK);
      finish();
    }
  }

  // A logout result logs out; an OK result with a changed camera selection on a device with a
  // front camera adopts the session's default camera as the current one.
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case ACTIVITY_USPREFERENCES:
        if (resultCode == LOGOUT_USER_ACTION) {
          logoutUser();
        }
        else if (resultCode == RESULT_OK && broadcaster.hasFrontCamera() && data.getBooleanExtra(CAMERA_SELECTION_HAS_CHANGED, false)) {
          CameraType desiredCamera = getSession().getDefaultCamera().get();
          CameraType currentCamera = getCurrentCam();
          if (desiredCamera != currentCamera) {
            setCurrentCam(desiredCamera);
          }
        }
        break;
      default:
        break;
    }
  }

  // HD stays visible only when the recorder reports HD video and an HD path exists.
  private void updateHdButton() {
    hdButton.setChecked(state.isHdOn);
    hdButton.setVisibility(cameraFeatures.hdVideo && isHDBroadcastPossible() ? View.VISIBLE : View.GONE);
  }
  // True when the config enables hardware encoding on all devices or either HD path is supported.
  public boolean isHDBroadcastPossible() {
    return config.enableHWEncoderOnAllDevices() || HWDep.isOpenGlHdSupported() || HWDep.isNewApiHdSupported();
  }

  /** Finishes the activity with {@link #RESULT_LOGOUT}.
   */
  public void logoutUser() {
    setResult(RESULT_LOGOUT);
    finish();
  }

  // Runs on a new thread and collects the names of failed networks; e.g. both failing gives the
  // joined text "Facebook, Twitter" in the failure toast.
  @Override
  public void onShare(final PostBcShareWithFriendsDialogFragment.ShareUploadSettings uploadSettings) {
    new Thread("Social Stream send") {
      @Override
      public void run() {
        Utils.displayToast(OldPhoneBroadcastScreen.this, R.string.tbl_broadcast_publishing_progress);

        List<String> errors = new ArrayList<String>();

        final String sessionToken = getSession().getSessionId();
        String channelId = room.channelCode;
        String remoteFileName = uploadSettings.remoteFileName;

        // Facebook is posted only when it was both connected and checked in the dialog.
        if (uploadSettings.facebookConnected && uploadSettings.facebookChecked) {
          final Result<GatewayException, AmfObject> result = SocialGateway.sendVideoCreatedNotificationToFacebook(username,
              sessionToken, channelId, remoteFileName, getSession().facebookHelper.getAccessToken(),
              uploadSettings.getShareMessageWithUrl());
          if (!result.isSuccess()) {
            result.getError();
            errors.add("Facebook");
          }
        }

        if (uploadSettings.twitterConnected && uploadSettings.twitterChecked) {
          final Result result;
          // Twitter needs a non-empty remote filename and site URL; otherwise the step counts as a
          // failure without contacting Twitter.
          if (Strings.isNullOrEmpty(remoteFileName)) {
            logger.error("RemoteFilename can't be null");
            result = Failure.of("RemoteFilename can't be null");
          } else if (Strings.isNullOrEmpty(uploadSettings.siteUrl)) {
            logger.error("Could not get short url for video.");
            result = Failure.of("Could not get short url for video.");
          } else {
            // The timestamp uses the format from resources and is lower-cased.
            String timestamp = new SimpleDateFormat(getString(R.string.twitter_timestamp_format)).format(new Date()).toLowerCase();
            result = sendToTwitterVideoUploaded(uploadSettings.siteUrl, uploadSettings.shareMessage, timestamp);
          }
          if (!result.isSuccess()) {
            result.getError();
            errors.add("Twitter");
          }
        }
        if (errors.isEmpty()) {
          Utils.displayToast(OldPhoneBroadcastScreen.this, getString(R.string.tbl_broadcast_share_published));
        } else {
          final String msg = getString(R.string.tbl_broadcast_share_publish_failed, Joiner.on(", ").join(errors));
          Utils.displayToast(OldPhoneBroadcastScreen.this, msg, Toast.LENGTH_LONG);
        }
      }
    }.start();
  }

  @Override
  public void onShareCancelled() {
  }

  // Stores the dialog's per-network choices in the session and refreshes both share icons.
  @Override
  public void onShareSettingsChanged(final boolean isFacebookChecked, final boolean isTwitterChecked) {
    BroadcasterSession session = getSession();
    session.facebookHelper.setSharing(isFacebookChecked);
    setFacebookButton();
    session.twitterWizard.setShareChecked(isTwitterChecked);
    setTwitterButton();
  }

  // The status text is the share message, site URL and timestamp joined by single spaces.
  Result<String, SingletonHolder> sendToTwitterVideoUploaded(final String siteUrl, final String shareMessage, final String timestamp) {
    final String message = String.format("%s %s %s", shareMessage, siteUrl, timestamp);
    if (getSession().twitterWizard.sendStatus(message)) {
      return Success2.of(SingletonHolder.INSTANCE);
    }
    return Failure.of("Unparsed twitter error.");
  }

  // Clears recordReady so a later save waits for a fresh onRecordReady.
  @Override
  public void onRecordSaved() {
    recordReady = false;
  }

  // ShortVideo gets its own message; every other error shows the generic cannot-be-saved text.
  @Override
  public void onRecordError(RecordError error) {
    Utils.displayToast(this, error == RecordError.ShortVideo ? R.string.msg_video_too_short : R.string.broadcast_cannot_be_saved);
  }

  // Whole minutes by integer division, e.g. 150 seconds shows 2.
  @Override
  public void onRecordTimerWarning(int seconds) {
    Utils.displayToast(this, getString(R.string.record_limit_exeeded_in_minutes, (long) (seconds / 60)));
  }

  @Override
  public void onRecordLimitExceeded() {
    Utils.displayToast(this, R.string.record_limit_exeeded);
  }

  // If a save click is waiting behind the progress dialog, the save completes here once the URL
  // and filename arrive.
  @Override
  public void onRecordReady(String videoUrl, String remoteFilename) {
    this.videoUrl = videoUrl;
    this.remoteFilename = remoteFilename;
    recordReady = true;
    if (progressDialog != null && progressDialog.isShowing()) {
      logger.info("record is ready... closing dialog");
      progressDialog.dismiss();
      titleDialogListener.saveRecord();
    }
  }

  // Ignored when status is false or the count is negative; e.g. 1234567 is formatted as
  // "1,234,567" and the first countStr.length() characters of the text are made bold.
  @Override
  public void onViewerCountChanged(boolean status, int count) {
    if (status && count >= 0) {
      DecimalFormat decimalFormat = new DecimalFormat("#,###,###,###");
      String countStr = decimalFormat.format(count);
      final SpannableStringBuilder text = new SpannableStringBuilder(String.format(getString(R.string.viewers_count_format), countStr));
      final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
      text.setSpan(boldSpan, 0, countStr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      viewersView.setText(text);
    }
  }

  // Publishing ends the connecting phase, re-allows connection alerts, may trigger the widget
  // auto-start and re-enables recording.
  @Override
  public void onStreamPublished() {
    alertsDisabled = false;
    setConnectionStatus(null);
    streamPublished = true;
    removeDialog(DIALOG_FIRSTCONNECT);

    startBroadcastIfWidgetAsked();

    enableRecordButton();
    sendTweetDialog.setVisibility(View.GONE);
  }

  // A failed soft attempt moves to HardReconnecting; a stream that is no longer published will
  // need onStreamPublished again.
  @Override
  public void onReconnecting(boolean softConnectFailed) {
    connectionStatus = softConnectFailed ? ConnectionStatus.HardReconnecting : ConnectionStatus.SoftReconnecting;
    if (softConnectFailed) {
      setConnectionStatus(getString(R.string.msg_reconnecting));
    } else {
      setConnectionStatus(getString(R.string.msg_optimizing_conn));
    }
    streamPublished = false;
  }

  // The slow flag uses two thresholds: set above 0.4 and cleared only below 0.36, so e.g. 0.38
  // after 0.45 keeps the warning.
  @Override
  public void onFrameDropInfo(int sps, int dr, float rate) {
    if (rate > 0.4) {
      networkIsSlow = true;
      setConnectionStatus(getString(R.string.network_slow), getString(R.string.low_quality_warning));
    }

    if (rate < 0.36 && networkIsSlow) {
      setConnectionStatus(null);
      networkIsSlow = false;
    }
  }

  // The previous record is abandoned, so recordReady is cleared.
  @Override
  public void onRecordDropped() {
    logger.info("onRecordDropped - reconnecting for new streamId");
    recordReady = false;
  }

  // Replaces the connecting dialog with the session error dialog.
  @Override
  public void onSessionOrChannelError() {
    removeDialog(DIALOG_FIRSTCONNECT);
    showDialog(DIALOG_SESSION_OR_CHANNEL_ERROR);
  }

  @Override
  public InstanceState getActivityState() {
    return state;
  }

  @Override
  public void setActivityState(InstanceState activityState) {
    state = (VideoScreenActivityState) activityState;
  }

  public static Intent createIntent(Context context) {
    return new Intent(context, OldPhoneBroadcastScreen.class);
  }

  // The network listener is removed before super; chat and social stream data for this uuid are
  // deleted only when the activity is finishing.
  @Override
  protected void onDestroy() {
    NetworkStateReceiver.removeListener(this);
    super.onDestroy();

    if (sessionChecker.ready(SessionChecker.Stage.Destroy)) {
      if (isFinishing()) {
        DI.getComponent().chat().delete(propertyDelegate.getSessionUuid());
        DI.getComponent().socialStream().delete(propertyDelegate.getSessionUuid());
      }

      propertyDelegate.onDestroy(isFinishing());
    }
  }

  // Builds the dialogs for the connecting, save title and session error ids and passes other ids
  // to super.
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    if (id == DIALOG_FIRSTCONNECT) {
      // Show progress dialog while joining video room
      dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.progress_dialog);
      dialog.setCancelable(false);
      // Consumes every key; only a first press of back with a ready recorder finishes the screen
      // with RESULT_OK.
      dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
              if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN &&
                  isRecorderReady) {
                setResult(RESULT_OK);
                finish();
              }
          }
          return true;
        }
      });
      TextView text = (TextView) dialog.findViewById(R.id.text);
      text.setText(R.string.msg_conn_to_velbedex);
    }

    else if (id == DIALOG_CREATE_VIDEO_TITLE_EDIT) {
      // A new listener is made each time the dialog is created and serves as button, cancel, show
      // and text handler; setDialog runs before show so onShow can reach the Save button.
      titleDialogListener = new TitleDialogListener();
      View view = LayoutInflater.from(this).inflate(R.layout.text_dialog, null);
      EditText titleField = (EditText) view.findViewById(R.id.edit_text);
      titleField.setHint(R.string.broadcast_save_dialog_hint);
      titleField.setSingleLine();
      titleField.setSelectAllOnFocus(true);
      titleField.addTextChangedListener(titleDialogListener);
      AlertDialog dialogCompat = new AlertDialog.Builder(this)
          .setTitle(getString(R.string.msg_video_title_edit))
          .setView(view).setPositiveButton(getString(R.string.btn_save), titleDialogListener)
          .setNegativeButton(getString(R.string.broadcast_save_dialog_btn_dontsave), titleDialogListener)
          .setOnCancelListener(titleDialogListener).create();

      dialog = dialogCompat;
      titleDialogListener.setDialog(dialogCompat);
      dialog.setOnShowListener(titleDialogListener);
    } else if (id == DIALOG_SESSION_OR_CHANNEL_ERROR) {
      // Login again destroys the broadcaster, logs out, starts the dispatched broadcast screen and
      // finishes this one; cancel just finishes.
      final DialogInterface.OnClickListener loginAgainListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          broadcaster.destroy();
          getSession().logout();
          final Intent intent = DI.getComponent().getActivityDispatchTable().selectBroadcastScreen();
          startActivity(intent);
          finish();
        }
      };

      final DialogInterface.OnClickListener stopBroadcastListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          finish();
        }
      };

      dialog = new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.broadcaster_session_error_dialog_message)
          .setPositiveButton(R.string.tbl_market_button_OK, loginAgainListener)
          .setNegativeButton(R.string.cancel, stopBroadcastListener).create();
    } else {
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  // Builds the share settings from the session's current Facebook and Twitter state; any exception
  // is logged and the dialog is not shown.
  void showShareUploadDialog(String title, String remoteFileName, String videoUrl) {
    try {
      BroadcasterSession session = getSession();
      PostBcShareWithFriendsDialogFragment.ShareUploadSettings shareUploadSettings = new PostBcShareWithFriendsDialogFragment.ShareUploadSettings(
          /*isFacebookConnected*/   session.facebookHelper.isConnected(),
          /*isFacebookChecked*/     session.facebookHelper.isSharing(),
          /*isTwitterConnected*/    session.twitterWizard.isSessionInitialized(),
          /*isTwitterChecked*/      session.twitterWizard.isShareReady(),
          title,
          remoteFileName,
          videoUrl);
      PostBcShareWithFriendsDialogFragment.showDialog(getSupportFragmentManager(), shareUploadSettings);
    } catch (Exception e) {
      logger.error("Exception", e);
    }
  }

  // Stores the camera features, reapplies the flash, marks the recorder ready and refreshes every
  // control that depends on it.
  @Override
  public void onRecorderCreated(CameraFeatures cameraFeatures) {
    this.cameraFeatures = cameraFeatures;
    broadcaster.switchFlash(state.isFlashLightOn);

    isRecorderReady = true;
    alertsDisabled = true;
    updateMenuItems();
    updateCompoundButtonsState();
    updateHdButton();
    startBroadcastIfWidgetAsked();
    enableRecordButton();
  }

  /**
   * The instant-broadcast widget start is honoured once, on the first publish with the recorder
   * ready, whichever of the two comes last. The flag is cleared so a later republish after
   * reconnecting does not start again.
   */
  private void startBroadcastIfWidgetAsked() {
    if (state.broadcastShouldStart && streamPublished && isRecorderReady) {
      // Passing true forces a start even if the button is unchecked; Connected status is still
      // required.
      handleClickOnBroadcastBtn(true);
      state.broadcastShouldStart = false;
    }
  }

  // Only reported to the user when HD was requested.
  @Override
  public void onPreviewSettingFailed() {
    if (state.isHdOn) {
      Utils.displayToast(OldPhoneBroadcastScreen.this, R.string.setting_hd_failed, Toast.LENGTH_SHORT);
    }
  }

  // The broadcaster's report is the only place flash state is updated.
  @Override
  public void onFlashSwitched(boolean isFlashSwitchedOn) {
    state.isFlashLightOn = isFlashSwitchedOn;
    updateButtons();
  }

  @Override
  public void onRecorderDestroyed() {
    // Disables the recorder-dependent controls' next checks; back is ignored until
    // onRecorderCreated runs again.
    isRecorderReady = false;
  }


  // The current camera is kept in the session, not in this activity.
  CameraType getCurrentCam() {
    return getSession().getCurrentCamera();
  }

  private void setCurrentCam(CameraType desiredCamera) {
    getSession().setCurrentCamera(desiredCamera);
  }

  // Handles the save title dialog; shareTitle tracks the field's text and is the title sent to
  // saveRecord.
  class TitleDialogListener implements DialogInterface.OnCancelListener,
      DialogInterface.OnClickListener,
      DialogInterface.OnShowListener, TextWatcher {

    private AlertDialog alertDialog = null;
    String shareTitle;

    public void setDialog(AlertDialog dialog) {
      this.alertDialog = dialog;
    }

    /**
     * Save runs at once when recordReady is true; otherwise a non-cancellable spinner waits and
     * onRecordReady dismisses it and calls saveRecord. Don't save drops the record.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
      switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          if (recordReady) {
            saveRecord();
          } else {
            logger.warn("record not ready... showing progress dialog");
            progressDialog = new ProgressDialog(OldPhoneBroadcastScreen.this);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
          }
          break;
        case DialogInterface.BUTTON_NEGATIVE:

          cancelled();
          break;
      }
    }

    /**
     * Shows the loading dialog, saves under shareTitle, then dismisses it and opens the share
     * dialog; any Throwable is logged.
     */
    void saveRecord() {
      final ProgressDialog progress = showShareDataLoading();
      try {
        broadcaster.saveRecord(shareTitle);
        showShareDialog(progress);
      } catch (Throwable t) {
        logger.error("Exception" , t);
      }
    }

    /**
     * Clears recordCanBeSaved so a later network loss does not remove the dialog or toast again.
     */
    private ProgressDialog showShareDataLoading() {
      ProgressDialog progress = new ProgressDialog(OldPhoneBroadcastScreen.this);
      progress.setCancelable(true);
      progress.setMessage(getString(R.string.msg_loading_user_share_prefs));
      progress.show();
      recordCanBeSaved = false;
      return progress;
    }

    private void showShareDialog(ProgressDialog progress) throws CloneNotSupportedException {
      String title = shareTitle;

      progress.dismiss();

      showShareUploadDialog(title, remoteFilename, videoUrl);
    }

    /**
     * Reached from the negative button and from cancel; drops the record and clears
     * recordCanBeSaved.
     */
    private void cancelled() {
      broadcaster.dropRecord();
      recordCanBeSaved = false;
    }

    /**
     * Whitespace-only titles are rejected, e.g. "   " gives false.
     */
    private boolean isTitleOk(String title) {
      return title.trim().length() > 0;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
      // Not in use
    }

    /**
     * Enables Save only while the typed title is non-blank.
     */
    @Override
    public void afterTextChanged(Editable s) {
      shareTitle = s.toString();
      boolean ok = isTitleOk(shareTitle);
      Button saveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
      saveButton.setEnabled(ok);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
      cancelled();
    }

    /**
     * Leaves the field empty, so Save starts disabled, when the title was not changed from the
     * room title; otherwise it prefills the custom title.
     */
    @Override
    public void onShow(DialogInterface dialog) {
      final TextView titleEditor = (TextView) alertDialog.findViewById(R.id.edit_text);
      shareTitle = broadcastTitle.equals(room.title) ? "" : broadcastTitle;
      titleEditor.setText(shareTitle);
      Button saveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
      saveButton.setEnabled(isTitleOk(shareTitle));
    }
  }

  // Back is routed to onBackPressed and consumed; other keys return false.
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        onBackPressed();
        return true;
    }
    return false;
  }

  // Acts only after a savable stop and not while broadcasting; losing the network removes the save
  // dialog and tells the user the video was kept on the server.
  @Override
  public void onNetworkStateChanged(boolean isConnected, NetworkInfo networkInfo) {
    if (broadcasting || !recordCanBeSaved) return;
    if (networkInfo == null || !networkInfo.isConnected()) {
      enableRecordButton();
      removeDialog(DIALOG_CREATE_VIDEO_TITLE_EDIT);
      recordCanBeSaved = false;
      Toast.makeText(this, R.string.video_was_saved_on_velbedex, Toast.LENGTH_LONG)
          .show();
    }
  }

  // Keeps the editor's text as the title even when it is empty.
  @Override
  public void onTitleDismiss() {
    broadcastTitle = preBcTitleEdit.getTitle().toString();
    Utils.hideSoftKeyboard(preBcTitleEdit);
  }

  // A null or empty title leaves the current title unchanged.
  @Override
  public void onTitleApply(String title) {
    if (!Strings.isNullOrEmpty(title)) {
      broadcastTitle = title;
    }

    Utils.hideSoftKeyboard(preBcTitleEdit);
  }
}
