/*
 * Activity that shows one channel (live, recorded or upcoming) with a player fragment, a two-tab
 * pager (a "more from" list and a chat), stats lines, an upcoming countdown, and crowd and remind
 * buttons. Everything that must survive recreation sits in one EventScreenInstanceState. onCreate
 * restores that state before super.onCreate, takes the channel from the intent, and reuses the
 * controllers of a retained previous instance. updateChannelDetails loads the channel from the
 * gateway in the background and replaces state.mChannel. It then calls updateUI, and
 * updateControlState dispatches on the channel type and runs checkChannelStatus, whose online or
 * offline answer switches between live playback and the countdown. Player callbacks (errors,
 * rejects, age lock, viewer counts) reach views through runOnUiThread, and dialogs ask for a
 * password, a birth date or a retry.
 */
package tv.velbedex.velbedex;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.text.util.Linkify;
import com.astuetz.PagerSlidingTabStrip;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.adaptv.AdapTV;
import tv.velbedex.adaptv.AdapTVHelper;
import tv.velbedex.analytics.Analytics;
import tv.velbedex.android.Assert;
import tv.velbedex.android.BirthdayPickerDialog;
import tv.velbedex.android.InstanceState;
import tv.velbedex.android.Utils;
import tv.velbedex.contentcache.AttendingController;
import tv.velbedex.contentcache.JoiningController;
import tv.velbedex.contentcache.ProviderConsts;
import tv.velbedex.contentcache.VisibilityAlternatingAdapter;
import tv.velbedex.controller.CrowdController;
import tv.velbedex.controller.RemindController;
import tv.velbedex.controller.RemindControllerParent;
import tv.velbedex.controller.StartStopTask;
import tv.velbedex.gateway.Gateway;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.library.player.DecoderStatus;
import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.data.LiveChannel;
import tv.velbedex.library.player.data.PlaybackError;
import tv.velbedex.library.player.data.RecordedChannel;
import tv.velbedex.library.player.data.UMSRejectReason;
import tv.velbedex.library.player.data.UpcomingChannel;
import tv.velbedex.library.player.impl.InvitationType;
import tv.velbedex.library.player.impl.PLListManager;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.list.fragments.MoreFromListFragment;
import tv.velbedex.loginmodule.LoginStatus;
import tv.velbedex.velbedex.broadcast.BroadcasterAlert;
import tv.velbedex.velbedex.chat.SocialStreamChannelHost;
import tv.velbedex.velbedex.eventscreen.UrlToImageViewLoader;
import tv.velbedex.velbedex.fragments.ChatFragment;
import tv.velbedex.velbedex.fragments.LoginFragment;
import tv.velbedex.velbedex.fragments.PlayerFragment;
import tv.velbedex.velbedex.helper.PlayerWarning;
import tv.velbedex.velbedex.helper.URLMatcher;
import tv.velbedex.velbedex.util.Util;
import tv.velbedex.utils.Either;
import tv.velbedex.utils.NetworkChecker;
import tv.velbedex.utils.Success;
import tv.velbedex.utils.TimeoutHandler;

