/*
 * Base activity for a live camera broadcast screen. It checks that a camera is usable, builds a
 * BroadcasterController, and drives the broadcast button, tagline, share toggles, poll and
 * location controllers from the broadcaster's lifecycle callbacks. Login status changes decide the
 * path: onLoggedIn leads to onShowAvailable and rtmpConnect, while onLoggedOut disconnects and
 * shows the login dialog. A button press posts broadcastStartStop, and the outcome comes back
 * through onBroadcastStarting, Started, Stopping and Stopped. The inner RTMPHandler keeps
 * record-error flags that onBroadcastStopped reads to choose between the post-broadcast share
 * panel and cancelling the upload.
 */
package tv.velbedex.velbedex.broadcast;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.Uninterruptibles;

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.analytics.Analytics;
import tv.velbedex.android.InstanceState;
import tv.velbedex.android.Utils;
import tv.velbedex.android.client.HWDep;
import tv.velbedex.android.client.MediaRecorderResolution;
import tv.velbedex.android.client.RTMPConnectionHandler.RTMPConnectionStatus;
import tv.velbedex.android.client.RTMPEvent;
import tv.velbedex.android.client.RTMPSessionListener;
import tv.velbedex.android.client.broadcaster.BroadcasterController;
import tv.velbedex.android.client.broadcaster.BroadcasterControllerHandler;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.loginmodule.LoginStatus;
import tv.velbedex.loginmodule.Room;
import tv.velbedex.loginmodule.activities.CreateShowFragment;
import tv.velbedex.loginmodule.activities.PhoneRoomSelector;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.BroadcasterSession.ShareUploadData;
import tv.velbedex.velbedex.TabletVelbedexActivity;
import tv.velbedex.velbedex.broadcast.PostBroadcastShareController.OnPostBroadcastShareFinishedListener;
import tv.velbedex.velbedex.chat.SocialStreamChannelHost;
import tv.velbedex.velbedex.fragments.LoginFragment;
import tv.velbedex.velbedex.helper.BroadcasterUtils;
import tv.velbedex.velbedex.helper.GpsLocationFilter.OnLocationChangedListener;
import tv.velbedex.velbedex.helper.VelbedexCamera;
import tv.velbedex.velbedex.widgets.StateButton;
import tv.velbedex.view.ElapsedTimeView;
import tv.velbedex.widget.InstantBcWidgetProvider;

