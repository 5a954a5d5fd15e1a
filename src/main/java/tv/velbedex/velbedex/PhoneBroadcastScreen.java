/*
 * Runs the live-broadcast screen: it shows a camera preview from a media recorder, opens an RTMP
 * session to the channel's server on a background thread, and starts or stops the broadcast from
 * the record button depending on the connection status. While live, it drives chat, viewer count,
 * polls, mute, location updates and go-live posts to Twitter and Facebook; after a stop it chains
 * a save question, a title dialog, a background save and a share/upload dialog. The
 * ConditionVariable shutdownGate is closed during resume and each start or stop transition and
 * reopened by the matching callback, so onPause and onResume wait until no transition is in
 * progress. Flags such as isBroadcasting, liveBroadcastButtonEnabled and canLeaveScreen are shared
 * by the click handlers, the broadcast callbacks and the dialogs, and decide which controls are
 * enabled at any moment.
 */
package tv.velbedex.velbedex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.RealCompoundButton;
import tv.velbedex.android.ShareUploadDialog;
import tv.velbedex.android.Utils;
import tv.velbedex.android.VoteDisplay;
import tv.velbedex.android.client.AbstractMediaRecorder;
import tv.velbedex.android.client.HWDep;
import tv.velbedex.android.client.MediaRecorderUtils;
import tv.velbedex.android.client.NativeMediaRecorder;
import tv.velbedex.android.client.OldBroadcasterApp;
import tv.velbedex.android.client.RTMPConnectionHandler;
import tv.velbedex.android.client.RTMPEvent;
import tv.velbedex.android.client.RTMPSession;
import tv.velbedex.android.client.RTMPSessionListener;
import tv.velbedex.android.client.RTMPWidget;
import tv.velbedex.chat.Chat;
import tv.velbedex.chat.ChatWithSender;
import tv.velbedex.gateway.Gateway;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.library.player.impl.util.Either;
import tv.velbedex.library.player.impl.util.Success;
import tv.velbedex.library.player.impl.util.ULog;
import tv.velbedex.loginmodule.Room;
import tv.velbedex.velbedex.helper.BroadcasterUtils;
import tv.velbedex.velbedex.helper.FrameDialog;
import tv.velbedex.velbedex.helper.GpsLocationListener;
import tv.velbedex.velbedex.helper.VelbedexCamera;
import tv.velbedex.widget.InstantBcWidgetProvider;

/**
 * Acts as its own click listener for the record, chat, share, mute and poll buttons and for the
 * added menu items, and as the share-upload dialog listener; it is also passed to the
 * NativeMediaRecorder it builds.
 */
public class PhoneBroadcastScreen extends PhoneVelbedexActivity implements MenuItem.OnMenuItemClickListener,View.OnClickListener,ShareUploadDialog.ShareUploadListener,AbstractMediaRecorder.Listener {

	public static final String TAG = "VideoScreen";
	
	/**
	 * Request code for the settings screen; onActivityResult reacts to logout, camera changes and
	 * room changes under it.
	 */
	private static final int ACTIVITY_USPREFERENCES = 1;
	
	/**
	 * Ids for showDialog/onCreateDialog; they form a separate number space from the LOCATION_*
	 * codes, so the shared value 14 does not clash.
	 */
	private static final int DIALOG_FIRSTCONNECT=0;
	private static final int DIALOG_CREATE_VIDEO_TITLE_EDIT = 14;
	private static final int DIALOG_CREATE_SAVE = 15;
	private static final int DIALOG_SHOW_SHARE_AND_UPLOAD = 70;
	
	/**
	 * Only used as a format argument in the too-long YouTube message, next to the 900000 ms check
	 * in TitleDialogListener.
	 */
	private static final int YOUTUBE_MIN_LIMIT = 15;
	/**
	 * Result codes passed to sendLocationVerificationFinished; the __NEED_NOTIFY and
	 * __CANT_LEAVE_SCREEN variants add a toast, and LOCATION_ALREADY_SET has no case there, so it
	 * leaves gpsEnabled untouched.
	 */
	private static final int LOCATION_DONTUSE = 12;
	private static final int LOCATION_DONTUSE__NEED_NOTIFY = 13;
	private static final int LOCATION_ENABLED__NEEDNOTIFY = 9;
	private static final int LOCATION_ENABLED = 8;
	private static final int LOCATION_ALREADY_SET = 14;
	private static final int LOCATION_DONTUSE__CANT_LEAVE_SCREEN = 15;
	
	/**
	 * Results handed back to the caller: RESULT_RESTART when the session is not ready on resume or
	 * the room changed, RESULT_LOGOUT from logoutUser.
	 */
	public static final int RESULT_RESTART = 1;
	public static final int RESULT_LOGOUT = 2;
	 
	// RTMP 
	OldBroadcasterApp  broadcaster;
	/**
	 * Assigned on the native-init thread started by setupRecorder, so it stays null until that
	 * thread runs; onBroadcastStarting and the share upload read it.
	 */
	public RTMPHandler rtmpHandler;
	/**
	 * Added as a second session listener in setupRecorder only when non-null; the rtmp menu item
	 * toggles its visibility.
	 */
	RTMPWidget mRtmpWidget;
	public String username;
	/**
	 * Built in onCreate before any early return, so onResume, onPause and onDestroy can always ask
	 * it whether their stage may proceed.
	 */
	private SessionChecker sessionChecker;
	
	/**
	 * Request code for the system location settings opened from noGpsAlert; handled in
	 * onActivityResult.
	 */
	private static final int ACTIVITY_REQUEST_GPS_PREFERENCES = 3;
	
	// MenuItems
	private MenuItem logoutMenu;
	/**
	 * Menu items stay null until onCreateOptionsMenu runs (switchCamMenu also when the camera
	 * cannot switch), which is why updateMenuItems checks each one.
	 */
	private MenuItem settingsMenu;
	private MenuItem rtmpMenu;
	private MenuItem disableWifiMenu;
	private MenuItem enableWifiMenu;
	private MenuItem  switchCamMenu;
	private MenuItem flashLightMenu;
	
	/** Needed for camera preview*/
	protected SurfaceView cameraSurfaceView;
	
	/** to show the nicely seen logo and don't affect on the layout if the user want to see the cameraSurface*/
	private View velbedexLogo;
	
	/** used for video counter*/
	public Chronometer counter;
	
	/** Chat view */
	Chat chatView;
	ChatWithSender chatWithSender;
	/**
	 * Set true in onBroadcastStarting and false on the UI thread in onBroadcastStopped; it locks
	 * the settings, logout and camera-switch menus, blocks leaving via back, and makes onPause
	 * stop the stream.
	 */
	boolean isBroadcasting;
	/**
	 * Whether the user wants the chat panel; onBroadcastStarting copies it back into chatButton
	 * and the panel visibility.
	 */
	private volatile boolean showChat;
	
	private LocationManager locationManager;
	private GpsLocationListener locationListener;
	
	/**
	 * Hidden until a broadcast starts; RTMPHandler.onViewerCountChanged writes the formatted count
	 * into it.
	 */
	TextView viewersView;
	
	/* TWEET button handling */
	Button twitterShare1;
	Button twitterShare2;
	Button facebookShare1;
	Button facebookShare2;
	RelativeLayout sendTweetDialog;
	EditText tweetEdit;
	/**
	 * Loaded from the session in onResume, flipped by the Twitter/Facebook buttons, and read by
	 * sendSocialStream to decide which services get the go-live message.
	 */
	boolean sendTwitterShare;
	boolean sendFacebookShare;

	// UI
	RealCompoundButton recordButton;
	RealCompoundButton muteButton;
	RealCompoundButton shareButton;
	RealCompoundButton chatButton;
	RealCompoundButton pollButton;
	Button votingStart;
	View addChatIcon;
	VoteDisplay voteDisplay;
	View hqBadge;
	
	/** the room to broadcast*/
	Room room;
	
	/** whether the last recording can be saved */
	boolean recordCanBeSaved;

	/**
	 * Only one kind exists, so switchMediaRecorder always builds a NativeMediaRecorder.
	 */
	enum MediaRecorderType {
		Native
	}

	static final String AMF_GPS_CITY = "city";
	static final String AMF_GPS_COUNTRY = "country";
	
	/* Current recorder */
	MediaRecorderType selectedMediaRecorder = MediaRecorderType.Native;
	/**
	 * Replaced by switchMediaRecorder, which destructs the previous one first; onPause drops the
	 * reference so the next setupRecorder does not destruct an already paused recorder.
	 */
	AbstractMediaRecorder velbedexRecorder = null;
	
	/** indicate whether we could leave the screen without losing the state*/
	public boolean canLeaveScreen = true;
	/** for delay the recordButton after the video recording */
	boolean liveBroadcastButtonEnabled = true;
	
	/**
	 * Static, filled from resources in onCreate; TitleDialogListener's initializer reads it, so
	 * that listener must only be created after onCreate.
	 */
	public static String DEFAULT_TITLE;
	
	/** Edit tagline view which show as an overlay */
	View shareAndTaglineDialog;
	EditText shareTaglineEdit;
	TextView shareTaglineCharacters;
	TextView shareTaglineView;
	
	/**
	 * Toggled by votingStart and set by setVote; setVoting applies the current value to the
	 * broadcaster and the views.
	 */
	public boolean isVoting = false;
	
	/**
	 * Updated by onPreviewStateChanged; until the preview runs, most menu items stay disabled and
	 * onBackPressed does nothing.
	 */
	boolean isPreviewStarted = false;
	
	/**
	 * Screen state handed out and replaced through getActivityState/setActivityState;
	 * broadcastShouldStart is consumed once in onStreamPublished.
	 */
	public static class VideoScreenActivityState extends InstanceState {
		boolean isFlashLightOn = false;
		boolean broadcastShouldStart = false;
	}
	
	/**
	 * Guards shareProgressDialogCancelled between the progress dialog's cancel listener and the
	 * runnable that opens the share dialog after a save.
	 */
	Object shareLock = new Object();

	VideoScreenActivityState state = new VideoScreenActivityState();
	
	/**
	 * Set when the user cancels the share preferences loader dialog
	 */
	boolean shareProgressDialogCancelled;
	
	/** Held closed while a start/stop transition or a resume is in progress */
	final ConditionVariable shutdownGate = new ConditionVariable(true);

	/**
	 * Created during construction on the UI thread, so posted runnables run on that thread.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Posted 1500 ms after each resume and removed in onPause, so the location prompt never
	 * appears on a paused screen.
	 */
	private final Runnable verifyLocationRunnable = new Runnable() {
		public void run() {
			verifySendLocationSetting();
		}
	};

  /**
   * Set by the tagline watcher on every text change, including setText calls from code;
   * onBroadcastStarting uploads the tagline only while it is true and then clears it.
   */
  boolean taglineChanged;

  /**
   * showDialog takes only an id, so showShareUploadDialog stores the dialog's arguments in these
   * fields for onCreateDialog to read.
   */
  private int shareUploadButtons;