/**
 * Activity which displays event screen.
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TabletEventScreen extends TabletVelbedexActivity implements ViewPager.OnPageChangeListener, AdapTVHelper.OnAdapTVHelperListener,
		RemindControllerParent, SocialStreamChannelHost, PlayerFragment.FullScreenListener, PlayerFragment.PlaybackListener,
		PlayerFragment.ViewerCountListener {
	public static final boolean ADAPTV_ENABLE = false;

	/**
	 * Static, so the static nested TabPagerAdapter can log through it too.
	 */
	private static final Logger logger = LoggerFactory.getLogger(TabletEventScreen.class);

	// Dialogs
	private static final int DIALOG_ASK_BIRTHDATE_FOR_AGELOCK = 1001;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog; any id not
	 * matched there falls through to super.onCreateDialog, so these must not collide with ids the
	 * superclass handles.
	 */
	private static final int DIALOG_ASK_PASSWORD = 1004;
	private static final int DIALOG_RETRY = 1005;

	/** Counts down to the start of an upcoming event. */
	private CountDownTimer countDownTimer = null;

	/**
	 * At most one instance runs at a time: startTextUpdateTimer stops the old one before creating
	 * a new one, and stopTimers stops it and sets this to null.
	 */
	private TextUpdateTimer textUpdateTimer;
	/** TextView for the stats */
	TextView statsFirstLine = null;
	/**
	 * Holds relative time text (ago, upcoming or recorded date), while statsFirstLine holds the
	 * viewer, view or attending count depending on the channel type.
	 */
	private TextView statsSecondLine;

	// Upcoming broadcast details
	TextView upcomingFirstLine;
	TextView txtTime;
	View btnCheck;
	TextView txtChecking;

	/**
	 * Assigned by onAttachFragment, not here; onCreate uses it right after setContentView, so it
	 * depends on the inflated layout having attached the player fragment by then.
	 */
	PlayerFragment playerFragment = null;
	/**
	 * Replaced wholesale in onCreate (restored or fresh) and in setActivityState, so other objects
	 * must not keep a reference to an older instance.
	 */
	EventScreenInstanceState state = new EventScreenInstanceState();

	View viewVideo;
	View viewUpcomingCountdown;

	/**
	 * Set when the fragment attaches; onPageSelected calls startAdapter on it, so it must be
	 * attached before its tab is first selected.
	 */
	private MoreFromListFragment moreFromFragment = null;

	private ChatFragment chatFragment = null;

	/**
	 * Package-private so the generated injection adapter can assign it directly; the retry
	 * handler, onPlaybackError and the detail-fetch failure path read it.
	 */
	@Inject
	NetworkChecker networkChecker;

	/**
	 * Created in onCreate with this activity as listener, so OnAdapTVEnded is called back here;
	 * paused in onPause and destroyed in onDestroy.
	 */
	private AdapTVHelper adapHelper;

	// Replay
	View viewRecordedFinished;
	View btnReplayVideo;

	public TabletEventScreen() {
		super(true, true, true);
	}

	public static Intent createIntent(Context context, Channel channel) {
		return PlayerDispatch.createIntent(context, channel);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DI.inject(this);

		// A Play command in the launch URL puts the channel parsed from that URL into the
		// "channel" extra, so the lookup further down treats URL launches and normal launches
		// alike.
		URLMatcher urlMatcher = new URLMatcher(getIntent().getData());
		if (urlMatcher.getCommand() == URLMatcher.UrlCommand.Play) {
			Analytics.applicationStartup(this, DI.getComponent().getSessionId().toString());

			Channel intentMedia = urlMatcher.getMediaChannel();
			if (intentMedia != null) {
				getIntent().putExtra("channel", intentMedia);
			}
		}

		// the state is set before calling super.onCreate()
		if (savedInstanceState != null) {
			// The cast assumes the bundle was written from an EventScreenInstanceState of this
			// activity.
			state = (EventScreenInstanceState) InstanceState.restore(savedInstanceState);
		} else {
			state = new EventScreenInstanceState();
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.event_screen);

		// orNull yields null when the URL carries no password, leaving the fragment without one.
		playerFragment.setPassword(urlMatcher.getMediaPassword().orNull());
		playerFragment.setInvitationType(getInvitationType(getIntent().getExtras()));

		setupViewReferences();

		// take the channel from the intent unless it was restored
		if (state.mChannel == null) {
			Channel channelInIntent;
			// Requires the intent to carry a "channel" extra, either from the caller or from the
			// URL step above; state.mChannel is dereferenced without a check from here on.
			channelInIntent = (Channel) getIntent().getExtras().get("channel");
			state.mChannel = channelInIntent;
		}

		mVideoViewContainer = findViewById(R.id.video_view_container);

		{
			// The two lists are index-aligned: TabPagerAdapter returns fragments.get(i) with
			// titles.get(i), so the order the items are added sets the tab order.
			final List<Fragment> fragments = new ArrayList<Fragment>();
			final List<String> titles = new ArrayList<String>();

			// The list fragment is built for the current channel id, so state.mChannel must
			// already be set at this point.
			fragments.add(new MoreFromListFragment(state.mChannel.getChannelId()));
			titles.add(getString(R.string.tbl_more_from));

			fragments.add(new ChatFragment());
			titles.add(getString(R.string.tbl_social_stream));

			mTabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, titles);
			mViewPager = (ViewPager) findViewById(R.id.pager);
			mViewPager.setAdapter(mTabPagerAdapter);

			// Converts 4 dp to pixels for the current density; for example, at density 2.0 this
			// gives 8.0, cast to 8 px.
			int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
			mViewPager.setPageMargin(pageMargin);

			PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
			tabs.setIndicatorColorResource(R.color.actionbar_background);
			tabs.setViewPager(mViewPager);
			// Page-change callbacks come from the tab strip, which passes them on to
			// onPageSelected and the other OnPageChangeListener methods of this activity.
			tabs.setOnPageChangeListener(this);
		}

		View adRoot = findViewById(R.id.AdapTvRoot);
		// This activity is passed as listener so the helper can report the end of an ad through
		// OnAdapTVEnded.
		adapHelper = new AdapTVHelper(adRoot, getApplicationContext(), this);

		// use previous status if the activity is restarting
		TabletEventScreen oldActivity = (TabletEventScreen) getLastCustomNonConfigurationInstance();
		if (null == oldActivity) {
			// New controllers are bound to this layout's button views; the join/leave and
			// remind/cancel pairs are passed in that order.
			crowdController = new CrowdController(this, findViewById(R.id.button_join_crowd), findViewById(R.id.button_leave_crowd));
			remindController = new RemindController(this, findViewById(R.id.button_remind_me), findViewById(R.id.button_cancel_remind_me));

			for (int i = 0; i < mTabPagerAdapter.getCount(); i++) {
				if (mTabPagerAdapter.getItem(i) instanceof MoreFromListFragment) {
					canSwitchToSocialStreamTab = true;
				}
			}

			// drop a finished or failed ad
			if (adapHelper.getStatus() == AdapTV.AdapTVStatus.PLAYBACK_FINISHED || adapHelper.getStatus() == AdapTV.AdapTVStatus.ERROR) {
				adapHelper.uninitialize();
			}

			// Details are fetched only on a fresh start; after a configuration change the restored
			// state already holds the loaded channel.
			updateChannelDetails();
		} else {
			// The retained controllers still point at the old activity's views, so they are
			// rebound to the newly inflated buttons.
			crowdController = oldActivity.crowdController;
			crowdController.setCrowdButtons(this, findViewById(R.id.button_join_crowd), findViewById(R.id.button_leave_crowd));

			remindController = oldActivity.remindController;
			remindController.setRemindButtons(this, findViewById(R.id.button_remind_me), findViewById(R.id.button_cancel_remind_me));
		}

		// Always disable the buttons first
		disableRemindButtons();
		// The event is set after disabling, so the controller starts from the disabled state.
		remindController.setEvent(state.mChannel);

		// Must come after setContentView, because it reads the container's layout margins.
		initPlayerView();

		// listeners
		playerFragment.setViewerCountListener(this);
		// Registering this activity lets the fragment call onPlayerSizeChange, onPlaybackError,
		// onUMSReject, onEndOfPlayback and onDecoderStatus.
		playerFragment.setFullScreenListener(this);
		playerFragment.setPlaybackErrorListener(this);

		setupButtonOnClickListeners();
	}

	/**
	 * Falls back to InvitationType.Unknown when the key is absent; data itself must be non-null.
	 */
	private InvitationType getInvitationType(Bundle data) {
		return data.containsKey("ResultIntentInvitationMethodFromUrl") ? (InvitationType) data.getSerializable("ResultIntentInvitationMethodFromUrl")
				: InvitationType.Unknown;
	}

	/**
	 * Original container margins and player size, captured once by initPlayerView and reapplied by
	 * changePlayerSize when leaving fullscreen.
	 */
	private int playerMarginLeft;
	private int playerMarginTop;
	private int playerMarginRight;
	private int playerMarginBottom;
	private int playerHeight;
	private int playerWidth;

	/**
	 * The margins are read before any fullscreen switch; changePlayerSize(true) sets them to zero,
	 * so reversing the order would store zeros as the non-fullscreen margins.
	 */
	private void initPlayerView() {
		playerWidth = getResources().getDimensionPixelSize(R.dimen.event_screen_player_width);
		playerHeight = getResources().getDimensionPixelSize(R.dimen.event_screen_player_height);
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) findViewById(R.id.video_view_container).getLayoutParams();

		playerMarginLeft = layoutParams.leftMargin;
		playerMarginTop = layoutParams.topMargin;
		playerMarginRight = layoutParams.rightMargin;
		playerMarginBottom = layoutParams.bottomMargin;

		if (state.playerFullscreen) {
			changePlayerSize(true);
		}
	}

	/**
	 * Whether the channel needs a chat fragment.
	 */
	private static boolean needChatFragment(Channel channel) {
		// True only for live or upcoming channels that have chat or social stream on; a
		// RecordedChannel always gives false, whatever its flags.
		logger.debug("needChatFragment: {}. (Live? {} || Upcoming? {}) && (channel.statusOfChat: {} || channel.statusOfSocialStream: {})", channel.getId(),
				channel instanceof LiveChannel, channel instanceof UpcomingChannel, channel.statusOfChat(), channel.statusOfSocialStream());
		return (channel instanceof LiveChannel || channel instanceof UpcomingChannel) && (channel.statusOfChat() || channel.statusOfSocialStream());
	}

	/**
	 * Finds view references.
	 */
	private void setupViewReferences() {
		statsFirstLine = (TextView) findViewById(R.id.textview_stats_first_line);
		statsSecondLine = (TextView) findViewById(R.id.textview_stats_second_line);
		btnCheck = findViewById(R.id.btn_upcoming_refresh);
		txtChecking = (TextView) findViewById(R.id.textview_ucd_checking);
		upcomingFirstLine = (TextView) findViewById(R.id.textview_ucd_first_line);
		txtTime = (TextView) findViewById(R.id.textview_ucd_time);
		viewUpcomingCountdown = findViewById(R.id.upcoming_countdown);
		viewVideo = findViewById(R.id.video_view);
		txtDetailsTitle = (TextView) findViewById(R.id.textview_title);
		txtDetailsSecondLine = (TextView) findViewById(R.id.textview_second_line);
		txtDetailsHeader = (TextView) findViewById(R.id.textview_detail_header);
		txtDetailsBody = (TextView) findViewById(R.id.textview_detail_body);
		imgBroadcasterThumbnail = (ImageView) findViewById(R.id.imageview_ucd_broadcaster);
		mVideoViewContainer = findViewById(R.id.video_view_container);

		viewRecordedFinished = findViewById(R.id.recorded_finished);
		btnReplayVideo = findViewById(R.id.btn_replay_recorded_video);

		// The three strings are the audio, video and combined codec error messages, in that order.
		decoderAlertController = new DecoderAlertController(this, (BroadcasterAlert) findViewById(R.id.broadcast_alert),
				getString(R.string.tbl_player_audio_codec_error), getString(R.string.tbl_player_video_codec_error),
				getString(R.string.tbl_player_audio_video_codec_error));

		// The retry click only shows a toast while there is no network; otherwise it clears the
		// decoder alert and the error, then restarts playback for live and recorded channels or
		// refetches details for upcoming ones.
		playerWarning = PlayerWarning.init(this, new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (networkChecker.hasNetwork()) {
					logger.debug("retryOnClick: {}", state.mChannel);
					decoderAlertController.hide();
					hidePlaybackError();
					// The control state is updated before restart so the video view is shown again
					// now that hidePlaybackError has cleared the error flag.
					if (state.mChannel instanceof LiveChannel) {
						updateLiveControlState();
						playerFragment.restart();
					} else if (state.mChannel instanceof RecordedChannel) {
						updateRecordedControlState();
						playerFragment.restart();
					} else {
						updateChannelDetails();
					}

				} else {
					Utils.displayToast(TabletEventScreen.this, R.string.tbl_enable_internet);
				}
			}
		});
	}

	/**
	 * Either created in onCreate or carried over from the retained previous activity, so their
	 * state can outlive a single activity instance.
	 */
	protected CrowdController crowdController;
	protected RemindController remindController;

	private TabPagerAdapter mTabPagerAdapter;
	/**
	 * Null while disabled: disableRemindButtons and disableCrowdButtons clear them and set them to
	 * null, and the initiate methods create them again.
	 */
	protected VisibilityAlternatingAdapter attendedAdapter;
	protected VisibilityAlternatingAdapter joinedAdapter;
	private ViewPager mViewPager;
	TextView txtDetailsTitle;
	TextView txtDetailsHeader;
	TextView txtDetailsBody;
	TextView txtDetailsSecondLine;
	ImageView imgBroadcasterThumbnail;
	View mVideoViewContainer;
	/**
	 * Cleared in onDestroy.
	 */
	private final UrlToImageViewLoader urlToImageViewLoader = new UrlToImageViewLoader();
	private final DebugStuff debugStuff = new DebugStuff();

	/**
	 * updateControlsState loads the thumbnail for upcoming channels; updateUI then fills the texts
	 * and runs updateControlState, which also starts the online check.
	 */
	@Override
	protected void onResume() {
		logger.debug("onResume");

		super.onResume();
		updateControlsState();
		updateUI();
		// The player fragment is told last, after the views reflect the current channel state.
		playerFragment.onActivityResumed();

	}

	/**
	 * Both adapters are recreated on every start, because onStop disables them and sets them to
	 * null.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		initiateAttendedAdapter();
		initiateJoinedAdapter();
	}

	/**
	 * Fragments can attach in any order; the chat listener is wired as soon as both chat and
	 * player exist, triggered by whichever of the two attaches second.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		logger.debug("onAttachFragment: {}", fragment);

		if (fragment instanceof PlayerFragment) {
			playerFragment = (PlayerFragment) fragment;
		} else if (fragment instanceof ChatFragment) {
			chatFragment = (ChatFragment) fragment;
		} else if (fragment instanceof MoreFromListFragment) {
			moreFromFragment = (MoreFromListFragment) fragment;
		}

		if (chatFragment != null && playerFragment != null) {
			// Limits wiring to attaches of the chat or player fragment, so a later
			// MoreFromListFragment attach does not wire them again.
			if (fragment == chatFragment || fragment == playerFragment) {
				logger.debug("registering chat listener!!!, channel id: {}", state.mChannel.getChannelId());
				chatFragment.setIRCChannelId(state.mChannel.getChannelId());
				playerFragment.setChatListener(chatFragment);
			}
		}
	}

	/**
	 * Add event listeners for the clickable areas.
	 */
	private void setupButtonOnClickListeners() {
		// The check button starts a status query that also refreshes the details if the channel
		// turns out to be online.
		btnCheck.setEnabled(true);
		btnCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				checkChannelStatus(true);
			}
		});

		btnReplayVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				logger.debug("replay video: {}", state.mChannel);
				// The replay overlay visibility depends on isVideoStopped, so the control state is
				// updated after replay.
				playerFragment.replay();
				updateRecordedControlState();
			}
		});
	}

	/**
	 * Show the controls for when the broadcast has started.
	 */
	void updateUpcomingChannelShouldHaveGoLiveNow() {
		// Used when an upcoming event's start time has passed but the gateway does not report it
		// online: it offers the manual check, stops the countdown and refreshes stats
		// periodically.
		logger.debug("updateUpcomingChannelShouldHaveGoLiveNow");
		btnCheck.setVisibility(View.VISIBLE);
		txtChecking.setVisibility(View.VISIBLE);

		disableRemindButtons();
		crowdController.setEnabled(true);

		stopTimers();

		updateStats();

		// A live channel reached here has gone offline, so it gets the offline text instead of the
		// not-yet-live text.
		if (state.mChannel instanceof LiveChannel) {
			upcomingFirstLine.setText(R.string.tbl_event_show_is_offline);
		} else {
			upcomingFirstLine.setText(R.string.tbl_event_not_live_yet);
		}

		txtTime.setText(R.string.tbl_event_watch_or_check);

		// A negative value forces the non-positive branch, which shows the check button and the
		// checking text.
		updateCountDownTimerText(-1);

		startTextUpdateTimer(false);
	}

	/**
	 * Any running timers are stopped first; a countdown is started only when the start time is
	 * still ahead.
	 */
	void updateUpcomingChannelWaitingToGoOnline() {
		logger.debug("updateUpcomingChannelWaitingToGoOnline");

		btnCheck.setVisibility(View.GONE);
		txtChecking.setVisibility(View.GONE);

		stopTimers();

		updateStats();

		startTextUpdateTimer(false);

		// Milliseconds left until the scheduled start; for example, an event 10 minutes ahead
		// gives 600000, and a value of zero or less skips the countdown.
		long countDown = state.mChannel.getDate() - System.currentTimeMillis();
		logger.debug("updateUpcomingEventControlState: {}", countDown);
		if (countDown > 0) {
			// The upcoming not live yet, still to wait
			btnCheck.setVisibility(View.GONE);
			txtChecking.setVisibility(View.GONE);

			upcomingFirstLine.setText(R.string.tbl_event_live_in);
			updateCountDownTimerText(countDown);

			if (countDownTimer != null) {
				countDownTimer.cancel();
				logger.debug("countDownTimer: cancelled");
			}

			logger.debug("Starting countDownTimer for {}", countDown);
			// The countdown updates the text about every 29 seconds; when it ends, it asks the
			// gateway whether the show is online with a UI update.
			countDownTimer = new CountDownTimer(countDown, 29000) {

				@Override
				public void onTick(final long millisUntilFinished) {
					logger.debug("countDownTimer: Updating timer text: {}", millisUntilFinished);
					updateCountDownTimerText(millisUntilFinished);
				}

				@Override
				public void onFinish() {
					logger.debug("countDownTimer: onFinish");
					checkChannelStatus(true);
				}

			}.start();
		}
	}

	/**
	 * Updates the stats.
	 */
	void updateStats() {
		// The friendly time is built from the channel's scheduled date.
		statsSecondLine.setText(Util.getFriendlyTimeForUpcomingBroadcast(state.mChannel.getDate(), TabletEventScreen.this));
	}

	/**
	 * Beyond 10 days the absolute start date is shown, within 10 days the remaining duration, and
	 * for zero or less the check controls; for example, 11 days left shows the date and 3 hours
	 * left shows 3 hours.
	 */
	void updateCountDownTimerText(final long millisUntilFinished) {
		if (millisUntilFinished > 0) {
			// days are needed at > 10 days
			final int showDays = 10;
			// TimeUnit.DAYS.toMillis(10) is 864000000 ms.
			if (millisUntilFinished > TimeUnit.DAYS.toMillis(showDays)) {
				upcomingFirstLine.setText(R.string.tbl_event_live_on);
				txtTime.setText(Util.getFriendlyTime(state.mChannel.getDate(), TabletEventScreen.this, 0, 0, 0));
			} else {
				upcomingFirstLine.setText(R.string.tbl_event_live_in);
				txtTime.setText(Util.getFriendlyTime(millisUntilFinished, TabletEventScreen.this, 0, 0, 0));
			}
			updateStats();
		} else {
			btnCheck.setVisibility(View.VISIBLE);
			txtChecking.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Queries the website whether the show is already live.
	 * 
	 * @param updateUI
	 *            display the channel
	 */
	protected void checkChannelStatus(final boolean updateUI) {
		// The task only reads the online flag for the channel id; the UI answer is chosen in
		// onPostExecute on the main thread.
		final AsyncTask<Long, Void, Either<GatewayException, Boolean>> async = new AsyncTask<Long, Void, Either<GatewayException, Boolean>>() {

			@Override
			protected void onPreExecute() {
				logger.debug("checkChannelStatus onPreExecute");
				// The button stays disabled while a request runs, so repeated taps do not start
				// overlapping checks; onPostExecute enables it again.
				btnCheck.setEnabled(false);
				txtChecking.setText(getString(R.string.tbl_event_checking));
			}

			@Override
			protected Either<GatewayException, Boolean> doInBackground(final Long... params) {
				logger.debug("checkChannelStatus doInBackground **** isChannelOnline: {}", params[0]);
				return Gateway.isChannelOnline(params[0]);
			}

			@Override
			protected void onPostExecute(final Either<GatewayException, Boolean> result) {

				btnCheck.setEnabled(true);
				txtChecking.setText("");
				logger.debug("checkChannelStatus onPostExecute: {}", result);

				// Any gateway failure is shown as a connection error, whatever exception it
				// carried.
				if (result.isSuccess()) {
					if (result.getSuccess()) {
						onChannelIsOnline(updateUI);
					} else {
						onChannelIsOffline();
					}
				} else {
					logger.debug("checkChannelStatus result NOT successfull");

					showPlaybackError(PlaybackError.ConnectionError);
				}

			}
		};

		// AsyncTask.execute has to be called on the UI thread, and this method is also reached
		// from timer and click callbacks, so execution is posted there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				async.execute(state.mChannel.getChannelId());
			}
		});
	}

	/**
	 * Handles when the channel is live.
	 * 
	 * @param updateUI
	 *            display the channel
	 */
	void onChannelIsOnline(final boolean updateUI) {
		// Acts only on an offline-to-online change, so repeated online answers while already live
		// do not restart the player.
		if (state.channelWasOffline) {
			state.channelWasOffline = false;
			activateLiveChannel(updateUI);
		}
	}

	/**
	 * Handle when channel is offline.
	 */
	void onChannelIsOffline() {
		// The flag makes the next online answer activate playback, and it also makes
		// onPlaybackError and the age-lock pause ignore the player while offline.
		state.channelWasOffline = true;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (state.mChannel instanceof LiveChannel) {
					deactivateLiveChannel();
				} else if (state.mChannel instanceof UpcomingChannel) {
					// An upcoming event whose time is still ahead goes back to the countdown; one
					// whose time has passed gets the manual check controls.
					if (state.mChannel.getDate() >= System.currentTimeMillis()) {
						updateUpcomingChannelWaitingToGoOnline();
					} else {
						updateUpcomingChannelShouldHaveGoLiveNow();
					}
				} else if (state.mChannel instanceof RecordedChannel) {
					updateLayoutRecordedVideoEnd();
				}
			}
		});
	}

	/**
	 * Enables UI for live broadcast.
	 * 
	 * @param updateUI
	 *            display the channel
	 */
	void activateLiveChannel(final boolean updateUI) {
		// Order: stop the countdown, show the live controls, optionally refetch details, restart
		// the stats timer and finally restart the player.
		logger.debug("activateLiveChannel");
		stopTimers();
		updateLiveControlState();

		if (updateUI) {
			updateChannelDetails();
		}
		// Ago text is refreshed only when the channel object is already a LiveChannel; an upcoming
		// object that went live keeps refreshing the upcoming stats until updated details replace
		// it.
		startTextUpdateTimer(state.mChannel instanceof LiveChannel);

		playerFragment.restart();
	}

	/**
	 * Shows the controls for when the live is over (channel goes offline).
	 */
	void deactivateLiveChannel() {
		// The countdown area is reused to show the offline text and the check hint, and the stats
		// lines are hidden.
		logger.debug("deactivateLiveChannel");
		stopTimers();
		viewVideo.setVisibility(View.GONE);
		viewUpcomingCountdown.setVisibility(View.VISIBLE);

		hidePlaybackError();

		statsFirstLine.setVisibility(View.GONE);
		statsSecondLine.setVisibility(View.GONE);
		upcomingFirstLine.setText(R.string.tbl_event_show_is_offline);
		txtTime.setText(R.string.tbl_event_watch_or_check);
	}

	/**
	 * The old timer is stopped before a new one is made, so no two handlers update the texts at
	 * the same time.
	 */
	void startTextUpdateTimer(final boolean liveChannel) {
		if (textUpdateTimer != null) {
			textUpdateTimer.stop();
		}
		textUpdateTimer = new TextUpdateTimer(liveChannel);
	}

	/**
	 * Updates the stats on every nth seconds.
	 * 
	 */
	final class TextUpdateTimer {
		/**
		 * Chooses the action: ago text for live channels, upcoming stats for others.
		 */
		final boolean liveChannel;

		/** Updates the texts every 45 seconds. */
		private final TimeoutHandler timeoutHandler = new TimeoutHandler(45, TimeUnit.SECONDS, true) {

			// Runs every 45 seconds and picks the text to refresh by the flag set at construction.
			@Override
			protected void action() {
				if (liveChannel) {
					logger.debug("timerTextUpdate:TimerTask.run(), live channel");

					updateAgoText();
				} else {
					logger.debug("timerTextUpdate:TimerTask.run(), upcoming channel");

					updateStats();
				}
			}
		};

		/**
		 * Constructor - instantly starts the timers.
		 */
		TextUpdateTimer(final boolean liveChannel) {
			// created on the UI thread
			Assert.assertTrue(Thread.currentThread() == Looper.getMainLooper().getThread());
			// Must be assigned before restart below, because the handler's action reads it.
			this.liveChannel = liveChannel;

			logger.debug("TextUpdateTimer: start.");
			timeoutHandler.restart(0);
		}

		/**
		 * stopTimers also sets the owner's reference to null, so a stopped instance is never
		 * restarted.
		 */
		void stop() {
			logger.debug("TextUpdateTimer: stopped");
			timeoutHandler.stop();
		}
	}

	/**
	 * Updates Text.
	 */
	void updateControlsState() {
		// Each branch calls a method that casts state.mChannel to the subclass matching its type,
		// so the type and the class must agree.
		logger.debug("updateControlState: state.mChannel: []", state.mChannel);
		switch (state.mChannel.getType()) {
		case LIVE:
			updateLiveControlState();
			break;

		case RECORDED:
			updateRecordedControlState();
			break;

		case UPCOMING:
			updateUpcomingEventControlState(true);
			break;
		}
	}

	/**
	 * Updates the UI elements.
	 */
	void updateUI() {
		// Fills the title, the user and the description, then updates the controls for the current
		// type.
		logger.debug("updateUI: {}", state.mChannel.getType());

		txtDetailsTitle.setText(state.mChannel.getTitle());

		{
			String channelTitle = state.mChannel.getChannelTitle();
			if (channelTitle == null) {
				// Null title and user name become empty strings, so the formatted second line does
				// not show the word null.
				channelTitle = "";
			}
			String username = state.mChannel.getUsername();
			if (username == null) {
				username = "";
			}
			txtDetailsHeader.setText(username);
			txtDetailsBody.setText(state.mChannel.getDescription());
			txtDetailsBody.setLinksClickable(true);
			// all link types
			Linkify.addLinks(txtDetailsBody, Linkify.ALL);

			// The format string gets the channel title first and the user name second.
			txtDetailsSecondLine.setText(getString(R.string.tbl_event_secondary_title, channelTitle, username));

			txtDetailsSecondLine.setVisibility(View.VISIBLE);
		}

		if (!isActivityResumed() || !state.initialized) {
			logger.debug("Skip creating chatfragment1!!!");
		} else if (!needChatFragment(state.mChannel)) {
			logger.debug("Chatfragment not needed OR chatFragment is NULL");
		}

		getSession().getPremiumMembershipStatus().isAdFreeView();
		// This path runs on every resume and after each successful details fetch.
		updateControlState();
	}

	/**
	 * Hides the ad view, then sets up the controls by type: live checks status without refetching,
	 * recorded shows replay stats, and upcoming shows the countdown and checks status with a
	 * refetch if it turns out to be online.
	 */
	private void updateControlState() {
		logger.debug("skipping AD...");

		showAdUI(false);

		switch (state.mChannel.getType()) {
		case LIVE:
			checkChannelStatus(false);
			updateLiveControlState();
			break;

		case RECORDED:
			updateRecordedControlState();
			break;

		case UPCOMING:
			updateUpcomingEventControlState(false);
			// An upcoming event that the gateway does not mark live gets the countdown; one
			// already marked live skips it and relies on the status check.
			if (state.mChannel instanceof UpcomingChannel && !((UpcomingChannel) state.mChannel).isLive()) {
				updateUpcomingChannelWaitingToGoOnline();
			}
			checkChannelStatus(true);
			break;
		}

		// Reapplies the fullscreen layout after the control views have changed.
		if (playerFragment.isFullScreen()) {
			onPlayerSizeChange(true);
		}
	}

	/** Shows ad screen. */
	void showAdUI(final boolean shouldShow) {
		logger.debug("showAdUI: {}", shouldShow);

		// The video view and the ad view are toggled in opposite directions.
		viewVideo.setVisibility(shouldShow ? View.GONE : View.VISIBLE);
		adapHelper.setAdVisibility(shouldShow);
	}

	/**
	 * Update details of the channel from the gateway.
	 * <p>
	 * If the channel is {@code UpcomingChannel} it is checked whether it is
	 * still upcoming; if it is not live yet, the event profile is used.
	 * </p>
	 */
	void updateChannelDetails() {
		// Upcoming: fetch the event profile and return it while not live; otherwise fetch the show
		// profile by channel id. Recorded: fetch video info and merge it with the show profile,
		// which may be null. Null means no usable answer.
		logger.debug("updateChannelDetails");

		new AsyncTask<Void, Void, Either<GatewayException, Channel>>() {

			@Override
			protected Either<GatewayException, Channel> doInBackground(final Void... params) {
				logger.debug("updateChannelDetails doInBackground, state.mChannel: {}", state.mChannel);

				// Session data is read inside doInBackground, so it happens on the worker thread.
				final String user = getSession().getUsername();
				final String session = getSession().getSessionIdNonBlocking();

				// upcoming event gw request
				if (state.mChannel.getType() == Channel.ChannelType.UPCOMING) {
					logger.debug("doInBackground **** getEventProfile");
					final long eventId = state.mChannel.getId();
					final Either<GatewayException, UpcomingChannel> eventResult = PLListManager.getEventProfile(eventId, user, session);

					logger.debug("updateChannelDetails: {}", eventResult);
					if (!eventResult.isSuccess()) {
						return tv.velbedex.utils.Error.create(eventResult.getError());
					}

					// upcoming event which still not yet live,
					// so it doesnt need to proceed to get show profile
					if (!eventResult.getSuccess().isLive()) {
						// A not-yet-live event is returned as is; a live one falls through to
						// fetch the show profile.
						return Success.create((Channel) eventResult.getSuccess());
					}
				}

				Either<GatewayException, LiveChannel> result = null;
				final long channelId = state.mChannel.getChannelId();
				// With a channel id of zero or less no show profile is requested and result stays
				// null.
				if (channelId > 0) {
					logger.debug("doInBackground **** getShowProfile {}", channelId);
					result = PLListManager.getShowProfile(channelId, user, session);
				}
				logger.debug("liveChannel: %s", result);

				Either<? extends GatewayException, RecordedChannel> recordedResult = null;
				if (state.mChannel.getType() == Channel.ChannelType.RECORDED) {
					final long id = state.mChannel.getId();
					recordedResult = PLListManager.getVideoInfo(id);
					if (recordedResult.isSuccess()) {
						logger.debug("recordedChannel: {}", recordedResult.getSuccess());
						// The merge receives null when the show profile is missing or failed, so
						// recorded details still load on their own.
						final LiveChannel liveChannel = result != null && result.isSuccess() ? result.getSuccess() : null;

						return Success.<GatewayException, Channel> create(RecordedChannel.merge(recordedResult.getSuccess(), liveChannel));
					} else {
						logger.debug("getVideoInfo() returned an error: {}", recordedResult.getError().getMessage());
						// Null marks a failed video info fetch; onPostExecute treats it like a
						// missing answer.
						return null;
					}
				}

				// For live and for upcoming-now-live channels, the show profile answer is
				// rewrapped as an Either over Channel; no show profile request gives null.
				return result == null ? null : (result.isSuccess() ? Success.<GatewayException, Channel> create(result.getSuccess())
						: tv.velbedex.utils.Error.<GatewayException, Channel> create(result.getError()));
			}

			/** Gatewy answer will be there. */
			@Override
			protected void onPostExecute(final Either<GatewayException, Channel> result) {
				logger.debug("updateChannelDetails: onPostExecute({})", result);

				// if the channel was upcoming (and enabled remind buttons) when
				// onCreate() was called AND
				// now the it is live (getShowProfile() was called as a result)
				if (result != null && result.isSuccess()) {
					// Marks that at least one fetch succeeded; updateUI checks this flag.
					state.initialized = true;

					// Compares the old channel before it is replaced below; an upcoming event that
					// came back live has its reminder controls disabled.
					if (state.mChannel instanceof UpcomingChannel && result.getSuccess() instanceof LiveChannel) {
						logger.debug("[pGw]    gone from upcoming to live");
						disableRemindButtons();
					}

					state.mChannel.getChannelId().longValue();

					// The fetched object replaces the channel, so its class, and with it the
					// handling in updateControlsState, can change here.
					state.mChannel = result.getSuccess();

					if (state.mChannel instanceof LiveChannel) {
						// A live channel reported not online sets the flag, so a later online
						// answer from checkChannelStatus activates playback.
						state.channelWasOffline = !((LiveChannel) state.mChannel).isOnline();
					}

					updateAttindingJoiningControllers();

					updateUI();
				} else {
					if (result == null) {
						logger.error("updateChannelDetails failed: no response from getShowProfile() or getEventProfile() or getVideoInfo()");
					} else {
						logger.error("Gatewy error: {}", result.getError());
					}

					// The toast is shown only while a network exists.
					if (networkChecker.hasNetwork()) {
						Utils.displayToast(TabletEventScreen.this, R.string.msg_network_error);
					}
				}
			}
		}.execute();
	}

	/**
	 * Pushes the followed state into the attending or joining controller, hands the new channel to
	 * both button controllers and recreates any adapter that a disable call set to null.
	 */
	void updateAttindingJoiningControllers() {
		if (state.mChannel instanceof UpcomingChannel) {
			logger.debug("[pGw]    result is upcoming isFollowed: {}", state.mChannel.isFollowed());
			AttendingController.setEventAttended((UpcomingChannel) state.mChannel);
		} else {
			logger.debug("[pGw]    result is live isFollowed: {}", state.mChannel.isFollowed());
			JoiningController.setChannelJoined(state.mChannel.getChannelId(), state.mChannel.isFollowed());
		}

		crowdController.setChannel(state.mChannel);
		remindController.setEvent(state.mChannel);

		if (null == joinedAdapter) {
			initiateJoinedAdapter();
		}
		if (null == attendedAdapter) {
			initiateAttendedAdapter();
		}
	}

	/**
	 * Disables the buttons for reminding event and the adapter.
	 */
	protected void disableRemindButtons() {
		// The adapter is disabled and cleared before being set to null, so it stops changing the
		// remind buttons.
		remindController.setEnabled(false);
		if (null != attendedAdapter) {
			attendedAdapter.setEnabled(false);
			attendedAdapter.clear();
			attendedAdapter = null;
		}
	}

	/**
	 * Initiates adapter for attended events.
	 */
	protected void initiateAttendedAdapter() {
		// Non-upcoming channels use event id 0.
		long currentEventId = 0L;
		if (state.mChannel.getType() == Channel.ChannelType.UPCOMING) {
			currentEventId = state.mChannel.getId();
		}

		// The cancel button is passed before the remind button, matching the joined adapter below,
		// which passes leave before join.
		attendedAdapter = new VisibilityAlternatingAdapter(ProviderConsts.CONTENT_URI, ProviderConsts.ContentType.attended, this,
				findViewById(R.id.button_cancel_remind_me), findViewById(R.id.button_remind_me), currentEventId, remindController);
	}

	/**
	 * Disables the buttons for joining/leaving channel and the adapter.
	 */
	protected void disableCrowdButtons() {
		crowdController.setEnabled(false);
		if (null != joinedAdapter) {
			joinedAdapter.setEnabled(false);
			joinedAdapter.clear();
			joinedAdapter = null;
		}
	}

	/**
	 * Initiates adapter to observe joined channels.
	 */
	protected void initiateJoinedAdapter() {
		// Unlike the attended adapter, this one always observes the channel id, whatever the type.
		final long currentChannelId = state.mChannel.getChannelId();
		joinedAdapter = new VisibilityAlternatingAdapter(ProviderConsts.CONTENT_URI, ProviderConsts.ContentType.joined, this,
				findViewById(R.id.button_leave_crowd), findViewById(R.id.button_join_crowd), currentChannelId, crowdController);
	}

	/**
	 * Show the controls for the Recorded Videos.
	 */
	void updateRecordedControlState() {
		// The replay overlay is shown only when the video has stopped without an error, and the
		// video view is hidden while an error is shown.
		viewRecordedFinished.setVisibility(playerFragment.isVideoStopped() && !state.playbackErrored ? View.VISIBLE : View.GONE);

		viewUpcomingCountdown.setVisibility(View.GONE);
		viewVideo.setVisibility(!state.playbackErrored ? View.VISIBLE : View.GONE);
		decoderAlertController.hide();

		// The cast requires a RecordedChannel; the default-locale format groups digits, for
		// example 12345 becomes "12,345" in English.
		String views = DecimalFormat.getInstance().format(((RecordedChannel) state.mChannel).getViewerNumber());
		statsFirstLine.setText(getString(R.string.tbl_event_total_views, views));

		statsSecondLine.setText(Util.getFriendlyTimeForRecorded(state.mChannel.getDate(), TabletEventScreen.this));

		// Show join crowd button and hide follow button
		disableRemindButtons();
		crowdController.setEnabled(true);
	}

	/**
	 * Show the controls for the Live channels.
	 */
	void updateLiveControlState() {

		// Live channels show the broadcaster thumbnail, hide the countdown and keep the video
		// hidden while an error is shown.
		urlToImageViewLoader.load(state.mChannel.getThumbnailUrl(), imgBroadcasterThumbnail);
		viewUpcomingCountdown.setVisibility(View.GONE);
		logger.debug("updateLiveControlState; errored: {}", state.playbackErrored);
		viewVideo.setVisibility(!state.playbackErrored ? View.VISIBLE : View.GONE);

		disableRemindButtons();
		crowdController.setEnabled(true);

		// The ago text and the viewer count are refreshed now; the viewer count changes only once
		// a positive count has arrived.
		updateAgoText();
		updateViewerCount();
	}

	void updateAgoText() {
		// A date of zero or less is treated as unknown and leaves the line blank.
		if (state.mChannel.getDate() > 0) {
			statsSecondLine.setText(Util.getFriendlyTimeForLiveBroadcast(state.mChannel.getDate(), TabletEventScreen.this));
		} else {
			statsSecondLine.setText("");
		}
	}

	/**
	 * The cast requires an UpcomingChannel; the flag decides whether the thumbnail is loaded
	 * again.
	 */
	private void updateUpcomingEventControlState(final boolean updateImageView) {
		viewUpcomingCountdown.setVisibility(View.VISIBLE);
		remindController.setEnabled(true);
		crowdController.setEnabled(true);

		final String attending = DecimalFormat.getInstance().format(((UpcomingChannel) state.mChannel).getEventFollower());
		statsFirstLine.setText(getString(R.string.tbl_event_attending, attending));

		if (updateImageView) {
			urlToImageViewLoader.load(state.mChannel.getThumbnailUrl(), imgBroadcasterThumbnail);
		}
	}

	/**
	 * The whole activity is retained, so the next instance can take over its controllers in
	 * onCreate.
	 */
	@Override
	public TabletEventScreen onRetainCustomNonConfigurationInstance() {
		return this;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// The decoder alert, the warning and the pager state are saved; onRestoreInstanceState
		// reads them back, the pager under the same "tab_pager" key.
		super.onSaveInstanceState(outState);
		decoderAlertController.saveInstanceState(outState);
		playerWarning.saveInstanceState(outState);
		outState.putParcelable("tab_pager", mTabPagerAdapter.saveState());
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		decoderAlertController.restoreInstanceState(savedInstanceState);
		playerWarning.restoreInstanceState(savedInstanceState);
		mTabPagerAdapter.restoreState(savedInstanceState.getParcelable("tab_pager"), getClassLoader());
	}

	/**
	 * Records player visibility into state before handing it out; setActivityState applies it
	 * back, keeping the video hidden if the saved state had an error.
	 */
	@Override
	public InstanceState getActivityState() {
		// there does not have to be playback, an ad also counts
		state.playerVisible = viewVideo.getVisibility() == View.VISIBLE;
		return state;
	}

	@Override
	public void setActivityState(final InstanceState state) {
		this.state = (EventScreenInstanceState) state;
		// The video is shown only when it was visible and no playback error was recorded.
		viewVideo.setVisibility(!this.state.playbackErrored && this.state.playerVisible ? View.VISIBLE : View.GONE);
	}

	/***********************************************************************************************
	 * EVENT LISTENERS
	 **********************************************************************************************/

	@Override
	public void onViewerCountChanged(final boolean enabled, final int viewers) {
		// Disabled or negative counts are ignored; a valid count is stored first, then the text is
		// updated on the UI thread.
		logger.debug("viewercount change: {}, {}", enabled, viewers);

		if (enabled && viewers >= 0) {
			state.currentViewers = viewers;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateViewerCount();
				}
			});
		}
	}

	void updateViewerCount() {
		// With zero or fewer viewers the previous text stays; otherwise, for example, 1234567 is
		// formatted as "1,234,567".
		if (state.currentViewers > 0) {
			statsFirstLine.setText(getString(R.string.viewers_count_format, new DecimalFormat("#,###,###,###").format(state.currentViewers)));
		}
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
	}

	/**
	 * The more-from adapter is started only the first time its tab is shown; the flag lives in
	 * state, so it is not started again after recreation.
	 */
	@Override
	public void onPageSelected(final int pos) {
		logger.debug("onPageSelected pos:{}", pos);
		state.activeTab = pos;
		if (mTabPagerAdapter.getItem(pos) instanceof MoreFromListFragment && !state.moreFromAdapterStarted) {
			moreFromFragment.startAdapter();
			state.moreFromAdapterStarted = true;
		}
	}

	@Override
	public void onPageScrollStateChanged(final int scrollState) {
	}

	/**
	 * Serves the prebuilt fragment instances; both lists must have the same size, because getCount
	 * uses the fragments and getPageTitle indexes the titles.
	 */
	public static class TabPagerAdapter extends FragmentStatePagerAdapter {

		private final List<Fragment> mItems;
		private final List<String> mTitles;

		public TabPagerAdapter(final FragmentManager fm, final List<Fragment> items, final List<String> titles) {
			super(fm);
			mItems = items;
			mTitles = titles;
		}

		@Override
		public Fragment getItem(final int i) {
			logger.debug("TabPagerAdapter.getItem i:{}", i);

			return mItems.get(i);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			return mTitles.get(position);
		}
	}

	/***********************************************************************************************
	 * LIFECYCLE METHODS
	 **********************************************************************************************/

	@Override
	protected void onPause() {
		logger.debug("onPause");

		super.onPause();
		// Timers stop while paused; onResume rebuilds them through the control-state updates.
		stopTimers();

		adapHelper.pause();
	}

	@Override
	protected void onStop() {
		logger.debug("onStop");

		super.onStop();
		// Both adapters are disabled and set to null here, and onStart creates them again.
		disableRemindButtons();
		disableCrowdButtons();
	}

	@Override
	protected void onDestroy() {
		logger.debug("onDestroy");

		super.onDestroy();
		// Image loading and the ad helper are released after super.onDestroy.
		urlToImageViewLoader.clear();
		adapHelper.destroy();
	}

	/**
	 * Stop the various timers of the activity.
	 */
	public void stopTimers() {
		// Both timers are set to null, so later callers start new ones instead of reusing stopped
		// ones.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
			logger.debug("countDownTimer: cancelled");
		}
		if (textUpdateTimer != null) {
			textUpdateTimer.stop();
			textUpdateTimer = null;
		}
	}

	@Override
	public void onPlayerSizeChange(final boolean fullscreenOn) {
		logger.debug("onPlayerSizeChange - START");
		changePlayerSize(fullscreenOn);
		logger.debug("onPlayerSizeChange - END");
	}

	/**
	 * Saves the mode in state so initPlayerView can reapply it after recreation. Fullscreen fills
	 * the parent with no margins. Leaving it restores the stored size and margins, clears the
	 * right, bottom and center rules (a subject of 0 removes a rule) and keeps top and left.
	 * invalidateOptionsMenu then rebuilds the menu.
	 */
	void changePlayerSize(final boolean fullscreenOn) {
		final ActionBar actionBar = getSupportActionBar();
		state.playerFullscreen = fullscreenOn;
		final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mVideoViewContainer.getLayoutParams();
		if (fullscreenOn) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar_player));
			mVideoViewContainer.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
			layoutParams.width = ViewGroup.MarginLayoutParams.MATCH_PARENT;
			layoutParams.height = ViewGroup.MarginLayoutParams.MATCH_PARENT;
			if (layoutParams instanceof RelativeLayout.LayoutParams) {
				final RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) layoutParams;
				relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			}
			layoutParams.setMargins(0, 0, 0, 0);
		} else {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
			actionBar.show();
			mVideoViewContainer.setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
			// A stored width of 0 falls back to MATCH_PARENT; the height is always the stored
			// value.
			layoutParams.width = playerWidth != 0 ? playerWidth : ViewGroup.MarginLayoutParams.MATCH_PARENT;
			layoutParams.height = playerHeight;
			if (layoutParams instanceof RelativeLayout.LayoutParams) {
				final RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) layoutParams;
				relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			}
			layoutParams.setMargins(playerMarginLeft, playerMarginTop, playerMarginRight, playerMarginBottom);
		}

		invalidateOptionsMenu();
		// The changed params are set back on the container so the new size and rules take effect.
		mVideoViewContainer.setLayoutParams(layoutParams);
	}

	@Override
	public void onBackPressed() {
		// In fullscreen, Back only leaves fullscreen; otherwise it behaves as usual.
		if (playerFragment.isFullScreen()) {
			playerFragment.changePlayerSize(false);
		} else {
			super.onBackPressed();
		}
	}

	/***********************************************************************************************
	 * PlaybackError handling
	 **********************************************************************************************/

	class TabletPlaybackErrorHandler implements Runnable {
		/**
		 * Runs on the UI thread: it first leaves fullscreen so the warning can be seen, then shows
		 * the listed errors, sends ChannelOffline to offline handling and ignores any other value.
		 */
		private PlaybackError error;

		public TabletPlaybackErrorHandler(final PlaybackError error) {
			this.error = error;
		}

		@Override
		public void run() {
			if (playerFragment.isFullScreen()) {
				changePlayerSize(false);
				playerFragment.changePlayerSize(false);
			}

			switch (error) {
			case UnknownCodec:
			case GatewayError:
			case ConnectionError:
			case MissingVideo:
			case FileFormatError:
			case OutOfMemory:
				showPlaybackError(error);
				break;

			case ChannelOffline:
				onChannelIsOffline();
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onPlaybackError(final PlaybackError errorCode) {
		logger.debug("onPlaybackError: {} (can fallback to ConnectionError at all)", errorCode);

		// Errors are ignored while the channel is known to be offline; without a network any error
		// is reported as ConnectionError.
		if (!state.channelWasOffline) {
			runOnUiThread(new TabletPlaybackErrorHandler(!networkChecker.hasNetwork() ? PlaybackError.ConnectionError : errorCode));
		}
	}

	@Override
	public void onUMSReject(final UMSRejectReason umsRejectReason) {
		logger.debug("onUMSReject: {}", umsRejectReason);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The error flag keeps the video hidden during later control updates until
				// hidePlaybackError clears it; a password lock also opens the password dialog.
				state.playbackErrored = true;
				playerFragment.stop();
				viewVideo.setVisibility(View.GONE);
				viewUpcomingCountdown.setVisibility(View.GONE);

				playerWarning.show(umsRejectReason);

				if (umsRejectReason.equals(UMSRejectReason.PasswordLock)) {
					showDialog(DIALOG_ASK_PASSWORD);
				}
			}
		});
	}

	void showPlaybackError(final PlaybackError errorCode) {
		// Touches views directly, so callers must be on the UI thread, as onPostExecute and the
		// error handler are.
		state.playbackErrored = true;
		playerFragment.stop();
		viewVideo.setVisibility(View.GONE);
		viewUpcomingCountdown.setVisibility(View.GONE);

		playerWarning.show(errorCode);
	}

	void hidePlaybackError() {
		// The flag is cleared at once so that control updates which follow show the video again;
		// hiding the warning is posted to the UI thread.
		state.playbackErrored = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				playerWarning.hide();
			}
		});
	}

	@Override
	public void onEndOfPlayback() {
		logger.debug("onEndOfPlayback()");
		// End of playback uses the offline path, which for a recorded channel shows the replay
		// overlay.
		onChannelIsOffline();
	}

	/***********************************************************************************************
	 * SYSTEM EVENT HANDLING
	 **********************************************************************************************/

	DecoderAlertController decoderAlertController;

	@Override
	public void onDecoderStatus(final boolean is50FrameLost, final DecoderStatus audioStatus, final DecoderStatus videoStatus) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The decoder report is handed to the alert controller on the UI thread.
				decoderAlertController.inform(is50FrameLost, audioStatus, videoStatus);
			}
		});
	}

	void updateLayoutRecordedVideoEnd() {
		viewUpcomingCountdown.setVisibility(View.GONE);
		viewRecordedFinished.setVisibility(View.VISIBLE);
		hidePlaybackError();
	}

	/***********************************************************************************************
	 * SocialStreamChannelHost
	 **********************************************************************************************/

	@Override
	public long getSocialStreamChannelId() {
		// Gives -1 when the social stream is off, otherwise the channel id.
		long retval = -1;
		logger.info("state.mChannel.statusOfSocialStream: {}", state.mChannel.statusOfSocialStream());
		if (state.mChannel != null && state.mChannel.statusOfSocialStream() == true) {
			retval = state.mChannel.getChannelId();
		}
		return retval;
	}

	/***********************************************************************************************
	 * Activity management (AndroidLifecycle)
	 **********************************************************************************************/

	@Override
	public void startActivity(final Intent i) {
		// The new activity starts first. Opening another event screen with a channel finishes this
		// one and releases the player. Because && binds tighter than ||, SEND and CHOOSER always
		// keep the player, VIEW keeps it only with data, and any other intent releases it.
		super.startActivity(i);

		final ComponentName component = i.getComponent();
		if (component != null && component.equals(new ComponentName(this, TabletEventScreen.class)) && i.hasExtra("channel")) {
			// a new event screen with a channel replaces this one
			finish();
			playerFragment.releasePlayer();
		} else {
			String action = i.getAction();
			logger.debug("PlayerFragment - Action: {}", action);

			if (null != action
					&& (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_CHOOSER) || action.equals(Intent.ACTION_VIEW)
							&& i.getData() != null)) {
				// keep the player for share, chooser and view intents
			} else {
				playerFragment.releasePlayer();
			}
		}

	}

	/**
	 * @see tv.velbedex.velbedex.TabletVelbedexActivity#onLoginStatusChanged(LoginStatus, String)
	 */
	@Override
	public void onLoginStatusChanged(final LoginStatus status, String sessionId) {
		super.onLoginStatusChanged(status, sessionId);
		logger.debug("_onLoginStatusChanged: {}", status);
		// Only upcoming channels refresh both controllers on a login change.
		if (state.mChannel.getType() == Channel.ChannelType.UPCOMING) {
			crowdController.update();
			remindController.update();
		}
	}

	/***********************************************************************************************
	 * MenuHandling
	 **********************************************************************************************/

	@Override
	public boolean onStartRequest(final boolean isConfigurationChanging) {
		// no start for upcoming channels or while the ad stream plays
		return state.mChannel.getType() != Channel.ChannelType.UPCOMING && adapHelper.getStatus() != AdapTV.AdapTVStatus.STREAM_PLAYBACK_STARTED;
	}

	@Override
	protected void handleSearchViewOnClose() {
		super.handleSearchViewOnClose();
		// Closing the search view lets the player hide its controls again.
		playerFragment.allowHidePlayerControls();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		boolean handled = super.onCreateOptionsMenu(menu);
		// Needs the menu built by the superclass to contain the share item.
		menu.findItem(R.id.hc_actionbar_share).setVisible(true);
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;

		final int id = item.getItemId();
		if (id == R.id.hc_actionbar_share) {
			logger.debug("shareChannel: {}", state.mChannel);
			Utils.shareChannel(this, state.mChannel);
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void doLogin() {
		// The login dialog is shown with the reminder sign-in message.
		LoginFragment.showInstance(getSupportFragmentManager(), getContext().getString(R.string.tbl_logindlg_usermessage_sign_in_to_set_reminder));
	}

	/** The event screen has no carousel, so there is no auto advancer to hand out. */
	@Override
	public StartStopTask getAutoAdvancer() {
		return null;
	}

	/***********************************************************************************************
	 * SOME GETTER / SETTER and so on
	 **********************************************************************************************/

	/**
	 * 
	 * @see tv.velbedex.adaptv.AdapTVHelper.OnAdapTVHelperListener#OnAdapTVEnded()
	 */

	@Override
	public void OnAdapTVEnded() {
		// The ad helper is paused, playback starts, and the control state is rebuilt, which also
		// hides the ad view.
		logger.debug("OnAdapTVEnded...");

		adapHelper.pause();
		playerFragment.start(true);

		updateControlState();
	}

	/**
	 * -1 marks a value not yet known; with currentViewers at -1, updateViewerCount leaves the
	 * stats line unchanged.
	 */
	static class EventScreenInstanceState extends InstanceState {
		int activeTab = -1;
		public int currentViewers = -1;
		public boolean playerVisible;
		boolean playerFullscreen;
		public boolean playbackErrored = false;
		/**
		 * True after the channel was found offline; see onChannelIsOffline and onChannelIsOnline.
		 */
		boolean channelWasOffline;
		public Channel mChannel = null;
		/**
		 * Set once by onPageSelected, so the list adapter is started only once per saved state.
		 */
		public boolean moreFromAdapterStarted;
		public boolean initialized = false;
	}

	/***********************************************************************************************
	 * DIALOG HANDLING
	 **********************************************************************************************/

	@Override
	public void onAgeLockChanged(final int ageLock) {
		// Acts only the first time a positive lock arrives (an age lock of -1 means none was set
		// yet): it pauses playback on a separate thread unless offline, stores the lock and opens
		// the birth-date dialog on the UI thread.
		logger.debug("onAgeLockChanged: {}", ageLock);

		if (playerFragment.getAgeLock() == -1 && ageLock > 0) {
			logger.debug("onAgeLockChanged: we haven't asked for age yet");
			if (!state.channelWasOffline) {
				// pause playback while asking for the birth date
				new Thread() {
					@Override
					public void run() {
						playerFragment.pause();
					}
				}.start();
			}

			playerFragment.setAgeLock(ageLock);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDialog(DIALOG_ASK_BIRTHDATE_FOR_AGELOCK);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id, Bundle args) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ASK_BIRTHDATE_FOR_AGELOCK:
			dialog = BirthdayPickerDialog.create(this, R.string.ums_reject_reason_description_age_lock,
					new BirthdayPickerDialog.OnBirthdayPickerDialogResult() {
						@Override
						public void onOkClick(int year, int month, int day) {
							logger.debug("onClick, ageLock: {}", year);

							// Only the birth year is compared: with a lock of 18 and a birth year
							// 10 years before the current one, the sum is 8 above the current
							// year, so the activity closes; month and day are not used.
							if (playerFragment.getAgeLock() + year > DateTime.now().getYear()) {
								Toast.makeText(TabletEventScreen.this, R.string.ums_reject_age_lock_too_young, Toast.LENGTH_LONG).show();
								finish();
							} else {
								// Setting the lock to 0 clears it, so the next positive lock asks
								// again.
								playerFragment.setAgeLock(0);
								if (!state.channelWasOffline) {
									restartPlayer();
								}
							}

							// Removing the dialog makes the next showDialog build a fresh one
							// instead of reusing this one.
							removeDialog(DIALOG_ASK_BIRTHDATE_FOR_AGELOCK);
						}

						@Override
						public void onCancelClick() {
							finish();
							removeDialog(DIALOG_ASK_BIRTHDATE_FOR_AGELOCK);
						}
					});
			break;

		case DIALOG_ASK_PASSWORD:
			final LayoutInflater passwordFactory = getLayoutInflater();
			// The password field is looked up later through the dialog's window by its id, so this
			// layout must contain it.
			final View textEntryView = passwordFactory.inflate(R.layout.ums_reject_dialog_ask_password, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(textEntryView).setTitle(R.string.ums_reject_reason_title_password_lock)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dlg, final int which) {
							final String password = ((EditText) ((AlertDialog) dlg).getWindow().findViewById(R.id.edtPassword)).getText().toString();
							restartPlayer(password);
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dlg, final int which) {
							finish();
						}
					}).setCancelable(false);
			dialog = builder.create();
			break;

		case DIALOG_RETRY:
			// Retry restarts the player; the dialog cannot be cancelled.
			builder = new AlertDialog.Builder(this).setTitle(R.string.ums_reject_reason_title_gw_timeout)
					.setMessage(R.string.ums_reject_reason_description_gw_timeout)
					.setPositiveButton(R.string.ums_reject_dialog_retry_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
							restartPlayer();
						}
					}).setCancelable(false);

			dialog = builder.create();
			break;

		default:
			dialog = super.onCreateDialog(id, args);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_ASK_PASSWORD:
			// showDialog reuses the cached dialog, so the field is cleared each time the dialog is
			// shown.
			EditText passwordEdittext = (EditText) ((AlertDialog) dialog).getWindow().findViewById(R.id.edtPassword);
			passwordEdittext.setText("");
			break;
		}
	}

	public void restartPlayer(String password) {
		// The password is set before the restart, so the new playback attempt uses it.
		playerFragment.setPassword(password);
		restartPlayer();
	}

	/**
	 * Order: hide the warnings and stop, clear the error flag, then update the live controls so
	 * the video view is shown again, and restart last.
	 */
	public void restartPlayer() {
		playerWarning.hide();
		playerFragment.stop();
		decoderAlertController.hide();
		hidePlaybackError();
		updateLiveControlState();
		playerFragment.restart();
	}

	PlayerWarning playerWarning;
	private boolean canSwitchToSocialStreamTab = false;

	/**
	 * Menu items are matched by reference against the ones created in its onCreateOptionsMenu; any
	 * other item gives false.
	 */
	private final class DebugStuff {
		private MenuItem switchStreamUp;
		private MenuItem switchStreamDown;
		private MenuItem disableStream;

		public boolean onCreateOptionsMenu(Menu menu) {
			switchStreamUp = menu.add("*Switch stream up*");
			switchStreamDown = menu.add("*Switch stream down*");
			disableStream = menu.add("*Disable stream*");
			return true;
		}

		public boolean onOptionsItemSelected(MenuItem item) {
			boolean handled = true;
			if (item == switchStreamUp) {
				playerFragment.switchStreamToHigherQuality();
			} else if (item == switchStreamDown) {
				playerFragment.switchStreamToLowerQuality();
			} else if (item == disableStream) {
				playerFragment.disableAndSwitchStream();
			} else {
				handled = false;
			}
			return handled;
		}
	}
}