/**
 * Abstract base class for broadcast screens.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
abstract class BroadcastScreen extends TabletVelbedexActivity implements OnClickListener, BroadcasterControllerHandler,
		OnPostBroadcastShareFinishedListener, VideoDescriptionCreator, SocialStreamChannelHost {

	private static final Logger logger = LoggerFactory.getLogger(BroadcastScreen.class);

	/**
	 * Fragment tags under which the two ActivityResultForwarder instances are kept in the fragment
	 * manager.
	 */
	private static final String TAG_LOGIN_DIALOG_RESULT_FORWARDER = "TAG_LOGIN_DIALOG_RESULT_FORWARDER";
	private static final String TAG_CREATE_SHOW_RESULT_FORWARDER = "TAG_CREATE_SHOW_RESULT_FORWARDER";

	/**
	 * Request codes passed to the forwarders and the location controller, and matched again in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_LOGIN_DIALOG = 1;
	private static final int REQUEST_CODE_CREATE_SHOW = 2;
	private static final int REQUEST_CODE_LOCATION_VERIFY = 3;

	/**
	 * Broadcasts shorter than this, 5000 ms, are never offered for saving in onBroadcastStopped.
	 */
	private static final int MIN_RECORDED_MILLISECS = 5 * 1000;
	/**
	 * Pause in milliseconds that onBroadcastStopped takes after showing the too-short toast.
	 */
	private static final int WAIT_WORKAROUND = 1000;
	private static final int ELAPSED_TIME_UPDATE_DELAY_MILLIS = 100;

	private RelativeLayout cameraRoot;

	private StateButton broadcastButton;
	private ElapsedTimeView elapsedTimeView;
	private TextView viewersCountView;

	/**
	 * username is set in onLoggedIn. show is set in onShowAvailable and reset to null in
	 * onLoggedOut, and enableRecordButton refuses to enable while it is null.
	 */
	String username;
	Room show;

	BroadcasterController broadcaster;
	PollController pollController;
	/**
	 * True from onBroadcastStarting until onBroadcastStopped or onPause. While it is set, back and
	 * home only show a toast.
	 */
	boolean isBroadcasting;
	PostBroadcastShareController postBroadcastShare;
	private CompoundButton prebroadcastShareOnFacebook;
	private CompoundButton prebroadcastShareOnTwitter;

	/**
	 * Created in onBroadcasterInitialized. onBroadcastStarting and onBroadcastStopped dereference
	 * it, so they depend on that callback having run first.
	 */
	private RTMPHandler rtmpHandler;

	/**
	 * Set when the create-show result asks for a relogin, and cleared in onLoggedIn. While it is
	 * set, onLoggedOut does not open the login dialog.
	 */
	private boolean autoLoginInProgress;
	private AlertController alert;
	private SendLocationController sendLocationController;
	private ActivityResultForwarder loginDialogResultForwarder;
	private ActivityResultForwarder createShowResultForwarder;
	private TextView showTinyUrl;

	private AlertDialog sessionOrChannelErrorDialog;

	private TaglineEditController taglineEditController;

	/**
	 * False between onBroadcastStarting and onBroadcastStopped. Subclasses read it through
	 * canLeaveScreen().
	 */
	private boolean canLeaveScreen = true;

	/**
	 * Cleared when a start or stop request is posted while connected. It is set again by
	 * onBroadcastStarted, onPostBroadcastShareFinished or onRecorderReady. While it is false, a
	 * press only flips the button back.
	 */
	private boolean liveBroadcastButtonEnabled = true;

	/**
	 * Reads the button's checked state, already flipped by the click or by onStreamPublished:
	 * checked means start, unchecked means stop the poll and the broadcast.
	 */
	private Runnable broadcastStartStop = new Runnable() {
		@Override
		public void run() {
			taglineEditController.clearFocus();
			if(broadcastButton.isChecked()) {
				logger.info("startBroadcast");
				broadcaster.startBroadcast();
			} else {
				logger.info("stop");
				pollController.stop();
				broadcaster.stopBroadcast();
			}
		}
	};

	/**
	 * Handed out and replaced through getActivityState and setActivityState. It holds the flash
	 * state and the user's share choices across pauses.
	 */
	private VideoScreenActivityState state = new VideoScreenActivityState();
	private final Handler mHandler = new Handler();

	/**
	 * Read from the widget intent in onCreate and consumed once, on the first onStreamPublished.
	 */
	private boolean autoStartBroadcast = false;
	private boolean isMenuEnabled = true;

	/**
	 * Without a usable camera the activity finishes before broadcaster or the dialog is assigned,
	 * which is why onDestroy null-checks both.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		logger.debug("onCreate");
		super.onCreate(savedInstanceState);
		if(!HWDep.isCameraUsable(this)) {
			Utils.displayToast(this, R.string.no_supported_camera_available);
			finish();
		} else {
			BroadcasterSession session = getSession();
			// Built before getControls because the PollController created there takes this
			// broadcaster.
			broadcaster = new BroadcasterController(this, session, this, this);

			loginDialogResultForwarder = new ActivityResultForwarder(getSupportFragmentManager(), TAG_LOGIN_DIALOG_RESULT_FORWARDER);
			createShowResultForwarder = new ActivityResultForwarder(getSupportFragmentManager(), TAG_CREATE_SHOW_RESULT_FORWARDER);

			setContentView(R.layout.hc_broadcast_screen);
			autoStartBroadcast = InstantBcWidgetProvider.shouldStartAutoBroadcast(getIntent());
			logger.trace("autoStartBroadcast: {}", autoStartBroadcast);
			getControls();

			postBroadcastShare = createPostBroadcastShareController();

			sendLocationController = createSendLocationController(broadcaster.getLocationListener(), REQUEST_CODE_LOCATION_VERIFY);
			alert = createAlertController();

			// Built once here and shown by RTMPHandler on a session or channel error. It cannot be
			// cancelled; OK clears the session and Cancel closes the screen.
			sessionOrChannelErrorDialog = new AlertDialog.Builder(getContext())
					.setCancelable(false)
					.setMessage(R.string.broadcaster_session_error_dialog_message)
					.setPositiveButton(R.string.tbl_market_button_OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							getSession().clearSession();
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create();
		}
	}

	/**
	 * Must run after setContentView and after broadcaster exists. It looks up the views and
	 * creates the tagline and poll controllers that other callbacks use.
	 */
	protected void getControls() {
		cameraRoot = (RelativeLayout) findViewById(R.id.cam_root);

		broadcastButton =(StateButton) findViewById(R.id.broadcast_button);
		elapsedTimeView = (ElapsedTimeView) findViewById(R.id.controls_broadcast_elapsed_time);
		elapsedTimeView.setUpdateDelay(ELAPSED_TIME_UPDATE_DELAY_MILLIS, TimeUnit.MILLISECONDS);
		viewersCountView = (TextView) findViewById(R.id.controls_broadcast_viewernumber);

		EditText taglineEdit = (EditText) findViewById(R.id.controls_prebroadcast_tagline);
		int maxTaglineLength = getResources().getInteger(R.integer.max_tagline_length);
		String taglineMessageTemplate = getString(R.string.broadcast_golive_default_twittermessage);
		TextView socialMessageView = (TextView) findViewById(R.id.controls_prebroadcast_social_message);
		TextView channelTitle = (TextView) findViewById(R.id.broadcast_channel_title);

		// The channel title view may be missing from a layout, hence Optional.fromNullable. The
		// default tagline stays empty until onShowAvailable sets the show title.
		taglineEditController = new TaglineEditController(this, taglineEdit, maxTaglineLength, "", taglineMessageTemplate, socialMessageView, Optional.fromNullable(channelTitle));

		showTinyUrl = (TextView) findViewById(R.id.controls_prebroadcast_show_tiny_url);
		prebroadcastShareOnFacebook = (CompoundButton) findViewById(R.id.prebroadcast_share_on_facebook);
		prebroadcastShareOnTwitter = (CompoundButton) findViewById(R.id.prebroadcast_share_on_twitter);

		Button startPollButton = (Button) findViewById(R.id.button_start_poll);
		Button stopPollButton = (Button) findViewById(R.id.button_stop_poll);
		View controlsBroadcastNormal = findViewById(R.id.controls_broadcast_normal);
		View controlsBroadcastStartPoll = findViewById(R.id.controls_broadcast_start_poll);
		View controlsBroadcastStopPoll = findViewById(R.id.controls_broadcast_stop_poll);
		View controlsBroadcastPollResult = findViewById(R.id.controls_broadcast_poll_result);
		pollController = new PollController(broadcaster, this, R.string.poll_site_question, R.string.poll_site_yes, R.string.poll_site_no,
				startPollButton, stopPollButton, controlsBroadcastNormal, controlsBroadcastStartPoll, controlsBroadcastStopPoll, controlsBroadcastPollResult);
	}

	/**
	 * The broadcaster resumes first. Controls then reset with the record button disabled until
	 * onRecorderReady runs with a show selected.
	 */
	@Override
	protected void onResume() {
		logger.debug("onResume");
		super.onResume();

		broadcaster.resume();

		initControls();

		sendLocationController.resume();

		// if status is unknown, the user is not logged in
		if(getSession().getLoginStatus() == LoginStatus.Unknown) {
			onLoggedOut();
		}
	}

	/**
	 * Puts the screen in its idle state: recording disabled, share panel hidden, menu enabled.
	 */
	protected void initControls() {
		disableRecordButton();
		postBroadcastShare.hide();
		updateMenuItems();
		setMenuEnabled(true);
	}

	/**
	 * Runs on every broadcaster initialization, registering a new RTMPHandler and applying the
	 * stored mute-on-start preference.
	 */
	@Override
	public void onBroadcasterInitialized() {
		rtmpHandler = new RTMPHandler();
		broadcaster.addRTMPSessionListener(rtmpHandler);
		broadcaster.setAudioMuted(getSession().isMuteOnStart());
		postBroadcastShare.onBroadcasterInitialized();
	}

	private void saveTagline(Room show, String tagline) {
		getSession().setBroadcastTagline(show, tagline);
	}

	/**
	 * Returns the tagline saved for this show, or the show title when none is saved.
	 */
	private String getTagline(Room show) {
		return getSession().getBroadcastTagline(show).or(show.title);
	}

	/**
	 * Invalidating the menu makes onPrepareOptionsMenu apply the flag to every item.
	 */
	public void setMenuEnabled(boolean enabled) {
		isMenuEnabled = enabled;
		invalidateOptionsMenu();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		// make all items disabled if needed
		for (int i=0; i < menu.size(); ++i)
			menu.getItem(i).setEnabled(isMenuEnabled);
		updateMenuItems();
		return result;
	}

	protected abstract void updateMenuItems();

	/**
	 * Home is blocked while broadcasting. When canExit() is false, nothing happens and the item
	 * still counts as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			if (broadcaster.canExit()) {
				if (isBroadcasting) {
					Utils.displayToast(this, R.string.stop_recording_before_exit);
				} else {
					result = super.onOptionsItemSelected(item);
				}
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Applies mute at once and also stores it as the mute-on-start preference, which
	 * onBroadcasterInitialized and onBroadcastStarting reapply.
	 */
	private void setMute(boolean mute) {
		broadcaster.setAudioMuted(mute);
		getSession().setMuteOnStart(mute);
		Utils.displayToast(this, getString(mute ? R.string.msg_broadcast_muted : R.string.msg_broadcast_unmuted));
	}

	protected abstract AlertController createAlertController();

	protected abstract PostBroadcastShareController createPostBroadcastShareController();
	protected abstract SendLocationController createSendLocationController(OnLocationChangedListener locationListener, int requestCodeLocationVerify);

	/**
	 * Leaving the screen ends the broadcast state: the button is unchecked, the share checkboxes
	 * are saved into state for onShowAvailable, the preview is removed and the broadcaster pauses.
	 * The forwarders are cancelled only when the activity is finishing.
	 */
	@Override
	protected void onPause() {
		logger.trace("onPause");

		super.onPause();

		Utils.releaseScreenOn(getWindow());
		if(isBroadcasting) {
			Utils.displayToast(this, R.string.video_was_saved_on_velbedex);
		}
		// Toggles only when checked, so the button always ends up unchecked.
		if(broadcastButton.isChecked()) {
			broadcastButton.toggle();
		}
		postBroadcastShare.hide();
		isBroadcasting = false;
		state.facebookTheUserWants = prebroadcastShareOnFacebook.isChecked();
		state.twitterTheUserWants = prebroadcastShareOnTwitter.isChecked();

		removeCameraPreview();
		pollController.stop();
		broadcaster.pause();

		if (isFinishing()) {
			loginDialogResultForwarder.cancel();
			createShowResultForwarder.cancel();
		}
	}

	/**
	 * Removes the click listener as well as disabling, so the button takes no clicks at all.
	 */
	private void disableRecordButton() {
		logger.trace("disableRecordButton");
		broadcastButton.setOnClickListener(null);
		broadcastButton.setEnabled(false);
	}

	/**
	 * Does nothing unless the recorder is ready and a show is selected, so the button stays
	 * disabled until both hold.
	 */
	void enableRecordButton() {
		logger.trace("enableRecordButton");
		if(broadcaster.isRecorderReady() && show != null) {
			broadcastButton.setOnClickListener(this);
			broadcastButton.setEnabled(true);
		}
	}

	/**
	 * The button stays disabled until enableRecordButton runs again, for example from
	 * onRecorderReady.
	 */
	protected void switchCamera() {
		disableRecordButton();
		broadcaster.switchToNextCamera();
	}

	/**
	 * Requests the opposite of the stored state. state itself changes only when onFlashModeChanged
	 * reports the new mode.
	 */
	protected void switchFlashLight() {
		broadcaster.setFlashMode(!state.isFlashLightOn);
	}

	/**
	 * By the time this runs, the broadcast button's checked state has already flipped. The
	 * NotConnected branch flips it back.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if(viewId == R.id.tbl_broadcast_screen_menu_mute) {
			setMute(broadcaster.isAudioMuted() ? false : true);
		} else if (viewId == R.id.broadcast_button) {
			// Disabled first so repeated taps are ignored until one of the branches or a later
			// callback enables it again.
			disableRecordButton();
			if(liveBroadcastButtonEnabled) {
				RTMPConnectionStatus connectionStatus = broadcaster.getConnectionStatus();
				switch(connectionStatus) {
					case NotConnected:
						broadcastButton.toggle();
						enableRecordButton();
						break;
					case Connected:
						// The request goes through the handler. The button comes back via
						// onBroadcastStarted or onPostBroadcastShareFinished.
						liveBroadcastButtonEnabled = false;
						mHandler.post(broadcastStartStop);
						break;
					// An unchecked button means a stop request, which is carried out anyway with a
					// no-connection toast. A checked button means a start request, which is
					// refused: the button is unchecked and re-enabled.
					case Reconnecting_Soft:
					case Reconnecting_Hard:
						if (!broadcastButton.isChecked()) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									broadcaster.stopBroadcast();
									Utils.displayToast(BroadcastScreen.this, R.string.no_conn_edit_video);
								}
							});
						} else {
							Utils.displayToast(this, connectionStatus == RTMPConnectionStatus.Reconnecting_Soft
									? R.string.msg_optimizing_conn
									: R.string.msg_reconnecting);
							broadcastButton.setChecked(false);
							enableRecordButton();
						}
					default:
						break;
				}
			} else {
				// A previous start or stop is still pending, so the flip is undone and the button
				// stays disabled.
				broadcastButton.toggle();
			}
		}
	}


	/**
	 * Saves a changed tagline, copies the share toggles into the session, sends the social stream
	 * message, clears old RTMP error flags, and locks the menu and screen exit for the length of
	 * the broadcast.
	 */
	@Override
	public void onBroadcastStarting() {
		final BroadcasterSession session = getSession();

		Utils.keepScreenOn(getWindow());
		final String tagline = taglineEditController.getTagline();
		if (taglineEditController.taglineChanged()) {
			saveTagline(show, tagline);
			taglineEditController.resetTaglineChanged();
		}
		getSupportActionBar().setTitle(tagline);

		ShareUploadData shareData = session.getShareUploadData();
		// Facebook sharing is marked only when it is both enabled in the session and checked by
		// the user.
		shareData.facebookChecked = shareData.facebookEnabled && prebroadcastShareOnFacebook.isChecked();
		session.twitter.setShareEnabled(prebroadcastShareOnTwitter.isChecked());
		session.setShareUploadData(shareData);

		BroadcasterUtils.sendSocialStream(getContext(), getSession(), show.tinyUrl, taglineEditController.getMessage());

		postBroadcastShare.setRecordTitle(taglineEditController.getTagline());
		// Clears flags from an earlier broadcast so they cannot affect this broadcast's save
		// decision in onBroadcastStopped.
		rtmpHandler.clearErrors();
		isBroadcasting = true;
		setMenuEnabled(false);

		sendLocationController.startReceivingUpdates();

		final boolean isMuteOnStart = session.isMuteOnStart();
		broadcaster.setAudioMuted(isMuteOnStart);
		updateMenuItems();
		elapsedTimeView.start();

		canLeaveScreen = false;
	}

	@Override
	public void onBroadcastStartingInterrupted() {
	}

	@Override
	public void onBroadcastStarted() {
		Utils.displayToast(this, R.string.msg_ur_now_broadcasting_live);
		liveBroadcastButtonEnabled = true;
		enableRecordButton();
		updateMenuItems();
	}

	@Override
	public void onBroadcastStopping() {
		elapsedTimeView.stop();
		pollController.stop();
		sendLocationController.stopReceivingUpdates();

	}

	@Override
	public void onBroadcastStoppingInterrupted() {}

	/**
	 * Example: after 3200 ms the video is too short, so canBeSaved stays false and the upload is
	 * cancelled. After 12000 ms while Connected with no record error, the share panel opens. After
	 * the record limit is hit, recordError is also true, so it goes straight to
	 * onPostBroadcastShareFinished and RTMPHandler.onRecordReady saves the record.
	 */
	@Override
	public void onBroadcastStopped() {
		logger.debug("TabletBroadcastScreen onBroadcastStopped");

		Analytics.broadcastStopped(elapsedTimeView.getElapsedTime(TimeUnit.MILLISECONDS));
		boolean videoTooShort = elapsedTimeView.getElapsedTime(TimeUnit.MILLISECONDS) < MIN_RECORDED_MILLISECS;
		boolean canBeSaved = false;
		if(videoTooShort) {
			logger.debug("video length less than 5 seconds");
			Utils.displayToast(this, R.string.msg_video_too_short);
			Uninterruptibles.sleepUninterruptibly(WAIT_WORKAROUND, TimeUnit.MILLISECONDS);
		} else {
			boolean goodConnection = broadcaster.getConnectionStatus() == RTMPConnectionStatus.Connected;
			canBeSaved = !rtmpHandler.recordError() && goodConnection;
		}

		getSupportActionBar().setTitle(R.string.tbl_broadcast_title);

		isBroadcasting = false;
		updateMenuItems();
		setMenuEnabled(true);

		canLeaveScreen = true;

		if (canBeSaved) {
			postBroadcastShare.show(elapsedTimeView.getElapsedTime(TimeUnit.MILLISECONDS));
		} else {
			// recordLimitExceeded is read directly from the handler. Only the limit case skips
			// cancelUpload.
			if (!rtmpHandler.recordLimitExceeded) {
				postBroadcastShare.cancelUpload();
			} else {
				onPostBroadcastShareFinished();
			}
		}
	}

	/**
	 * Ends the post-broadcast phase: the screen may sleep again and recording is allowed again.
	 */
	@Override
	public void onPostBroadcastShareFinished() {
		Utils.releaseScreenOn(getWindow());
		enableRecordButton();
		liveBroadcastButtonEnabled = true;
	}

	@Override
	public String createVideoDescription() {
		String description = getString(R.string.tbl_broadcast_default_video_description);
		logger.debug("Record description: {}", description);
		return description;
	}

	@Override
	public void onBackPressed() {
		if (broadcaster.canExit()) {
			if (isBroadcasting) {
				Utils.displayToast(this, R.string.stop_recording_before_exit);
			} else {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	public InstanceState getActivityState() {
		return state;
	}

	@Override
	public void setActivityState(InstanceState state) {
		// The cast expects an instance of the nested VideoScreenActivityState, as returned by
		// getActivityState.
		this.state = (VideoScreenActivityState) state;
	}

	/**
	 * Always targets TabletBroadcastScreen, whichever subclass calls it.
	 */
	public static Intent createIntent(Context context) {
		return new Intent(context, TabletBroadcastScreen.class);
	}

	private void removeCameraPreview() {
		cameraRoot.removeAllViews();
	}

	/**
	 * Scales the preview so one side matches the available area exactly and the other meets or
	 * exceeds it. Example: for 1280x720 on a 1280x800 display with an 80 px bar, the area is
	 * 1200x800. 720*1200 = 864000 is not above 1280*800 = 1024000, so the height becomes 800 and
	 * the width 1280*800/720 = 1422.
	 */
	@Override
	public void replaceCameraPreview(SurfaceView preview, MediaRecorderResolution selectedResolution) {
		cameraRoot.removeAllViews();
		if (preview != null) {
			int width = selectedResolution.width;
			int preferredWidth = getWindowManager().getDefaultDisplay().getWidth() - (int) getResources().getDimension(R.dimen.videoscreen_button_bar_width);
			int height = selectedResolution.height;
			int maxHeight = getWindowManager().getDefaultDisplay().getHeight();

			int numeratorSize = height * preferredWidth;
			int denominatorSize = width * maxHeight;

			// Comparing the cross products compares aspect ratios without division: height/width
			// against maxHeight/preferredWidth.
			if (denominatorSize < numeratorSize) {
				// camera preview is higher than the screen. we need to scale width to height
				if (width > preferredWidth) {
					// camera resolution is very high, scale down
					height = height * preferredWidth / width;
					width = preferredWidth;
				} else {
					// camera resolution is low, we still scale up
					height = height * preferredWidth / width;
					width = preferredWidth;
				}
			} else {
				if (height > maxHeight) {
					// camera resolution is very high, scale down
					width = width * maxHeight / height;
					height = maxHeight;
				} else {
					// camera resolution is low, we still scale up
					width = width * maxHeight / height;
					height = maxHeight;
				}
			}

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			logger.debug("Camera preview size: {}x{}", width, height);
			cameraRoot.addView(preview, params);
		}
	}

	/**
	 * The dialog is dismissed before super.onDestroy. The broadcaster is destroyed last and only
	 * if onCreate created it.
	 */
	@Override
	protected void onDestroy() {
		logger.trace("onDestroy");
		if(sessionOrChannelErrorDialog != null) {
			sessionOrChannelErrorDialog.dismiss();
		}
		super.onDestroy();
		if(broadcaster != null) {
			broadcaster.destroy();
		}
	}


	@Override
	public void onRecorderError() {
		logger.info("onRecorderError()");
	}


	/**
	 * Allows recording again and reapplies the flash state kept in state to the camera.
	 */
	@Override
	public void onRecorderReady() {
		logger.info("onRecordReady()");
		enableRecordButton();
		liveBroadcastButtonEnabled = true;
		broadcaster.setFlashMode(state.isFlashLightOn);
		updateMenuItems();
	}

	VelbedexCamera.CameraType getCurrentCam() {
		return getSession().getCurrentCam();
	}

	/**
	 * Without any rooms, a create-show dialog opens unless one is already pending. Otherwise a
	 * show is selected right away.
	 */
	void onLoggedIn() {
		logger.trace("onLoggedIn");
		autoLoginInProgress = false;
		BroadcasterSession session = getSession();
		username = session.getUsername();
		if(session.getRooms().isEmpty()) {
			if(!createShowResultForwarder.alive()) {
				CreateShowFragment createShowFragment = CreateShowFragment.showInstance(getSupportFragmentManager());
				createShowResultForwarder.forward(createShowFragment, REQUEST_CODE_CREATE_SHOW);
			}
		} else {
			onShowAvailable();
		}
	}

	/**
	 * Requires at least one room, because get(0) throws on an empty list; onLoggedIn checks this
	 * before calling. It picks the default room or the first one, fills in the tagline and share
	 * toggles, then opens the RTMP connection and calls the subclass hook.
	 */
	private void onShowAvailable() {
		BroadcasterSession session = getSession();
		Optional<Room> defShow = PhoneRoomSelector.getDefaultRoom(session);
		Room showToSet;
		if (defShow.isPresent()) {
			showToSet = defShow.get();
		} else {
			showToSet = session.getRooms().get(0);
		}
		session.setDefaultRoom(showToSet);

		show = showToSet;
		logger.info("selected show: {}", show);

		showTinyUrl.setText(show.tinyUrl);
		String tagline = getTagline(show);
		taglineEditController.setDefaultTagline(show.title);
		taglineEditController.setTagline(tagline);
		taglineEditController.resetTaglineChanged();
		taglineEditController.setEnabled(true);

		// While the share panel is visible the button stays disabled. onPostBroadcastShareFinished
		// enables it later.
		if (!postBroadcastShare.isVisible()) {
			enableRecordButton();
		}

		ShareUploadData shareData = session.getShareUploadData();
		// With a custom Facebook account, sharing follows whether the Facebook session is
		// initialized. An expired session toasts only if sharing was enabled before.
		if (session.facebookCustomAccountSet.get()) {
			if (!session.facebookClient.getSession().isInitializedSession()) {
				if (shareData.facebookEnabled) {
					Utils.displayToast(this, R.string.tbl_fbconnect_expired_msg, Toast.LENGTH_SHORT);
				}
				shareData.facebookEnabled = false;
				shareData.facebookChecked = false;
			} else {
				shareData.facebookEnabled = true;
			}
		}
		prebroadcastShareOnFacebook.setEnabled(shareData.facebookEnabled);

		prebroadcastShareOnTwitter.setEnabled(session.twitter.isConnected());

		// The choice is taken from the session once per login. After that, the value saved in
		// onPause is reused until onLoggedOut resets the flags.
		if (!state.facebookSet) {
			state.facebookTheUserWants = shareData.facebookEnabled && shareData.facebookChecked;
			state.facebookSet = true;
		}
		prebroadcastShareOnFacebook.setChecked(shareData.facebookEnabled && state.facebookTheUserWants);

		if (!state.twitterSet) {
			state.twitterTheUserWants = session.twitter.isShareEnabled();
			state.twitterSet = true;
		}
		prebroadcastShareOnTwitter.setChecked(session.twitter.isConnected() && state.twitterTheUserWants);

		postBroadcastShare.init(session, show);

		broadcaster.rtmpConnect(username, session.getSessionIdNonBlocking(), show);

		onShowAvailable(show);
	}

	/**
	 * Hook for subclasses, called after the RTMP connection is requested.
	 */
	protected void onShowAvailable(Room show) {}

	/**
	 * Disconnects, forgets the show, blanks the tagline and share URL, and resets the share flags
	 * so the next login reads them again.
	 */
	void onLoggedOut() {
		broadcaster.rtmpDisconnect();

		show = null;

		disableRecordButton();

		showTinyUrl.setText(null);
		taglineEditController.clear();
		taglineEditController.setEnabled(false);

		// The login dialog opens only when no auto-login is running and no login dialog is already
		// pending.
		if (!autoLoginInProgress && !loginDialogResultForwarder.alive()) {
			String loginMessage = getString(R.string.tbl_logindlg_usermessage_sign_in_to_go_live);
			LoginFragment loginFragment = LoginFragment.showInstance(getSupportFragmentManager(), loginMessage);
			loginDialogResultForwarder.forward(loginFragment, REQUEST_CODE_LOGIN_DIALOG);
		}

		state.facebookSet = false;
		state.twitterSet = false;
	}

	/**
	 * The work is moved to the UI thread. Any status other than LoggedIn is handled as logged out.
	 */
	@Override
	public void onLoginStatusChanged(final LoginStatus loginStatus, String sessionId) {
		logger.trace("onLoginStatusChanged: {}", loginStatus);
		super.onLoginStatusChanged(loginStatus, sessionId);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loginStatus == LoginStatus.LoggedIn) {
					onLoggedIn();
				} else {
					onLoggedOut();
				}
			}
		});
	}

	/**
	 * Results come back through the forwarders or the location controller, carrying the request
	 * codes given to them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		logger.debug("onAcitivtyResult: {},{},{}", requestCode, resultCode, data);
		BroadcasterSession session = getSession();
		switch (requestCode) {
		case REQUEST_CODE_LOGIN_DIALOG:
			switch (resultCode) {
			// A cancelled login closes the screen; other results are ignored.
			case LoginFragment.RESULT_CODE_CANCEL:
				finish();
				break;
			default:
				break;
			}
			break;
		case REQUEST_CODE_CREATE_SHOW:
			switch (resultCode) {
			case 1:
				// login needed
				autoLoginInProgress = true;
				session.reloginNeeded();
				LoginFragment.quickLogin(session, true);
				break;
			// Result code 0 from the create-show dialog closes the screen.
			case 0:
				finish();
				break;
			default:
				break;
			}
			break;
		case REQUEST_CODE_LOCATION_VERIFY:
			sendLocationController.onActivityResult();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns -1 when no show is selected. Long.parseLong throws NumberFormatException if
	 * channelId is not a decimal number.
	 */
	@Override
	public long getSocialStreamChannelId() {
		logger.debug("getSocialStreamChannelId: {}", show);
		return show != null ? Long.parseLong(show.channelId) : -1;
	}

	@Override
	public void onFlashModeChanged(boolean isFlashOn) {
		state.isFlashLightOn = isFlashOn;
	}

	protected final boolean canLeaveScreen() {
		return canLeaveScreen;
	}

	/**
	 * The two Set flags record whether the matching TheUserWants value has been initialized since
	 * the last login.
	 */
	private static final class VideoScreenActivityState extends InstanceState {
		boolean isFlashLightOn;
		boolean facebookSet = false;
		boolean twitterSet = false;
		boolean facebookTheUserWants;
		boolean twitterTheUserWants;
	}

	/**
	 * Handles RTMP session events. recordError and recordLimitExceeded are volatile so their
	 * writes are visible to whichever thread reads them in onBroadcastStopped.
	 */
	public class RTMPHandler implements RTMPSessionListener {

		private boolean mNetworkSlow;
		private volatile boolean recordError;
		private volatile boolean recordLimitExceeded;


		public boolean recordError() {
			return recordError;
		}

		public void clearErrors() {
			recordError = false;
			recordLimitExceeded = false;
		}

		@Override
		public void onRecordStarted(String recordName) {
			logger.debug("record started: {}", recordName);
		}

		@Override
		public void onRecordSaved(String recordName) {
			logger.debug("record saved: {}", recordName);
		}

		@Override
		public void onRecordError() {
			logger.debug("onRecordError callback");
			recordError = true;
			Utils.displayToast(BroadcastScreen.this, R.string.broadcast_cannot_be_saved);
		}

		/**
		 * Integer division rounds down: 150 s left shows 2 minutes, and anything under 60 s shows
		 * 0.
		 */
		@Override
		public void onRecordTimerWarning(int timeLeftInSeconds) {
			logger.debug("onRecordTimerWarning callback");
			long minutesLeft = timeLeftInSeconds / MINUTES_TO_SECONDS;
			Utils.displayToast(BroadcastScreen.this, BroadcastScreen.this.getString(R.string.record_limit_exeeded_in_minutes, minutesLeft));
		}

		/**
		 * Sets both flags. recordError stops saving through the share panel, and
		 * recordLimitExceeded keeps onBroadcastStopped from cancelling the upload.
		 */
		@Override
		public void onRecordLimitExceeded() {
			logger.debug("onRecordLimitReached callback");
			recordError = true;
			recordLimitExceeded = true;
			Utils.displayToast(BroadcastScreen.this, R.string.record_limit_exeeded);
		}

		/**
		 * After the limit was exceeded, the record is saved here instead of through the share
		 * panel.
		 */
		@Override
		public void onRecordReady() {
			logger.debug("record ready");
			if (recordLimitExceeded) {
				postBroadcastShare.saveRecord();
			}
		}

		private static final int MINUTES_TO_SECONDS = 60;

		/**
		 * Ignores the update when show is false or viewers is negative, leaving the previous text
		 * in place. For example, 1234567 becomes "1,234,567", and the bold span covers that many
		 * leading characters of the formatted string.
		 */
		@Override
		public void onViewerCountChanged(boolean show, int viewers) {
			logger.debug("viewer count cb - enabled:{} viewers:{}", show, viewers);
			if(show && viewers >= 0) {
				String viewercountnumber = new DecimalFormat("#,###,###,###").format(viewers);
				final SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.viewers_count_format, viewercountnumber));
				ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, viewercountnumber.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				viewersCountView.setText(ssb);
			}
		}

		@Override
		public void onAllViewerCountChanged(boolean show, int viewers) {
			logger.debug("all viewer count cb - enabled:{} total viewers:{}", show, viewers);
		}

		@Override
		public void onPollResult(int userVotedFor, int yesCount, int noCount) {
			logger.debug("vote cb - y: {} / n: {}", yesCount, noCount);
			pollController.setVotes(yesCount, noCount);
		}

		@Override
		public void onTaglineChanged(String tag) {
		}

		@Override
		public void onChannelInfoChanged() {
		}

		@Override
		public void onNewServer(String server) {
			logger.debug("newServer: {}", server);
		}

		/**
		 * Hides any connection alert. For a widget auto-start it checks the button and posts the
		 * start once, clearing the flag so later publishes do nothing.
		 */
		@Override
		public void onStreamPublished() {
			logger.debug("onStreamPublished");
			alert.hide();
			if(autoStartBroadcast) {
				logger.trace("starting auto broadcast!");
				autoStartBroadcast = false;
				broadcastButton.toggle();
				mHandler.post(broadcastStartStop);
			}
		}

		/**
		 * hard chooses the reconnecting message; otherwise the optimizing-connection message is
		 * shown.
		 */
		@Override
		public void onReconnecting(boolean hard) {
			logger.debug("onReconnecting: {}", hard);
			alert.show(hard ? R.string.msg_reconnecting : R.string.msg_optimizing_conn);
		}

		@Override
		public void onReconnectFailed() {
			logger.debug("onReconnectFailed");
		}

		@Override
		public void onConnectionSuccess() {
		}

		@Override
		public void onConnectionError(RTMPEvent event) {
		}

		@Override
		public void onStreamError() {
		}

		@Override
		public void onStreamDeleted() {
		}

		@Override
		public void onRecordContinued() {
		}

		@Override
		public void onRecordDropped() {
		}

		@Override
		public void onRecordSplit() {
		}

		@Override
		public void onQueueLengthWarning(int queueLength) {
			logger.debug("onRtmpQueueWarning, queue size: {}", queueLength);
		}

		@Override
		public void onQueueInfo(int queuesize, int firstdelay, int lastdelay) {
		}

		/**
		 * Hysteresis: the warning appears above 0.4 and hides only after the ratio drops below
		 * 0.36. For example, 0.38 leaves the current state unchanged.
		 */
		@Override
		public void onFrameDropInfo(int dropped, int played, float percent) {
			if(!isBroadcasting) {
				logger.warn("This should not happen!");
			}
			if(percent > 0.4) {
				mNetworkSlow = true;
				alert.show(R.string.network_slow, R.string.low_quality_warning);
			}
			if(percent < 0.36 && mNetworkSlow) {
				alert.hide();
				mNetworkSlow = false;
			}
		}

		/**
		 * Disconnects first, then unchecks the button and shows the error dialog on the UI thread.
		 */
		@Override
		public void onSessionOrChannelError() {
			broadcaster.rtmpDisconnect();
			runOnUiThread(showSessionErrorDialogAction);
		}

		@Override
		public void onStreamIdChanged(long newStreamId) {
		}

		private final Runnable showSessionErrorDialogAction = new Runnable() {
			public void run() {
				broadcastButton.setChecked(false);
				sessionOrChannelErrorDialog.show();
			}
		};
	};
}