  private BroadcasterSession.ShareUploadData shareUploadData;

  private Serializable shareUploadAdditionalObject;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		
		// Created before the readiness test so later lifecycle methods can rely on it even when
		// onCreate returns early.
		sessionChecker = new SessionChecker(getSession());
		
		// Leaves without inflating the layout or creating the broadcaster; onDestroy checks
		// broadcaster for null for this reason.
		if (!sessionChecker.ready(SessionChecker.Stage.Create)) {
			return;
		}

		// Without a usable camera the screen cannot work, so it tells the user and closes.
		if (!HWDep.isCameraUsable(this)) {
			Utils.displayToast(this,R.string.no_supported_camera_available);
			finish();
			return;
		}
		
		BroadcasterSession session = getSession();
		
		broadcaster = new OldBroadcasterApp(this);
		username = session.getUsername();
		room = session.getRoom();
		// Static default used by the title dialog and as the fallback when a saved title is blank.
		DEFAULT_TITLE = getString(R.string.videoscreen_default_title);
		
		Bitmap bitmapPre = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmapPre.compress(Bitmap.CompressFormat.JPEG, 1, stream);

		setContentView(R.layout.broadcaster);
		
		velbedexLogo = findViewById(R.id.velbedex_logo);
		hqBadge = findViewById(R.id.hqBadge);
		
		votingStart = (Button)findViewById(R.id.voting_start);
		// Flips the poll state first, then setVoting starts or stops the vote on the broadcaster
		// to match.
		votingStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isVoting = !isVoting;
				setVoting();
			}
		});
		
		chatView = (Chat) findViewById(R.id.chat_list);
		// Stays hidden until the chat button is checked in onClick.
		chatView.setVisibility(View.GONE);
		
		addChatIcon = findViewById(R.id.add_chat_icon);

		chatWithSender = (ChatWithSender) findViewById(R.id.chat_with_sender);
		
		recordButton = (RealCompoundButton) findViewById(R.id.btn_bcbroadcast);
		recordButton.setOnClickListener(this);
		
		muteButton = (RealCompoundButton) findViewById(R.id.btn_bcmute);
		
		shareButton = (RealCompoundButton) findViewById(R.id.btn_bcshare);

		chatButton = (RealCompoundButton) findViewById(R.id.btn_bcchat);
		chatButton.setOnClickListener(this);
		
		pollButton = (RealCompoundButton) findViewById(R.id.btn_bcpoll);
		// Polling is only allowed while live; onBroadcastStarting enables it and attaches the
		// click listener.
		pollButton.setEnabled(false);
		pollButton.setClickable(false);

		voteDisplay = (VoteDisplay) findViewById(R.id.voteDisplay);
		
		TextView pollStartMsg = (TextView)findViewById(R.id.poll_start_msg);
		// Only the exact locale string "ja_JP" gets the smaller 12dip text; any other locale,
		// including plain "ja", gets 15dip.
		if (Locale.getDefault().toString().compareTo("ja_JP") == 0) { 
			pollStartMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		} else {
			pollStartMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		}
		
		counter = (Chronometer) findViewById(R.id.timeCounter );
		
		viewersView = (TextView) findViewById(R.id.viewercount);
		
		twitterShare1 = (Button) findViewById(R.id.btn_share_twitter_pre_broadcast);
		twitterShare2 = (Button) findViewById(R.id.btn_share_twitter_while_broadcast);
		// One listener serves both Twitter buttons: when connected it flips the share flag and
		// repaints both; otherwise it picks the not-enabled message by the pressed button's id and
		// throws for any other id.
		View.OnClickListener twitterL = new View.OnClickListener() {
			public void onClick(View v) {
				if (getSession().twitter.isConnected()) {
					sendTwitterShare = ! sendTwitterShare;
					setTwitterButton();
				} else {
					final int resId;
					final int viewId = v.getId();
					if (viewId == R.id.btn_share_twitter_pre_broadcast) {
						resId = R.string.twitter_is_not_enabled_not_broadcasting;
					} else if (viewId == R.id.btn_share_twitter_while_broadcast) {
						resId = R.string.twitter_is_not_enabled_while_broadcasting;
					} else {
						throw new IllegalStateException("Unknown button");
					}
					
					Utils.displayToast(PhoneBroadcastScreen.this,resId);
				}
			}
		};
		twitterShare1.setOnClickListener(twitterL);
		twitterShare2.setOnClickListener(twitterL);
		
		facebookShare1 = (Button) findViewById(R.id.btn_share_facebook_pre_broadcast);
		facebookShare2 = (Button) findViewById(R.id.btn_share_facebook_while_broadcast);
		// Same pattern as the Twitter listener, but with a single message because Facebook state
		// comes from the share-upload data.
		View.OnClickListener facebookL = new View.OnClickListener() {
			public void onClick(View v) {
				if (getSession().getShareUploadData().facebookEnabled) {
					sendFacebookShare = ! sendFacebookShare;
					setFacebookButton();
				} else {
					Utils.displayToast(PhoneBroadcastScreen.this, R.string.facebook_is_not_enabled);
				}
			}
		};
		facebookShare1.setOnClickListener(facebookL);
		facebookShare2.setOnClickListener(facebookL);
		
		sendTweetDialog = (RelativeLayout) findViewById(R.id.send_tweet_dialog);
		tweetEdit = (EditText) findViewById(R.id.tweet_edit);
		((Button)findViewById(R.id.sendShare)).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { 
			sendSocialStream(tweetEdit.getText().toString());
			sendTweetDialog.setVisibility(View.GONE);
			shareButton.setChecked(false);
		}});
		// Updates the counter as "length / limit"; a 12-character message shows "12 / " followed
		// by the limit read from resources, and nothing stops typing past it.
		tweetEdit.addTextChangedListener(new TextWatcher() {
			private final int max_share_message_length = getResources().getInteger(R.integer.max_share_message_length);
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				final TextView charsLeft = (TextView) findViewById(R.id.tweet_edit_characters);
				charsLeft.setText(String.format("%d / %d",s.length(),max_share_message_length));
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {/**/}
			public void afterTextChanged(Editable s) {/**/}
		});
		
		((TextView)findViewById(R.id.tagline_channel_name)).setText(room.tinyUrl);
		
		shareTaglineView = ((TextView)findViewById(R.id.tagline_show));
		shareTaglineCharacters = ((TextView)findViewById(R.id.tagline_edit_characters));
		shareTaglineEdit = (EditText) findViewById(R.id.tagline_edit);
		// Shows the go-live message preview, using the room title when the tagline is empty,
		// updates the counter and marks the tagline changed so the next broadcast start uploads
		// it.
		shareTaglineEdit.addTextChangedListener(new TextWatcher() {
			
			private final int max_tagline_length = getResources().getInteger(R.integer.max_tagline_length);
			private final String twitterMessageTemplate = getString(R.string.broadcast_golive_default_twittermessage);

			public void onTextChanged(CharSequence text, int start, int before, int count) {
				shareTaglineView.setText(String.format(twitterMessageTemplate, Strings.isNullOrEmpty(text.toString()) ? room.title : text));
				shareTaglineCharacters.setText(String.format("%d / %d",text.length(),max_tagline_length));
				taglineChanged = true;
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {/**/}
			public void afterTextChanged(Editable s) {/**/}
		});
		// Losing or gaining focus refills an empty tagline with the room title.
		shareTaglineEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				validateTagline();
			}
		});
		// Back and Enter also refill an empty tagline (Enter first hides the keyboard); returning
		// false lets the key continue to its normal handling.
		shareTaglineEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					validateTagline();
					break;
				case KeyEvent.KEYCODE_ENTER:
					InputMethodManager imm = (InputMethodManager)getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					validateTagline();
					break;
				}
				return false;
			}
		});
		// Fills an empty tagline with the room title; like any setText here it fires the watcher
		// above.
		validateTagline();
		
		((TextView)findViewById(R.id.tweet_channel_name)).setText(room.tinyUrl);
		// Mute is only meaningful while live; onBroadcastStarting enables it.
		disableMuteButton();
		
		// Fetches the channel's current tagline off the UI thread and writes it into the edit
		// field back on the UI thread when it arrives.
		new AsyncTask<Void,Void,String>() {
			protected String doInBackground(Void... params) {
				return Gateway.getTagline(room.channelId);
			}
			
			protected void onPostExecute(String result) {
				shareTaglineEdit.setText(result);
			}
		}.execute();
		
		shareAndTaglineDialog = findViewById(R.id.share_and_tagline_dialog);
		
		onCreateDebug();
		
		updateButtons();
		
		// Decided from the launching intent; acted on once the stream is published.
		state.broadcastShouldStart = InstantBcWidgetProvider.shouldStartAutoBroadcast(getIntent());
	}
  
  private void onCreateDebug() {
  }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d(TAG, "onResume");
		
		// A session that is not ready sends the caller a restart request instead of continuing.
		if (!sessionChecker.ready(SessionChecker.Stage.Resume)) {
			setResult(RESULT_RESTART);
			finish();
			return;
		}
		
		Utils.keepScreenOn(getWindow());
		
		try {
			// Waits for any start, stop or earlier resume to finish, then closes the gate until
			// the native-init thread in setupRecorder reopens it.
			shutdownGate.block();
			shutdownGate.close(); // prevent the app from shutting down
			
			setupRecorder();
		
			// ---- Share and upload settings -----------
			hideButtons();
	
			BroadcasterSession session = getSession();
			
			// Reloads the share flags from the session on every resume, so a change made in
			// settings takes effect here.
			BroadcasterSession.ShareUploadData shareUploadData = session.getShareUploadData();
			boolean twittedIsConnected	= getSession().twitter.isConnected();
			boolean facebookIsConnected	= shareUploadData.facebookEnabled;
			sendTwitterShare			= session.twitter.isShareEnabled();
			sendFacebookShare			= shareUploadData.facebookChecked;
			session.setShareUploadData(shareUploadData);
			
			setTwitterButton();
			setFacebookButton();
	
			// Share
			if (twittedIsConnected || facebookIsConnected) {
				shareButton.setOnClickListener(this);
			} else {
				shareButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_share_disabled);
				shareButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						shareButton.toggle();
						Utils.displayToast(PhoneBroadcastScreen.this, R.string.share_is_not_enabled);
					}
				});
			}
			
			// chat view restore
			showChat = false;
			chatWithSender.setVisibility( RelativeLayout.GONE );
			
			chatView.stopChat();
			chatView.pauseChat(false);
			
			// fill room specific data for chat
			chatView.setTwitterPrefix(room.twitterPrefix); 
			chatView.setTwitterSuffix(room.twitterSuffix);
			chatView.setSocialStreamEnabled(room.socialStreamEnabled);
			chatView.initChat(room.channelId, room.ircServer, room.ircRoomName);

			chatButton.setEnabled(chatView.canReceive());

			// Delayed by 1500 ms, the location check runs after the screen has settled and is
			// cancelled by onPause.
			mHandler.postDelayed(verifyLocationRunnable, 1500);
			
			updateButtons();
		} catch (Exception e) {
			// Reopens the gate before rethrowing, otherwise the next block() in onPause or a
			// transition would wait forever.
			shutdownGate.open();
			throw new RuntimeException(e);
		}
	}

	private void setupRecorder() {
		// Camera and camera surfaceView
		final BroadcasterSession session = getSession();
		// ---- Recorder -----------------------------			
				
		VelbedexCamera.CameraType camType;
		// The front camera is chosen when it exists and is the session default; otherwise the
		// current camera is kept, and without a front camera DEFAULT is always used.
		if (VelbedexCamera.isFrontFacingCameraAvailable()) {
			if (session.getDefaultCamera() == VelbedexCamera.CameraType.FRONT_FACING) {	
				camType = VelbedexCamera.CameraType.FRONT_FACING;
			} else {
				camType = getCurrentCam();
			}
		} else {
			camType = VelbedexCamera.CameraType.DEFAULT;
		}
		switchMediaRecorder(selectedMediaRecorder, camType);
	
		/* ---- RTMP ---------------------------------
		 * Calling native init... 
		 */
		new Thread("VideoScreen native init") {
			public void run() { 
				try {
					ULog.d(TAG, String.format("Broadcaster: nativeSetup(): room.channelId=%s, ircServer: %s, ircRoomName=%s", room.channelId, room.ircServer,room.ircRoomName));
					
					RTMPSession rtmpSession = broadcaster.createRtmpSession(session.getSessionIdNonBlocking(),room.channelId);
					rtmpHandler = new RTMPHandler();
					rtmpSession.addRTMPSessionListener(rtmpHandler );
					
					if (mRtmpWidget != null) {
						Log.d("debug", "#######add widget listener!");
						rtmpSession.addRTMPSessionListener(mRtmpWidget);
					}
					
					try {
						// Connects only when rtmpUrl has a host; any parsing or connection
						// exception is logged and swallowed so the mute setting below is still
						// applied.
						URI uri = new URI(room.rtmpUrl);
						String flashServer = uri.getHost();
						
			            if (flashServer != null) {
			            	broadcaster.setFlashServer( flashServer );
			            	broadcaster.connectRtmp();
			            }
			        } catch (Exception e) {
			        	Log.e(TAG, "Swallowing exception", e);
			        }
					
					/* ...pause the capture if the "mute on start" is used */
					final boolean isMuteOnStart = session.isMuteOnStart();
					broadcaster.muteAudio( isMuteOnStart );
				} finally {
					shutdownGate.open();
				}
			}
		}.start();
		
		// Shows the connecting dialog unless a session already exists and has published;
		// RTMPHandler.onStreamPublished removes it.
		checkConnection();
	}
	

	/**
	 * Should be called to verify if we can send gps lat/lon, either from prefs or from checkbox
	 * It would notify the user next actions or doing setting silently.
	 */
	void verifySendLocationSetting() {
		final BroadcasterSession session = getSession();
		// With GPS sending turned off for the app, location is disabled silently.
		if(!VelbedexApp.Features.gpsSendEnabled()) {
			sendLocationVerificationFinished(LOCATION_DONTUSE);
			return;
		}
		
		// Once decided for this session, the check ends with a code that leaves gpsEnabled as it
		// is.
		if(session.isSendLocationSetForSession()) {
			sendLocationVerificationFinished(LOCATION_ALREADY_SET);
			return;
		}
		
		switch (session.getSendLocation()) {
			case AskOnStartup: {

				// Asks the user; the dialog closes itself after 7000 ms with no listener, in which
				// case nothing is reported and the decision stays open.
				final FrameDialog dialog = new FrameDialog(R.id.send_location_dialog, this);
				dialog.setAutoCloseTime(7000, null);
				dialog.setAnimations(R.anim.slide_top_down, R.anim.slide_top_up);
		        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						// Yes with the location provider off opens the GPS alert when the screen
						// may be left; otherwise location is turned off with a message.
						if (!BroadcasterUtils.checkLocationProvider(PhoneBroadcastScreen.this)) {
							if(canLeaveScreen) {
								noGpsAlert(new GpsSettingCancelListener(), ACTIVITY_REQUEST_GPS_PREFERENCES );
								
							} else {
								session.setSendLocationSetForSession(false);
								sendLocationVerificationFinished(LOCATION_DONTUSE__CANT_LEAVE_SCREEN);								
							}
						} else {					
							session.setSendLocationSetForSession(true);
							sendLocationVerificationFinished(LOCATION_ENABLED__NEEDNOTIFY);
						}
					}
		        });
		        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						// No still marks the question answered for the session, so it is not asked
						// again, while gpsEnabled is turned off.
						session.setSendLocationSetForSession(true);
						sendLocationVerificationFinished(LOCATION_DONTUSE__NEED_NOTIFY);
					}
		        });
		        dialog.show();
				
			}return;
			
			case Never: {
				session.setSendLocationSetForSession(false);
				sendLocationVerificationFinished(LOCATION_DONTUSE);
			}return;
			
			case Always: {
				ULog.i(TAG, "Location is set to 'always', check if gps is enabled");
				
				// Always with the provider off behaves like a Yes answer; with it on, location is
				// enabled without a toast.
				if (!BroadcasterUtils.checkLocationProvider(PhoneBroadcastScreen.this)) {
					ULog.i(TAG, "  gps disabled, show alert...");
					
					if(canLeaveScreen) {
						noGpsAlert(new GpsSettingCancelListener(), ACTIVITY_REQUEST_GPS_PREFERENCES); // -> onActivityResult()
						
					} else {
						session.setSendLocationSetForSession(false);
						sendLocationVerificationFinished(LOCATION_DONTUSE__CANT_LEAVE_SCREEN);							
					}
				} else {	
					ULog.i(TAG, "  gps enabled, ok");				
					sendLocationVerificationFinished(LOCATION_ENABLED);
					
					session.setSendLocationSetForSession(true);
				}
			}return;
		}
		
	}
	
	
	/**
	 * Cancel in the no-GPS alert leaves the question open for the session and disables location
	 * with a message.
	 */
	class GpsSettingCancelListener implements DialogInterface.OnClickListener {	
	
		public void onClick(DialogInterface dialog, int which) {
			final BroadcasterSession session = getSession();
			session.setSendLocationSetForSession(false);
			sendLocationVerificationFinished(LOCATION_DONTUSE__NEED_NOTIFY);
		}
	}

	void noGpsAlert( DialogInterface.OnClickListener listener, final int fRequestCode ) { 

		FrameDialog dialog = new FrameDialog(R.id.no_gps_alert_dialog,this);
		dialog.setAnimations(R.anim.slide_up, R.anim.slide_down);
        dialog.setButton( DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface d, int id) {
		    
        		// canLeaveScreen is checked again at click time because a broadcast may have
        		// started while the alert was showing.
        		if (PhoneBroadcastScreen.this.canLeaveScreen) {
        			// The result arrives in onActivityResult under the request code passed in.
        			PhoneBroadcastScreen.this.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),fRequestCode);
        		} else {
	        		BroadcasterSession session = PhoneBroadcastScreen.this.getSession();
	        		session.setSendLocationSetForSession(false);
					sendLocationVerificationFinished( LOCATION_DONTUSE__CANT_LEAVE_SCREEN );
        		}
		    }
        });

        dialog.setButton( DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), listener );
        dialog.show();
	}
	
	private void checkConnection() {
		
		// No session yet, or an unpublished stream, means the connecting dialog is needed.
		if (broadcaster.getRtmpSession() == null || !broadcaster.getRtmpSession().isStreamPublished()) {
			showDialog(DIALOG_FIRSTCONNECT);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);	
		
		// Taken from whatever the superclass put in the menu, so it may be null.
		logoutMenu = menu.findItem(R.id.menu_logout);
		
		// The camera-switch item is only added when the broadcaster reports it can switch cameras.
		if (broadcaster.canSwitchCamera()) {
			switchCamMenu = menu.add(R.string.menu_flip).setIcon(R.drawable.ic_menu_switchcam);
			switchCamMenu.setOnMenuItemClickListener(this);
		} else {
			switchCamMenu = null;
		}
		
		flashLightMenu = menu.add(R.string.menu_flash_light_on).setIcon(R.drawable.ic_menu_lighton);
		flashLightMenu.setOnMenuItemClickListener(this);
		
		settingsMenu = menu.add(R.string.menu_settings).setIcon(R.drawable.ic_menu_settings);
		settingsMenu.setOnMenuItemClickListener(this);

		onCreateOptionsMenuDebug(menu);
		// Item states are not set here; onPrepareOptionsMenu refreshes them each time the menu
		// opens.
		return true;
	}

    @SuppressWarnings("UnusedParameters")
    private void onCreateOptionsMenuDebug(Menu menu) {
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final boolean result = super.onPrepareOptionsMenu(menu);
		
		// Recomputes item states each time the menu is shown, since preview and broadcast state
		// change in between.
		updateMenuItems();
		
		return result;
	}

	@Override
	protected boolean isLoginMenuEnabled() {
		return false;
	}
	
	/**
	 * Logout and settings need a running preview and no broadcast; flash is only shown for the
	 * DEFAULT camera with flash support and only enabled when the recorder allows it; the camera
	 * item is titled after the camera it would switch to.
	 */
	void updateMenuItems() {
		final boolean recorderReady = isPreviewStarted;
		if (logoutMenu!=null) {
			logoutMenu.setEnabled(!isBroadcasting && recorderReady);
		}
		
		if (flashLightMenu != null) {
			final boolean visible = getCurrentCam() == VelbedexCamera.CameraType.DEFAULT && broadcaster.supportsFlash();
			flashLightMenu.setVisible(visible);
			
			if (visible) {
				flashLightMenu.setEnabled(recorderReady && canSetFlash);
				
				if (state.isFlashLightOn) {
					flashLightMenu.setTitle(R.string.menu_flash_light_off);
					flashLightMenu.setIcon(R.drawable.ic_menu_lightoff);
				} else {
					flashLightMenu.setTitle(R.string.menu_flash_light_on);
					flashLightMenu.setIcon(R.drawable.ic_menu_lighton);
				}
			}
		}
		
		if (switchCamMenu != null) {
			final int titleId;
			if (getCurrentCam() == VelbedexCamera.CameraType.FRONT_FACING) {
				titleId = R.string.menu_switch_to_rearcam;
			} else {
				titleId = R.string.menu_switch_to_frontcam;
			}
			switchCamMenu.setTitle(titleId);
			switchCamMenu.setEnabled(recorderReady && !isBroadcasting);
		}
		
		if (settingsMenu != null)
			settingsMenu.setEnabled(!isBroadcasting && recorderReady);

	}

	/**
	 * Keeps the tagline non-empty by falling back to the room title.
	 */
	void validateTagline() {
		if (Strings.isNullOrEmpty(shareTaglineEdit.getText().toString())) {
			shareTaglineEdit.setText(room.title);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		ULog.d(TAG, "onPause");
		// Removed before the readiness check so a pending location prompt is cancelled on every
		// pause.
		mHandler.removeCallbacks(verifyLocationRunnable);
		
		if (!sessionChecker.ready(SessionChecker.Stage.Pause)) {
			return;
		}
		
		// Waits for any start, stop or native init to finish, without closing the gate, so
		// teardown never overlaps a transition.
		shutdownGate.block();
		Utils.hideSoftKeyboard(shareTaglineEdit);
		// Managed dialogs are removed so they are not restored over the next resume.
		removeDialog(DIALOG_FIRSTCONNECT);
		removeDialog(DIALOG_CREATE_VIDEO_TITLE_EDIT);
		removeDialog(DIALOG_CREATE_SAVE);
		// Unlocks the record button so a broadcast interrupted here does not leave it stuck
		// disabled.
		liveBroadcastButtonEnabled = true;
		enableRecordButton();
		if ( isBroadcasting ) {
			Utils.displayToast(this,R.string.video_was_saved_on_velbedex);
			
			// stop broadcasting
			recordButton.setChecked(false);
			// Pausing always ends a live broadcast; unlike a user stop, both flags are passed as
			// true.
			broadcaster.stopBroadcast(true, true);
		}
		
	    chatView.pauseChat(true);
	
		/* --- Bcaster --- */
	    broadcaster.onPause();
		
		// Dropping the reference means onResume's setupRecorder builds a new recorder without
		// calling destruct on this one.
		velbedexRecorder = null;
		
		if (isVoting) {
			setVote( false );
		}
		
		updateButtons();
	}

	private void disableRecordButton() {
		// Removing the listener as well as disabling ensures clicks during a transition are
		// ignored.
		recordButton.setOnClickListener(null);
		recordButton.setClickable(false);
		recordButton.setEnabled(false);
		
		updateButtons();
	}
	
	void enableRecordButton() {
		recordButton.setOnClickListener(this);
		recordButton.setClickable(true);
		recordButton.setEnabled(true);
		updateButtons();
	}
	
	/**
	 * The click on recordButton was delayed, call this on the UiThread to solve sync issues 
	 */
	private class RunHack implements Runnable {
		boolean forceStart;
		public RunHack(boolean forceStart) {
			this.forceStart = forceStart;
		}
		
		public void run() {
			if (forceStart) {
				recordButton.setChecked(true);
			}
			if (recordButton.isChecked()) {
				broadcaster.startBroadcast();
			} else {
				stopBroadcasting();
			}
		}
	}
	
	/**
	 * The toggle() calls undo the checked change made by the click, so a rejected click leaves the
	 * button showing its previous state; the button is disabled first so no second click can
	 * arrive while this decides.
	 */
	private void handleClickOnBroadcastBtn(final boolean forceStart) {
		disableRecordButton();
		// While a start is still settling, the click is undone and the button stays disabled until
		// onBroadcastStarted, the save dialog or onPause enables it.
		if (!liveBroadcastButtonEnabled) {
			recordButton.toggle();
			return;
		}
		
		final RTMPConnectionHandler.RTMPConnectionStatus state = broadcaster.getConnectionStatus();
		switch (state) {
		case NotConnected:
			recordButton.toggle();
			enableRecordButton();
			break;
		case Reconnecting_Soft:
		case Reconnecting_Hard:
			// Unchecked during a reconnect means a stop request; it is posted and the button stays
			// disabled until the stop completes.
			if (!recordButton.isChecked()) {
				mHandler.post(new Runnable() {public void run() {
					stopBroadcasting();
					Utils.displayToast(PhoneBroadcastScreen.this, R.string.no_conn_edit_video);
				}});
			} else {
				// A start during a reconnect is refused with a message naming the reconnect kind,
				// and the button is restored.
				Utils.displayToast(this, state == RTMPConnectionHandler.RTMPConnectionStatus.Reconnecting_Soft?R.string.msg_optimizing_conn:R.string.msg_reconnecting);
				recordButton.toggle();
				enableRecordButton();
			}
			break;
		case Connected:
			// A start or stop is accepted: the button is locked, the tagline panel hidden, and the
			// actual call posted via RunHack.
			liveBroadcastButtonEnabled = false;
			shareAndTaglineDialog.setVisibility(View.GONE);
			mHandler.post(new RunHack(forceStart));
			
			break;
		}
	}
	
	public void onClick(View v) {
		boolean checked; 

		final BroadcasterSession session = getSession();
		
		final int id = v.getId();
		if (id == R.id.btn_bcshare) {
			// Closes the other panels first so only one overlay is open at a time.
			showButtonsView(id);
			
			ULog.d(PhoneBroadcastScreen.TAG, "isBroadcasing: %b",isBroadcasting);
			ULog.d(PhoneBroadcastScreen.TAG, "twitterSession: %s",session.twitter);
			
			if (sendTweetDialog.getVisibility() == RelativeLayout.VISIBLE) {
				sendTweetDialog.setVisibility(RelativeLayout.GONE);
			} else {
				String text = shareTaglineEdit.getText().toString();
				// Opening the tweet panel prefills it with the go-live template filled with the
				// tagline, or the room title when the tagline is empty.
				tweetEdit.setText(String.format(getString(R.string.broadcast_golive_default_twittermessage),Strings.isNullOrEmpty(text)?room.title:text));
				sendTweetDialog.setVisibility(RelativeLayout.VISIBLE);
			}
				
		} else if (id == R.id.btn_bcmute) { 
			// The mute button's checked state means sound is on (see onBroadcastStarting), so the
			// inverse is the mute flag; it is also saved as the mute-on-start setting.
			checked = !((CompoundButton) v).isChecked();

			broadcaster.muteAudio( checked );
			session.setMuteOnStart(checked);
			Utils.displayToast(this,getString(checked?R.string.msg_broadcast_muted:R.string.msg_broadcast_unmuted),0);
		
			// hide and show again to refresh the button
			muteButton.setVisibility(View.INVISIBLE);
			muteButton.setVisibility(View.VISIBLE);
		} else if (id == R.id.btn_bcchat) {
			showButtonsView(id);

			// Checking shows and starts chat; unchecking hides only the sender panel, leaving
			// chatView visible.
			if (chatButton.isChecked()) {
				
				/* bcaster screens */
				chatWithSender.setVisibility( RelativeLayout.VISIBLE );
				chatView.setVisibility( RelativeLayout.VISIBLE );
				
				chatView.startChat();
				
				showChat = true;
			} else {
				chatWithSender.setVisibility( RelativeLayout.GONE );
				showChat = false;
			}
		} else if (id == R.id.btn_bcpoll) {
			showButtonsView(id);

			// The vote display follows the poll button's checked state.
			final int visibility = pollButton.isChecked() ? View.VISIBLE : View.GONE;
			voteDisplay.setVisibility(visibility);
			
			// hide and show again to refresh the button
			pollButton.setVisibility(View.INVISIBLE);
			pollButton.setVisibility(View.VISIBLE);
		} else if (id == R.id.btn_bcbroadcast) {
			handleClickOnBroadcastBtn(false);
		}
		
		updateButtons();
	}

	/**
	 * Resets every button's drawable; share shows a disabled icon when neither Twitter nor
	 * Facebook is available.
	 */
	private void updateButtons() {
		pollButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.btn_bcpoll,0,0);
		muteButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.btn_bcmute,0,0);
		recordButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.btn_bcbroadcast,0,0);
		
		BroadcasterSession.ShareUploadData shareUploadData = getSession().getShareUploadData();
		boolean twittedIsConnected	= getSession().twitter.isConnected();
		boolean facebookIsConnected	= shareUploadData.facebookEnabled;
		if (twittedIsConnected || facebookIsConnected) {
			shareButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.btn_bcshare,0,0);
		} else {
			shareButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,R.drawable.ic_share_disabled);
		}
		chatButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.btn_bcchat,0,0);
	}	
	
	/**
	 * Closes every panel except the one for the pressed button; for example pressing chat unchecks
	 * poll and share, hides the vote display and the tweet panel.
	 */
	private void showButtonsView(int id) {
		if (id != R.id.btn_bcpoll) {
			pollButton.setChecked(false);
			// Evaluated after setChecked(false), so this always hides the vote display.
			voteDisplay.setVisibility(pollButton.isChecked() ? View.VISIBLE : View.GONE);
			// hide and show again to refresh the button
			pollButton.setVisibility(View.INVISIBLE);
			pollButton.setVisibility(View.VISIBLE);
		}
		if (id != R.id.btn_bcshare) {
			shareButton.setChecked(false);
			sendTweetDialog.setVisibility(RelativeLayout.GONE);
		}
		if (id != R.id.btn_bcchat) {
			chatButton.setChecked(false);
			chatWithSender.setVisibility( RelativeLayout.GONE );
			showChat = false;
		}
	}

	public void onBroadcastStarting() {
		try {
			// Closes the gate for the whole start; onBroadcastStarted or
			// onBroadcastStartingInterrupted must follow or later block() calls hang.
			shutdownGate.block();
			shutdownGate.close();
			
			velbedexLogo.setVisibility(View.GONE);
			
			pollButton.setVisibility(View.VISIBLE);
			muteButton.setVisibility(View.VISIBLE);
			shareButton.setVisibility(View.VISIBLE);
			chatButton.setVisibility(View.VISIBLE);				
			chatButton.setChecked(showChat);
			
			String tagline = shareTaglineEdit.getText().toString();
			// The tagline is uploaded only when it was edited since the last upload.
			if(taglineChanged) {
				setTagline(tagline);
				taglineChanged = false;
			}
			
			String template = getString(R.string.broadcast_golive_default_twittermessage);
			// Posts the go-live message to each enabled service, using the room title when the
			// tagline is empty.
			sendSocialStream(String.format(template, Strings.isNullOrEmpty(tagline) ? room.title : tagline));
			

			addChatIcon.setVisibility( showChat ? View.VISIBLE : View.GONE );
			chatWithSender.setVisibility( showChat ? View.VISIBLE : View.GONE );
            
			chatView.startChat();
            
			viewersView.setVisibility(View.VISIBLE);
			counter.setVisibility(View.VISIBLE);
			// Starting the chronometer from the current elapsed time makes it show the broadcast's
			// duration from zero.
			counter.setBase(SystemClock.elapsedRealtime());
			counter.start();
			// Errors left over from a previous broadcast are cleared so the new one starts clean.
			rtmpHandler.clearErrors();
			isBroadcasting = true;
			/* If sent out the location information, then register the LocationManager listener */
			final BroadcasterSession session = getSession();
			// Location updates run only when the location check enabled GPS for this session.
			if ( session.gpsEnabled() ) startReceivingLocationUpdates();
			
			/* enable buttons */
			pollButton.setEnabled(true);
			pollButton.setClickable(true);
			pollButton.setOnClickListener(this);
			
			muteButton.setOnClickListener(this);
			muteButton.setEnabled(true);
			muteButton.setClickable(true);

			// Reapplies the saved mute setting; the button is checked when sound is on.
			boolean isMuteOnStart = session.isMuteOnStart();
    		broadcaster.muteAudio( isMuteOnStart );
    		muteButton.setChecked(!isMuteOnStart);
			
			updateButtons();
		} catch (Exception e) {
			// Reopens the gate before rethrowing so a failed start does not leave later callers
			// waiting.
			shutdownGate.open();
			throw new RuntimeException(e);
		}
	}
	
	public void onBroadcastStartingInterrupted() {
		// Only the gate is reopened; the UI changes already made by onBroadcastStarting stay.
		shutdownGate.open();
	}
	
	public void onBroadcastStarted() {
		Utils.displayToast(this,R.string.msg_ur_now_broadcasting_live);
		// Ends the start transition: the record button works again and the menus reflect the
		// broadcast.
		liveBroadcastButtonEnabled = true;
		shutdownGate.open();
		enableRecordButton();
		updateMenuItems();
	}
	
	private void hideButtons() {
  
		pollButton.setVisibility(View.INVISIBLE);
		// Unchecking poll here keeps the button in step with the vote display being hidden.
		pollButton.setChecked(false);
		muteButton.setVisibility(View.INVISIBLE);
		shareButton.setVisibility(View.INVISIBLE);
		chatButton.setVisibility(View.INVISIBLE);
		chatWithSender.setVisibility( RelativeLayout.INVISIBLE );

		updateButtons();
}	
	
	void stopBroadcasting() {
		// A user stop passes false for both flags, unlike onPause.
		broadcaster.stopBroadcast(false, false);
	}
	
	public void onBroadcastStopping() {
		try {
			// Closes the gate for the stop; onBroadcastStopped or onBroadcastStoppingInterrupted
			// must follow.
			shutdownGate.block();
			shutdownGate.close();
			hideButtons();
			if ( sendTweetDialog.getVisibility() == RelativeLayout.VISIBLE ) {
				sendTweetDialog.setVisibility(RelativeLayout.GONE);				
				shareButton.setChecked(false);				
			}

			chatWithSender.setVisibility( RelativeLayout.GONE );
			chatView.stopChat();
			// setVote(false) clears isVoting and stops the vote, then setVoting resets the poll
			// label and result views to the not-voting layout.
			setVote( false );
			setVoting();
			counter.stop();
			counter.setVisibility(View.GONE);
			viewersView.setVisibility(View.GONE);
			voteDisplay.setVisibility(View.GONE);
			velbedexLogo.setVisibility(View.VISIBLE);
			disableMuteButton();
			stopReceivingLocationUpdates();
		} catch (Exception e) {
			shutdownGate.open();
			throw new RuntimeException(e);
		}
	}
	
	public void onBroadcastStoppingInterrupted() {
		shutdownGate.open();
	}
	
	public void onBroadcastStopped(final boolean shortVideo, final boolean canBeSaved) {
		// Opens the gate at once and does the UI work through runOnUiThread, so this may be called
		// from any thread.
		shutdownGate.open();
		recordCanBeSaved = canBeSaved;
		PhoneBroadcastScreen.this.runOnUiThread(new Runnable() { public void run() {
			if(shortVideo) Utils.displayToast(PhoneBroadcastScreen.this,R.string.msg_video_too_short);
			shareAndTaglineDialog.setVisibility(View.VISIBLE);
			isBroadcasting = false;
			updateMenuItems();
			// A savable recording keeps the record button disabled until
			// SaveDialogListener.enableRecording runs; otherwise recording is unlocked right away.
			if (recordCanBeSaved) {
				showDialog( DIALOG_CREATE_SAVE );
			} else {
				enableRecordButton();
				canLeaveScreen = true;
				liveBroadcastButtonEnabled = true;
			}
		}});
	}
	
	/*
	 * Create a basic description about the video.
	 */
	public String createVideoDescription() {
		final String result = getString(R.string.videoscreen_default_desc);
		ULog.d(TAG,String.format("Record description: %s",result));
		return result;
	}

	/**
	 * Disables the mute button
	 */
	private void disableMuteButton() {
		muteButton.setOnClickListener(null);
		muteButton.setClickable(false);
		muteButton.setEnabled(false);
	}
	
	@Override
	public void onBackPressed () {
		// Does nothing until the preview runs. Otherwise, in priority order: close the vote
		// display, then the chat editor or panel, then the tweet panel, then a chat edit field,
		// and only then leave, which is refused while broadcasting.
		if (isPreviewStarted) {
			if (voteDisplay.getVisibility() == View.VISIBLE) {
				pollButton.setChecked(false);
				voteDisplay.setVisibility(pollButton.isChecked() ? View.VISIBLE : View.GONE);
			} else if (chatWithSender.getVisibility() == View.VISIBLE) {
				if (chatWithSender.isEditVisible()) {
					chatWithSender.hide();
				} else {
					chatButton.setChecked(false);
					chatWithSender.setVisibility(RelativeLayout.GONE);
					showChat = false;
				}
			} else if (sendTweetDialog.getVisibility() == View.VISIBLE) {
				sendTweetDialog.setVisibility( RelativeLayout.GONE );  
				shareButton.setChecked( false );
			} else if (chatWithSender.isEditVisible()) {
				chatWithSender.hide();
			} else {
				if (isBroadcasting) {
					Utils.displayToast(this, R.string.stop_recording_before_exit );
				} else { 
					setResult(RESULT_OK);
					finish();
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
		final BroadcasterSession session = getSession();
			
		Log.d(TAG,"onAcitivtyResult!");
		
		switch(requestCode){
			case ACTIVITY_USPREFERENCES:
				if (resultCode == 11) { // logout requested from the settings screen
					logoutUser();
				} else if (resultCode == RESULT_OK) {
					// The settings result only switches cameras on devices with a front camera and
					// when the settings screen reports a changed selection.
					if (VelbedexCamera.isFrontFacingCameraAvailable()) {
						boolean camselectionchanged = i.getBooleanExtra("camselectionchanged", false);
						if (camselectionchanged) {
							VelbedexCamera.CameraType type = session.getDefaultCamera();
							if (type != getCurrentCam()) {
								// Only the stored camera changes here; setupRecorder in the
								// following onResume builds the recorder from the session values.
								setCurrentCam(type);
							}
							pollButton.setVisibility( View.VISIBLE );
						}
					}
					
					// A room change ends this screen and asks the caller to restart with the new
					// room id.
					if (i.hasExtra("CHANGED_ROOM_ID")) {
						final Intent result = new Intent();
						result.putExtra("CHANGED_ROOM_ID", i.getStringExtra("CHANGED_ROOM_ID"));
						
						setResult(RESULT_RESTART, result);
						finish();
					}
				}
				break;
			case ACTIVITY_REQUEST_GPS_PREFERENCES: // if noGpsAlert was called from verifySendLocationSetting()
				// Runs only when the question is still open; only the Always preference re-checks
				// the provider, so with AskOnStartup nothing is reported and gpsEnabled keeps its
				// earlier value.
				if(!session.isSendLocationSetForSession()) {
					session.setSendLocationSetForSession(true);
					switch(session.getSendLocation()) {
					case Always:
						if (BroadcasterUtils.checkLocationProvider(this)) {
							sendLocationVerificationFinished( LOCATION_ENABLED__NEEDNOTIFY );
						} else {
							sendLocationVerificationFinished( LOCATION_DONTUSE__NEED_NOTIFY );
						}
					}
				}
		}
	}
	
	void setVoting() {
		// Applies isVoting: stopping resets counts and shows the start hint, starting shows
		// results, sends the localized question and answers, and toasts.
		if (!isVoting) {
			votingStart.setText(R.string.poll_start);
			findViewById(R.id.vote_results).setVisibility(View.GONE);
			findViewById(R.id.poll_start_msg).setVisibility(View.VISIBLE);
			voteDisplay.setVotes(0, 0);
			broadcaster.stopVote();
		} else {
			votingStart.setText(R.string.poll_stop);
			findViewById(R.id.vote_results).setVisibility(View.VISIBLE);
			findViewById(R.id.poll_start_msg).setVisibility(View.GONE);
			broadcaster.startVote(getString(R.string.poll_site_question), getString(R.string.poll_site_yes), getString(R.string.poll_site_no));
			Utils.displayToast(this,R.string.msg_poll_started);
		}
	}

	/**
	 * Maps a verification code to the session's gpsEnabled flag and an optional toast; unknown
	 * codes and LOCATION_ALREADY_SET change nothing.
	 */
	void sendLocationVerificationFinished( int requestCode ) {	
		switch (requestCode) {
		case LOCATION_ENABLED__NEEDNOTIFY:
			getSession().setGpsEnabled(true);
			Utils.displayToast(this, R.string.location_sending_enabled);
			break;
		case LOCATION_ENABLED:
			getSession().setGpsEnabled(true);
			break;
		case LOCATION_DONTUSE__NEED_NOTIFY:
			getSession().setGpsEnabled(false);
			Utils.displayToast(this, R.string.location_sending_disabled);
			break;
		case LOCATION_DONTUSE__CANT_LEAVE_SCREEN:
			getSession().setGpsEnabled(false);
			Utils.displayToast(this, R.string.cant_go_prefs_while_broadcast);
			break;
		case LOCATION_DONTUSE:
			getSession().setGpsEnabled(false);
			break;
		}
	}
	
	// ------ Listeners ---------------------------------------------
	
	public boolean onMenuItemClick( MenuItem item ) {
		final BroadcasterSession session = getSession();
		
		// Items are compared by equality with the stored fields, so a field that is still null
		// never matches.
		if (item.equals(disableWifiMenu)) {
        	Log.e(TAG, "ZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZ Disabling WiFi!");
        	final WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        	wm.setWifiEnabled(false);
        } else if (item.equals(enableWifiMenu)) {
        	Log.e(TAG, "ZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZ Enabling WiFi!");
        	final WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        	wm.setWifiEnabled(true);
		} else if (item.equals(settingsMenu)) {
			final Intent intent = PhoneSettings.createIntent(this, VelbedexCamera.isFrontFacingCameraAvailable());

			startActivityForResult( intent, ACTIVITY_USPREFERENCES );
		} else if (item.equals(switchCamMenu)) {
				VelbedexCamera.CameraType type;
				// Flips between DEFAULT and FRONT_FACING; only a switch to DEFAULT is saved as the
				// default camera, then the recorder is rebuilt for the new camera.
				if (getCurrentCam() == VelbedexCamera.CameraType.DEFAULT) {
					type = VelbedexCamera.CameraType.FRONT_FACING;
				} else {
					type = VelbedexCamera.CameraType.DEFAULT;
				}
				if (type != VelbedexCamera.CameraType.FRONT_FACING) {
					session.setDefaultCamera(VelbedexCamera.CameraType.DEFAULT);
				}
				switchMediaRecorder(selectedMediaRecorder, type);
		} else if (item.equals(flashLightMenu)) {
			// Stores what setFlashMode returns rather than the requested value, so the menu
			// follows the flash's actual state.
			state.isFlashLightOn = broadcaster.setFlashMode(!state.isFlashLightOn);
		} else if (item.equals(rtmpMenu)) {
			if (mRtmpWidget.getVisibility() == View.VISIBLE) {
				mRtmpWidget.setVisibility(View.GONE);
			} else {
				mRtmpWidget.setVisibility(View.VISIBLE);
			}
		}
		
		// Returning false lets the normal menu handling, onOptionsItemSelected, run too.
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled;
		
		// Logout closes this screen and still lets the superclass handle the item.
		if (item.equals(logoutMenu)) {
			finish();
			
			super.onOptionsItemSelected(item);
			
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	void switchMediaRecorder(MediaRecorderType selectedMediaRecorderType, VelbedexCamera.CameraType cameraType) {
		// A running recorder is stopped before destruct only while broadcasting; a recorder
		// already paused is just destructed.
		if (velbedexRecorder != null) {
			if (isBroadcasting) {
				velbedexRecorder.stop();
			}
			velbedexRecorder.destruct();
		}
		
		setCurrentCam(cameraType);
		switch (selectedMediaRecorderType) {
		case Native:
			velbedexRecorder = new NativeMediaRecorder(this, this, cameraType, state.isFlashLightOn);
			break;
		}
		
		// The broadcaster gets the new recorder before its surface view is placed, and the HQ
		// badge follows the new resolution.
		broadcaster.setMediaRecorder(velbedexRecorder);
		cameraSurfaceView = velbedexRecorder.createSurfaceView();
		replaceCameraPreview(cameraSurfaceView,velbedexRecorder.getQuality());
		
		updateHQBadge();
	}
	
	public void logoutUser() {
		setResult(RESULT_LOGOUT);
		finish();
	}

	protected void setVote( boolean aIsVoting ) {
		// Starting resets and shows the vote display before asking the broadcaster to start;
		// stopping hides it and stops the vote.
		isVoting = aIsVoting;
		if (isVoting) {
			voteDisplay.setVotes(0, 0);
			voteDisplay.setVisibility(View.VISIBLE);
			broadcaster.startVote(getString(R.string.poll_site_question), getString(R.string.poll_site_yes), getString(R.string.poll_site_no));
			Utils.displayToast(this,R.string.msg_poll_started);
		} else {
			voteDisplay.setVisibility(View.GONE);
			broadcaster.stopVote();
		}
	}

	void startReceivingLocationUpdates() {
		// Updates are requested only after the location question was decided for this session.
		if (!getSession().isSendLocationSetForSession()) {
			return;
		}
		// The listener hands fixes to the broadcaster; a new one is made for each broadcast start.
		locationListener = new GpsLocationListener("gps", broadcaster);
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		if (locationManager != null) {
			try {
				// Asks both the network and GPS providers for updates every 10000 ms with no
				// minimum distance; each request fails on its own, is logged, and does not prevent
				// the other.
				locationManager.requestLocationUpdates("network", 10000L, 0.0F, locationListener);
			} catch (SecurityException e) {
				ULog.e(TAG, String.format("%s: %s", e.getClass().getSimpleName(), e.getMessage()));
			} catch (IllegalArgumentException e) {
				ULog.e(TAG, String.format("%s: %s", e.getClass().getSimpleName(), e.getMessage()));
			}
			try {
				locationManager.requestLocationUpdates("gps", 10000L, 0.0F, locationListener);
			} catch (SecurityException e) {
				ULog.e(TAG, String.format("%s: %s", e.getClass().getSimpleName(), e.getMessage()));
			} catch (IllegalArgumentException e) {
				ULog.e(TAG, String.format("%s: %s", e.getClass().getSimpleName(), e.getMessage()));
			}
		}
	}

	void stopReceivingLocationUpdates() {
		// Nothing to remove when updates were never requested; a failure is only logged.
		if (locationManager != null && locationListener != null) {
			try {
				locationManager.removeUpdates(locationListener);
			} catch (Exception ex) {
				Log.e(TAG, String.format("missing location listener %s", locationListener.getClass().getName()), ex);
			}
		}
	}
	
	void setConnectionStatus( String pMessage ) {
		setConnectionStatus( pMessage, null );
	}
	
	/**
	 * A non-null message hides the logo and shows the status banner, with the second line only
	 * when given; null hides the banner and restores the logo unless broadcasting.
	 */
	void setConnectionStatus( String pMessage, String secondMessage ) { 
		final View connectionDisplay = (View)findViewById( R.id.ConnectionInfo );
		final TextView connectionText = (TextView)findViewById( R.id.connection_info_1 );
		final TextView connectionText2 = (TextView)findViewById( R.id.connection_info_2 );
		
		if (pMessage != null) {
			velbedexLogo.setVisibility(View.GONE);
			
			connectionDisplay.setVisibility(View.VISIBLE);
			connectionText.setText(pMessage);
			if (secondMessage != null) {
				connectionText2.setText(secondMessage);
				connectionText2.setVisibility( View.VISIBLE ); 	
			} else {
				connectionText2.setVisibility( View.GONE );
			}
		} else {
			if(!isBroadcasting )velbedexLogo.setVisibility(View.VISIBLE);
			
			connectionDisplay.setVisibility(View.GONE);
			connectionText.setText("");
		}
		
		updateButtons();
	}

	/**
	 * Three states for both Twitter buttons: disabled when not connected, otherwise active or
	 * normal by the share flag.
	 */
	void setTwitterButton() {
		if (getSession().twitter.isConnected()) {
			if (sendTwitterShare) {		
				twitterShare1.setBackgroundResource(R.drawable.btn_twitter_active);
				twitterShare2.setBackgroundResource(R.drawable.btn_twitter_active);
			} else {
				twitterShare1.setBackgroundResource(R.drawable.btn_twitter_normal);
				twitterShare2.setBackgroundResource(R.drawable.btn_twitter_normal);
			}
		} else {
			twitterShare1.setBackgroundResource(R.drawable.btn_twitter_disabled);
			twitterShare2.setBackgroundResource(R.drawable.btn_twitter_disabled);			
		}
	}
	
	/**
	 * Same three states for Facebook, based on the session's facebookEnabled.
	 */
	void setFacebookButton() {
		if (getSession().getShareUploadData().facebookEnabled) {
			if (sendFacebookShare) {		
				facebookShare1.setBackgroundResource(R.drawable.btn_facebook_active);
				facebookShare2.setBackgroundResource(R.drawable.btn_facebook_active);
			} else {
				facebookShare1.setBackgroundResource(R.drawable.btn_facebook_normal);
				facebookShare2.setBackgroundResource(R.drawable.btn_facebook_normal);
			}
		} else {
			facebookShare1.setBackgroundResource(R.drawable.btn_facebook_disabled);
			facebookShare2.setBackgroundResource(R.drawable.btn_facebook_disabled);			
		}
	}
	
	/**
	 * Sends the go-live message to the enabled social services on background threads
	 */
	void sendSocialStream(String msg) {
		// Every post gets the channel's short URL appended as "message - url".
		final String message = String.format("%s - %s", msg, room.tinyUrl);
		
		if (sendTwitterShare) {
			ULog.i(TAG,String.format("Send go to live twitter message: %s",message));
			
			new Thread("broadcast_tweet") {
				public void run() {
					// Twitter posts get a lower-cased timestamp appended, presumably so repeated
					// posts differ; each service posts on its own thread and reports success or
					// failure in a toast.
					final DateFormat format = new SimpleDateFormat(getString(R.string.twitter_timestamp_format));
					final String text = format.format(new Date()).toLowerCase();
					if(getSession().twitter.sendStatusUpdate(String.format("%s %s", message, text))) {
						Utils.displayToast(PhoneBroadcastScreen.this,R.string.twitter_message_sent);	
					} else {
						Utils.displayToast(PhoneBroadcastScreen.this,R.string.twitter_message_error);
					}
				}
			}.start();
		}
		
		if (sendFacebookShare) {
			new Thread("broadcast_facebook") {
				public void run() {
					// The channel id is parsed as a long for this call.
					if (Gateway.sendStatusUpdate(
							getSession().getSessionIdNonBlocking(), 
							getSession().getUsername(), 
							Long.parseLong(room.channelId), 
							message,
							true, 
							false,
							false,
							false
							)) {
						Utils.displayToast(PhoneBroadcastScreen.this,R.string.facebook_message_sent);	
					} else {
						Utils.displayToast(PhoneBroadcastScreen.this,R.string.facebook_message_error);
					}
				}
			}.start();
		}
	}
	
	void setTagline(final String msg) {
		new Thread("setTagline") {
			public void run() {
				// An empty tagline is saved as the room title; the result is reported in a toast.
				if (Gateway.setTagline(getSession().getSessionIdNonBlocking(), room.channelId, Strings.isNullOrEmpty(msg) ? room.title : msg)) {
					Utils.displayToast(PhoneBroadcastScreen.this,R.string.tagline_success);
				} else {
					Utils.displayToast(PhoneBroadcastScreen.this,R.string.tagline_fail);
				}
		}}.start();
	}
	
	/**
	 * Receives RTMP session events: record errors and the remote file name are stored in volatile
	 * fields because the callbacks and their readers may be on different threads.
	 */
	public class RTMPHandler implements RTMPSessionListener {

		private boolean mNetworkSlow=false;
		private volatile boolean recordError;
		private volatile String remoteFilename;
		
		/**
		 * Set by onRecordStarted; the share upload uses it to name the recording to YouTube,
		 * Facebook and Twitter.
		 */
		public String getRemoteFilename() {
			return remoteFilename;
		}
		
		public boolean recordError() {
			return recordError;
		}
		
		public void clearErrors() {
			recordError = false;
		}

		public void onRecordStarted(String remoteFilename) {
			this.remoteFilename = remoteFilename;
			ULog.d(TAG, "record started: %s", remoteFilename);
		}

		public void onRecordSaved(String mp4Url) {
			ULog.d(TAG, "record saved: %s", mp4Url);
		}
		
		public void onRecordError() {
			ULog.d(TAG, "az onRecordError callback");
			// Marks the recording as having failed so later steps can check it; cleared at the
			// next broadcast start.
			recordError = true;
			Utils.displayToast(PhoneBroadcastScreen.this,R.string.broadcast_cannot_be_saved);			
		}
		
		public void onRecordTimerWarning(int secondremains) {
			ULog.d(TAG, "az onRecordTimerWarning callback");
			// Integer division rounds down: 150 seconds shows 2 minutes, and under 60 seconds
			// shows 0.
			final int minutes = secondremains/60;
			Utils.displayToast(PhoneBroadcastScreen.this,String.format(getString(R.string.record_limit_exeeded_in_minutes),minutes));
		}

		public void onRecordLimitExceeded() {
			ULog.d(TAG, "az onRecordLimitReached callback");
			recordError = true;
			Utils.displayToast(PhoneBroadcastScreen.this,R.string.record_limit_exeeded);
		}
		
		public void onRecordReady() {
			ULog.d(TAG, "record ready");
		}

		public void onRecordContinued() {
		}

		public void onRecordDropped() {			
		}
		
		public void onRecordSplit() {
		}
		
		public void onViewerCountChanged(final boolean enabled, final int count) {
			ULog.d(TAG, String.format("viewer count cb - enabled:%s viewers:%d",enabled,count));
			// Ignored when disabled or negative; the count is grouped, for example 1234567 becomes
			// "1,234,567" with the default locale's separator.
			if(enabled && count >= 0) {
				String viewercountnumber = new DecimalFormat("#,###,###,###").format(count);
				SpannableStringBuilder ssb = new SpannableStringBuilder(String.format(getString(R.string.viewers_count_format), viewercountnumber));
				// Bolds the first characters, as many as the number has, which matches the number
				// only when the format string begins with it.
				ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, viewercountnumber.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				viewersView.setText(ssb);
			}
		}
		
		public void onAllViewerCountChanged(boolean enabled, int count){
			ULog.d(TAG, String.format("all viewer count cb - enabled:%s total viewers:%d",enabled,count));
		}

		public void onPollResult(int id, int yes, int no) {
			ULog.d(TAG, String.format("vote cb - y: %d / n: %d",yes,no));
			voteDisplay.setVotes(yes, no);
		}
		
		public void onNewServer(String serverId) {
			ULog.d(TAG, "newServer: %s",serverId);
		}
		
		public void onConnectionSuccess() {
		}
		
		public void onConnectionError(RTMPEvent event) {
		}
		
		public void onTaglineChanged(String tagline) {
		}
		
		public void onChannelInfoChanged(){
		}
		
		
		public void onStreamPublished() {
			ULog.d(TAG, "onStreamPublished");
			// Publishing clears any status banner and the connecting dialog.
			setConnectionStatus(null); 
			removeDialog( DIALOG_FIRSTCONNECT );
			
			// An auto-start request from the launching intent is honoured once, forcing the record
			// button on.
			if (state.broadcastShouldStart) {
				PhoneBroadcastScreen.this.handleClickOnBroadcastBtn(true);
				state.broadcastShouldStart = false;
			}
		}  
		
		public void onReconnecting(boolean isHardReconnection) {
			ULog.d(TAG, "onReconnecting: %b", isHardReconnection);
			// A hard reconnect shows the reconnecting message, a soft one the optimizing message.
			if (isHardReconnection) {
				setConnectionStatus(getString(R.string.msg_reconnecting));
			} else {
				setConnectionStatus(getString(R.string.msg_optimizing_conn));
			}
		}
		
		public void onReconnectFailed() {
			ULog.d(TAG, "onReconnectFailed");
		}
		
		public void onQueueLengthWarning( int currentLength ) {
			ULog.d( TAG, "onRtmpQueueWarning, queue size: " + currentLength );
		}
		
		public void onQueueInfo(int packetsInQueue, int bytesInQueue,
				int bytesSent) {
		}
		
		public void onStreamError() {
		}
		
		public void onStreamDeleted() {
		}
		
		public void onFrameDropInfo(int dropped, int sent, float dropRate) {
			if ( !isBroadcasting ) {
				Log.w( TAG, "This should not happen!" );
			}

			// Hysteresis: the warning appears above a 0.4 drop rate and clears only below 0.36;
			// for example 0.45 shows it, 0.38 keeps it, 0.30 clears it.
			if ( dropRate > 0.4 ) {
				mNetworkSlow = true;
				setConnectionStatus(getString(R.string.network_slow), getString(R.string.low_quality_warning));
			}
			if ( dropRate < 0.36 && mNetworkSlow) {
				setConnectionStatus(null);
				mNetworkSlow = false;
			}
		}
	}
		
	@Override
	protected Dialog onCreateDialog( int id ) {
		
		Dialog dialog = null;
		
		switch(id) {
			/* Show a progress bar about the first connection */
			case DIALOG_FIRSTCONNECT:
				// The connecting dialog cannot be cancelled; its key listener consumes every key
				// and, on the first Back press, leaves the screen only when the preview is
				// running.
				dialog = new Dialog(PhoneBroadcastScreen.this);
		    
				dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
				dialog.setContentView( R.layout.progress_dialog );
				dialog.setCancelable( false );
				dialog.setOnKeyListener( new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						switch ( keyCode ) {
						case  KeyEvent.KEYCODE_BACK:
				    		if ( event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN ) {
				    			if ( isPreviewStarted ) {
				    				setResult(RESULT_OK);
				    				finish();
				    			}
				    		}
						}
						
						return true;	
					}
				});
				
				final TextView text = (TextView)dialog.findViewById( R.id.text );
	    
				text.setText( getString( R.string.msg_conn_to_velbedex ) );
				return dialog;
			case DIALOG_CREATE_SAVE:
				// Yes, No and cancel all go to one SaveDialogListener.
				final SaveDialogListener saveDiaLis = new SaveDialogListener();
				final AlertDialog saveDia = new AlertDialog.Builder(PhoneBroadcastScreen.this)
					.setMessage( getString(R.string.msg_want_to_save_video) )
					.setPositiveButton(getString(R.string.yes), saveDiaLis)
					.setNegativeButton(getString(R.string.no), saveDiaLis)
					.setOnCancelListener( saveDiaLis )
					.create();
				
				return saveDia;
			case DIALOG_CREATE_VIDEO_TITLE_EDIT:
				// A fresh listener is created with each dialog, so its title starts at
				// DEFAULT_TITLE; onPause removes the dialog so the next save builds it again.
				final TitleDialogListener titleDiaLis = new TitleDialogListener();
				final LayoutInflater factory = LayoutInflater.from( getApplicationContext() );
			    final View textEntryView = factory.inflate( R.layout.text_dialog, null );
			    final EditText t = (EditText)textEntryView.findViewById( R.id.edit_text );
			    // Text is set before the watcher is added, so afterTextChanged never runs before
			    // setDialog has supplied the dialog.
			    t.setText( titleDiaLis.shareTitle );
			    t.setSelectAllOnFocus( true );
			    t.addTextChangedListener( titleDiaLis );
		
			    final TableLayout.LayoutParams params = new TableLayout.LayoutParams();
		    
			    params.setMargins( 5, 0, 5, 0 );
			    t.setLayoutParams( params );
				
			    final AlertDialog aDiag = new AlertDialog.Builder(PhoneBroadcastScreen.this)
			    	.setTitle(getString(R.string.msg_video_title_edit))
			    	.setView( textEntryView )
			    	.setPositiveButton (getString(R.string.btn_save), titleDiaLis)
			    	.create();
			    // Links the dialog so afterTextChanged can enable or disable its Save button.
			    titleDiaLis.setDialog( aDiag );
			    
			    return aDiag;
			case DIALOG_SHOW_SHARE_AND_UPLOAD:
				try {
					final BroadcasterSession session = getSession();
					// Uses the data stored by showShareUploadDialog, or a clone of the session
					// defaults so edits in the dialog do not change them; an exception is logged
					// and falls through to the superclass.
					return new ShareUploadDialog(this, this, 
						(null != shareUploadData) ? shareUploadData : (BroadcasterSession.ShareUploadData)session.getShareUploadData().clone(),
						getSession().twitter.isConnected(), getSession().twitter.isShareEnabled(), shareUploadAdditionalObject, 
						shareUploadButtons);
				} catch (Exception e) {
					Log.e(TAG, "Exception", e);
				}
		}
		return super.onCreateDialog( id );
	}

	void showShareUploadDialog(Serializable additionalObject, int buttons, BroadcasterSession.ShareUploadData customData) {
		// Managed dialogs are cached by id, so removing it first makes onCreateDialog build it
		// again with the new arguments.
		removeDialog(DIALOG_SHOW_SHARE_AND_UPLOAD);
		shareUploadData = customData;
		shareUploadAdditionalObject = additionalObject;
		shareUploadButtons = buttons;
		showDialog(DIALOG_SHOW_SHARE_AND_UPLOAD);
	}
	
	/** handle the save create dialog */
	class SaveDialogListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
		
		public void onClick(DialogInterface dialog, int which) {
			switch ( which ) {
			// No drops the recording on the server and unlocks recording; Yes keeps it and opens
			// the title dialog.
			case Dialog.BUTTON_NEGATIVE: /* only if indeed user wishes to delete video */
				ULog.d( TAG, "delete recorded video" );
				
				cancelled();
				enableRecording();
				break;
			case Dialog.BUTTON_POSITIVE:
				ULog.d( TAG, "show title dialog" );
				showDialog( DIALOG_CREATE_VIDEO_TITLE_EDIT );
				enableRecording();
				break;
			}
		}

		/**
		 * Cancelling the question is treated as No: the recording is dropped.
		 */
		public void onCancel(DialogInterface dialog) {
			ULog.d( TAG, "SaveDialog onCancel" );
			
			cancelled();
			enableRecording();
		}
		
		/**
		 * Ends the stop sequence: the record button works again and the screen may be left.
		 */
		private void enableRecording() {
			ULog.d( TAG, "SaveDialog enableRecording" );
			
			liveBroadcastButtonEnabled = true;
			enableRecordButton();
			canLeaveScreen = true;
		}
		
		private void cancelled() {
			ULog.d( TAG, "SaveDialog cancelled" );
			
			broadcaster.dropRecord();
		}
		
	}
	
	/**
	 * Tracks the title typed in the title dialog and, on Save, saves the recording in the
	 * background and then opens the share/upload dialog.
	 */
	class TitleDialogListener implements DialogInterface.OnClickListener, TextWatcher {

		String shareTitle;
		private AlertDialog aDiag;
		
		{
			shareTitle = PhoneBroadcastScreen.DEFAULT_TITLE;
			aDiag = null;
		}
		
		public void setDialog( AlertDialog aDiag ) {
			this.aDiag = aDiag;
		}
		
		public void onClick( DialogInterface dialog, int which ) {
			
			switch( which ) {
				case Dialog.BUTTON_POSITIVE:
					 
					ULog.d( TAG, "save title" );
					
					// Reset for each save so an earlier cancel does not suppress this share
					// dialog.
					shareProgressDialogCancelled = false;
					
					final ProgressDialog shareDataLoaderDialog = new ProgressDialog(PhoneBroadcastScreen.this);
					shareDataLoaderDialog.setCancelable(true);
					shareDataLoaderDialog.setMessage(getString(R.string.msg_loading_user_share_prefs));
					// Cancelling only stops the share dialog from opening afterwards; the save
					// itself still runs.
					shareDataLoaderDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							synchronized (shareLock) {
								shareProgressDialogCancelled = true;
							}
						}
					});
					
					Runnable r = new Runnable() {
						public void run() {
							shareDataLoaderDialog.show();
						}
					};
					PhoneBroadcastScreen.this.runOnUiThread(r);
					
					new Thread("saveRecord") {
						public void run() {
							try {
								// Works on a clone of the share defaults; a recording of 900000 ms
								// or more has YouTube unchecked and disabled with an explanatory
								// message.
								final BroadcasterSession.ShareUploadData data = (BroadcasterSession.ShareUploadData)getSession().getShareUploadData().clone();
								if (broadcaster.getRecordLength()>=900000L) { // 15 minutes in milliseconds
									data.youtubeChecked = false;
									data.youtubeEnabled = false;
									data.errorMessageYoutube = getString(R.string.share_upload_youtube_too_long_video, YOUTUBE_MIN_LIMIT);
								}
								
								// A blank or whitespace-only title is replaced by the default
								// title.
								if ( (shareTitle == null) || (shareTitle!=null && shareTitle.trim().length() == 0) ) {
									shareTitle = PhoneBroadcastScreen.DEFAULT_TITLE;
								}
								broadcaster.saveRecord(username, shareTitle, createVideoDescription());
								
								final String theShareTitle = shareTitle;
								
								// The dialog is dismissed and, unless the user cancelled it, the
								// share dialog opened only after saveRecord returns. On a Throwable
								// the progress dialog is dismissed and an error message shown.
								PhoneBroadcastScreen.this.runOnUiThread(new Runnable() {
									public void run() {
										shareDataLoaderDialog.dismiss();
										synchronized (shareLock) {
											// Checked under the lock after the dialog is
											// dismissed; a cancelled load skips the share dialog.
											if (shareProgressDialogCancelled) {
												return;
											}
										}
										// The title travels as the dialog's additional object
										// together with the prepared share data.
										showShareUploadDialog(theShareTitle, 1, data);
									}
								});
							} catch (java.lang.Throwable t) {
								Log.e(TAG, "Exception", t);
								PhoneBroadcastScreen.this.runOnUiThread(new Runnable() {
									public void run() {
										shareDataLoaderDialog.dismiss();
										Utils.displayToast(PhoneBroadcastScreen.this, R.string.broadcast_cannot_be_saved);
									}
								});
							}
						}
					}.start();
				return;
			
			}
		}

		public void afterTextChanged(Editable s) {
			shareTitle = s.toString();
			// Save is disabled only for an empty title; whitespace still enables it and is
			// replaced at save time.
			if( shareTitle.length() == 0 ) {
				aDiag.getButton( Dialog.BUTTON_POSITIVE ).setEnabled( false );
			} else {
				aDiag.getButton( Dialog.BUTTON_POSITIVE ).setEnabled( true );
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {/**/}

		public void onTextChanged(CharSequence s, int start, int before, int count) {/**/}

	}
	
	public void shareUploadDialogOnUploadClick(final BroadcasterSession.ShareUploadData data, final boolean twitterEnabled, final boolean twitterChecked, final Object additionalObject) {
		
		// The choices become the new session defaults only when the user asked for that.
		if (data.saveAsDefaults) {
			getSession().setShareUploadData(data);
		}
		
		// Publishes to each checked service in turn on one thread; failures are collected as a
		// comma list, for example "Youtube, Twitter", and reported in a single toast.
		new Thread("Social Stream send") {
			public void run() {
				Utils.displayToast(PhoneBroadcastScreen.this,R.string.tbl_broadcast_publishing_progress);
				
				final StringBuilder failedServiceNames = new StringBuilder();
				final String sessionId = getSession().getSessionIdNonBlocking();
				final String channelId = getSession().getRoom().channelId;
				// Taken from the record-started callback; an empty value makes the Twitter step
				// fail.
				final String remoteFilename = rtmpHandler.getRemoteFilename();
				
				if (data.youtubeChecked) {
				
					final Either<GatewayException,AmfObject> e = Gateway.sendToYoutube(username, sessionId, channelId, remoteFilename);
					if (!e.isSuccess()) {
						ULog.d(TAG, "sendToYoutube errored: %s",e.getError(),0);
						if (0 != failedServiceNames.length()) {
							failedServiceNames.append(", ");
						}
						failedServiceNames.append("Youtube");
					}
				}
				
				if (data.facebookChecked) {
					final Either<GatewayException,AmfObject> e =
						Gateway.sendToFacebook(username, sessionId, channelId, remoteFilename, getSession().facebookClient.getSession().getAccessToken());
					if (!e.isSuccess()) {
						ULog.d(TAG, "sendToFacebook errored: %s",e.getError(),0);
						if (0 != failedServiceNames.length()) {
							failedServiceNames.append(", ");
						}
						failedServiceNames.append("Facebook");
					}
				}
				
				if (twitterChecked) {
					// The Twitter post gets the same lower-cased timestamp format as the go-live
					// tweet.
					final DateFormat format = new SimpleDateFormat(getString(R.string.twitter_timestamp_format));
					final String text = format.format(new Date()).toLowerCase();
					final String msg = getString(R.string.fresh_video_upload_broadcasted);
					
					final Either<String,Void> save = sendToTwitterVideoUploaded(username, sessionId, remoteFilename, msg, text);
					if (!save.isSuccess()) {
						ULog.d(TAG, "sendToTwitterVideoUploaded errored: %s",save.getError(),0);
						if (0 != failedServiceNames.length()) {
							failedServiceNames.append(", ");
						}
						failedServiceNames.append("Twitter");
					}
				}
				
				if (0 == failedServiceNames.length()) {
					Utils.displayToast(PhoneBroadcastScreen.this,getString(R.string.tbl_broadcast_share_published));
				} else {
					Utils.displayToast(PhoneBroadcastScreen.this,getString(R.string.tbl_broadcast_share_publish_failed, failedServiceNames.toString()),Toast.LENGTH_LONG);
				}
			}
		}.start();
	}

	public void shareUploadDialogOnBackClick(final Object additionalObject) {
	}
	
	Either<String, Void> sendToTwitterVideoUploaded(final String username, final String sessionId, final String remoteFilename, final String title, final String timestamp) {
		
		// Returns an error instead of posting when there is no remote file name or the video page
		// URL cannot be obtained.
		if (Strings.isNullOrEmpty(remoteFilename)) {
			ULog.e(TAG, "RemoteFilename can't be null");
			return tv.velbedex.library.player.impl.util.Error.create("RemoteFilename can't be null");
		}

		final String siteUrl = Gateway.getVideoSiteUrl(username, sessionId, remoteFilename);
		if (siteUrl == null) {
			return tv.velbedex.library.player.impl.util.Error.create("SiteUrl is null.");
		}
		
		// The tweet is "title url timestamp"; any posting failure becomes a generic error.
		final String message = String.format("%s %s %s",title,siteUrl,timestamp);
		final boolean sent = getSession().twitter.sendStatusUpdate(message);
		return sent ? Success.create(null) : tv.velbedex.library.player.impl.util.Error.create("Unparsed twitter error.");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Refills an empty tagline before the configuration change is handled.
		validateTagline();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public InstanceState getActivityState() {
		return state;
	}

	@Override
	public void setActivityState(InstanceState state) {
		// The incoming state must be a VideoScreenActivityState; any other type fails the cast.
		this.state = (VideoScreenActivityState)state;
	}
	
	public static Intent createIntent(Context context) {
		return new Intent(context, PhoneBroadcastScreen.class);
	}

	@Override
	public void onPreviewStateChanged(boolean isStarted) {
		// Only the flag is stored; menus pick it up the next time updateMenuItems runs.
		isPreviewStarted = isStarted;
	}
	
	/**
	 * Set by the recorder through canSetFlash(); together with isPreviewStarted it enables the
	 * flash menu item.
	 */
	boolean canSetFlash = true;

	@Override
	public void canSetFlash(boolean canSet) {
		canSetFlash = canSet;
	}

	void replaceCameraPreview(SurfaceView sv, int videoMode) {
		final RelativeLayout rl = (RelativeLayout)findViewById(R.id.cam_root);
		if (rl != null) {
			// The old preview is always removed; a null surface leaves the area empty.
			rl.removeAllViews();
			if (sv != null) {
				final int w = MediaRecorderUtils.getVideoWidth(videoMode);
				
				// Available width is the display width minus the button bar.
				final int ww = getWindowManager().getDefaultDisplay().getWidth()-(int)getResources().getDimension(R.dimen.videoscreen_button_bar_width);
				
				final int h = MediaRecorderUtils.getVideoHeight(videoMode);
				final int rh = getWindowManager().getDefaultDisplay().getHeight();
				
				final int ratioMultiplier,ratioDivider;
				// Scales the video to cover the area, keeping its aspect: if it is narrower than
				// the area it fills the width, otherwise the height. For example 640x480 video in
				// 720x480 gives 307200 < 345600, so it scales by 720/640 to 720x540, overflowing
				// the height; integer division rounds down.
				if (w*rh < h*ww) {
					ratioMultiplier = ww;
					ratioDivider = w;
				} else {
					if (h>rh) {
						ratioMultiplier = rh;
						ratioDivider = h;
					} else {
						ratioMultiplier = rh;
						ratioDivider = h;
					}
				}
				
				final int W = (w*ratioMultiplier)/ratioDivider;
				final int H = (h*ratioMultiplier)/ratioDivider;
		        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(W, H);

		        ULog.d(TAG, String.format("Camera preview size: %dx%d",W,H));
		        
		        rl.addView(sv,lp);
			}
		}
	}
	
	/**
	 * Indicate that the resolution is HQ
	 */
	void updateHQBadge() {
		// The badge is shown only when the broadcaster reports an HQ resolution.
		hqBadge.setVisibility(broadcaster.isHQResolution()?View.VISIBLE:View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// broadcaster is null when onCreate returned early, so destruct runs only for a screen
		// that was fully set up.
		if(sessionChecker.ready(SessionChecker.Stage.Destroy) && broadcaster!=null) {
			broadcaster.destruct();
		}
	}

	@Override
	public void onPrepareError() {
		Log.i(TAG,"onPrepareError(), fallback to NativeMediaRecorder");
		// Rebuilds a NativeMediaRecorder for the current camera.
		switchMediaRecorder(MediaRecorderType.Native, getCurrentCam());
	}

	@Override
	public void onRecorderReady() {
		Log.d(TAG,"onRecorderReady()");
		// Reapplies the stored flash state, since a new recorder starts without it.
		broadcaster.setFlashMode(state.isFlashLightOn);
		// A recorder that becomes ready during a broadcast continues the recording instead of
		// starting a new one.
		if (isBroadcasting) {
			Log.w(TAG,"CONTINUE BROADCAST!!!");
			broadcaster.continueRecord();
		}
		// Menu states are refreshed on the UI thread, as this callback may arrive on another
		// thread.
		runOnUiThread( new Runnable() {
			public void run() {
				PhoneBroadcastScreen.this.updateMenuItems();
			}
			
		});
	}
	
	/**
	 * The current camera is kept in the session rather than in this activity.
	 */
	VelbedexCamera.CameraType getCurrentCam() {
		return getSession().getCurrentCam();
	}
	
	private void setCurrentCam( VelbedexCamera.CameraType pCurrentCam ) {
		getSession().setCurrentCam( pCurrentCam );
	}

}
