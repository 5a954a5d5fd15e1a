/*
 * Hosts a video player inside a retained fragment and drives its on-screen controls. onCreate
 * reads the channel from the intent extras or the saved state. onStart calls start, which either
 * shows a resume overlay or builds a VelbedexPlayer in createPlayerView and passes this fragment
 * as its listener for player, channel and UMS info callbacks. Those callbacks can arrive off the
 * UI thread, so view changes are posted through the handler, while host listeners are called
 * directly. Across onStop and onStart during a configuration change, the player is parked in the
 * static field and reused. Progress, pause, zoom and full-screen state live in PlayerState, which
 * the host saves and restores through getState and setState.
 */
package tv.velbedex.velbedex.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;


import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.analytics.Analytics;
import tv.velbedex.android.InstanceState;
import tv.velbedex.android.RealCompoundButton;
import tv.velbedex.android.VelbedexFragmentCompat;
import tv.velbedex.android.Utils;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.library.player.DecoderStatus;
import tv.velbedex.library.player.IPlayerListener;
import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.data.PlaybackError;
import tv.velbedex.library.player.data.UMSRejectReason;
import tv.velbedex.library.player.impl.IChannelListener;
import tv.velbedex.library.player.impl.IChatListener;
import tv.velbedex.library.player.impl.InvitationType;
import tv.velbedex.library.player.impl.LogoHandlerListener;
import tv.velbedex.library.player.impl.UMSModuleInfoListener;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.player.helper.PLRootLayout;
import tv.velbedex.player.helper.VelbedexPlayer;
import tv.velbedex.velbedex.AudioFocusHandler;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.TabletVelbedexActivity;
import tv.velbedex.utils.TimeoutHandler;
import tv.velbedex.utils.Util;
import tv.velbedex.utils.analytics.AnalyticsHelper;
import tv.velbedex.utils.cache.PreviewManager;

/**
 * Implementing the player, channel and UMS listener interfaces lets createView receive this one
 * object for all those roles. The preview listener delivers the resume-overlay thumbnail.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PlayerFragment
	extends VelbedexFragmentCompat
	implements
	View.OnClickListener,
	IPlayerListener,
	IChannelListener,
	UMSModuleInfoListener,
	PreviewManager.PreviewListener
{
	private static final Logger logger = LoggerFactory.getLogger(PlayerFragment.class);

	/**
	 * The host implements this to veto starts and to receive playback outcomes. Apart from
	 * onStartRequest, every method is forwarded from a player callback on the thread that
	 * delivered it, not posted to the UI thread.
	 */
	public interface PlaybackListener
	{
		/**
		 * Called when a playback request is made. This method must return false when
		 * the playback request should be ignored by the player fragment.
		 */
		boolean onStartRequest(boolean configurationChanging);

		/**
		 * Callback to handle player playback errors.
		 * 
		 * @param error the error
		 */
		void onPlaybackError(PlaybackError error);

		/**
		 * Callback to handle UMS errors.
		 * 
		 * @param error the error
		 */
		void onUMSReject(UMSRejectReason error);

		/**
		 * Callback to handle decoder errors.
		 * 
		 * @param audio audio decoder status
		 * @param video video decoder status
		 */
		void onDecoderStatus(boolean highFrameDrop, DecoderStatus audio, DecoderStatus video);

		/**
		 * Signalled when the video has ended.
		 */
		void onEndOfPlayback();

		/**
		 * Signalled when the age lock changes.
		 */
		void onAgeLockChanged(int ageLock);
	}

	/**
	 * Forwards the value unchanged to the host. The mAgeLock field is not updated here; only
	 * setAgeLock changes it.
	 */
	@Override
	public void onAgeLockChanged(int ageLock)
	{
		logger.debug("onAgeLockChanged: {}", ageLock);
		if (mPlaybackListener != null)
		{
			logger.debug("onAgeLockChanged: we have mPlaybackListener");
			mPlaybackListener.onAgeLockChanged(ageLock);
		}
	}

	/**
	 * Called from changePlayerSize while surface writes are disabled, so the host can relayout
	 * before the player resizes its surface.
	 */
	public static interface FullScreenListener
	{
		void onPlayerSizeChange(boolean fullScreen);
	}

	/**
	 * Receives the player's viewer-count callback unchanged through onViewerCountChanged.
	 */
	public static interface ViewerCountListener
	{
		void onViewerCountChanged(boolean recorded, int viewerCount);
	}

	/**
	 * The controls start fading after 5 seconds without interaction. The fade itself takes 1000
	 * ms. After a resume, the play/pause button fades over 500 ms.
	 */
	static final private long PLAYER_CONTROLS_TIMEOUT_SECONDS = 5;
	static final private long PLAYER_CONTROLS_FADEOUT_MILLIS = 1000;
	static final private long PLAY_BUTTON_FADEOUT_AFTER_RESUME_MILLIS = 500;

	/**
	 * ObjectAnimator resolves this name to the view's setAlpha, so animating it to 0 makes the
	 * view transparent.
	 */
	static final private String PROPERTY_ALPHA = "alpha";

	/**
	 * showPlayerControls maps ShowIndefinitely to stopping the timeout and HideAfterInactivity to
	 * restarting it.
	 */
	enum PLayerControlsVisibility
	{
		ShowIndefinitely, HideAfterInactivity
	}

	/**
	 * VelbedexPlayer object that really represents the player.
	 */
	VelbedexPlayer player;

	/**
	 * Static reference to the pl+op to keep between fragment creation/destroy
	 */
	private static VelbedexPlayer staticPlayer;

	/**
	 * Created in onCreate, so it posts to the main thread. Player callbacks and the seek thread
	 * use it to touch views.
	 */
	private Handler handler;

	/**
	 * Contains the player fragment state information.
	 */
	PlayerState mState = new PlayerState();

	RealCompoundButton playPauseButton;
	RelativeLayout playerControls;
	View playerFragmentRoot;
	/**
	 * Its action starts the fade-out of playerControls once the inactivity timeout expires.
	 */
	TimeoutHandler playerControlsTimer;
	/**
	 * Non-null only while a fade is running; playerControlsVisible treats a running fade as
	 * hidden.
	 */
	Animator playerControlsFadeOutAnimation;
	/**
	 * Non-null only while the play/pause button is fading after a resume.
	 */
	Animator playPauseButtonFadeOutAnimation;

	RealCompoundButton fullScreenButton;
	PlaybackListener mPlaybackListener;
	FullScreenListener mFullScreenListener;
	ViewerCountListener mViewerCountListener;
	/**
	 * Handed to the player at creation and again whenever setChatListener is called with a live
	 * player.
	 */
	IChatListener mChatListener;

	int currentViewers = -1;

	/**
	 * Set by setMovieGeometry once the player reports its surface, and cleared in onStop.
	 * playerVisible depends on it.
	 */
	SurfaceView playerView;

	private RelativeLayout seekBarContainer;
	View bufferingIndicator;
	private View logo3dmark;

	TextView bufferingPercent;
	TextView timeDisplayCurrent, timeDisplayAll;
	RealCompoundButton zoomButton;
	SeekBar seekBar;
	View resumeView;
	View resumeButton;

	/**
	 * LIVE for live and upcoming channels, RECORDED for recordings. Only RECORDED enables seeking
	 * and the saved-progress calculation.
	 */
	Channel.ChannelType channelType;
	/**
	 * onCreate resets this to null and sets it only when a channel is supplied. A null value makes
	 * start, createPlayerView, zoomPlayer and onDestroy skip player work.
	 */
	Long channelId = -1L;

	/**
	 * Wall-clock start times used to report buffering and playback durations to analytics; reset
	 * to 0 after each report.
	 */
	long bufferingStarted = 0;
	long playbackStarted = 0;

	/**
	 * True from the start of a drag until the seek thread finishes, so timeCounterChanged does not
	 * overwrite the position the user is choosing.
	 */
	boolean seekBarTracking;
	/**
	 * Milliseconds, as refreshTimeDisplay divides both by 1000 before formatting.
	 */
	int lastCurrentTimestamp;
	int lastFinalTimestamp;
	/**
	 * Remembers the requested keep-screen-on state so onAttach can apply it to the window of a
	 * newly attached activity.
	 */
	private boolean screenon = false;

	/**
	 * Application context taken in onAttach; used to build the player, get the audio service and
	 * show toasts.
	 */
	Context appContext;

	boolean paused;
	private InvitationType invitationType;

	/**
	 * Saved and restored by the host through getState and setState, so these flags outlive the
	 * view.
	 */
	static final class PlayerState extends InstanceState
	{
		/**
		 * When true, the next start shows the resume overlay instead of playing. It is set by a
		 * non-configuration onStop and by releasePlayer.
		 */
		boolean mResumed;
		String channelPassword;
		Channel mChannel;
		/**
		 * Either this or playerError makes start only hide the buffering indicator.
		 */
		boolean stopped;
		boolean playerError;
		/**
		 * Set by onStop during a configuration change and consumed by the next onStart, which then
		 * starts without a fresh start.
		 */
		boolean isConfigurationChanging;
		boolean m3DErrorShown;
		/**
		 * Pending seek position as a percentage. bufferingProgress applies it once the player
		 * reports positive buffering, then resets it to 0.
		 */
		int mProgress;
		boolean mZoomState;
		boolean mIsFullScreen;

		/**
		 * Flag to indicate player is in ended state
		 */
		boolean mVideoEnded;
	}

	/**
	 * Each restart of this timer re-arms the 5 second countdown; action runs once it expires
	 * without another restart.
	 */
	final class PlayerControlsTimeoutHandler
		extends TimeoutHandler
	{
		PlayerControlsTimeoutHandler()
		{
			super(PLAYER_CONTROLS_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		}

		@Override
		protected void action()
		{
			ObjectAnimator fadeAnimation =
				ObjectAnimator.ofFloat(playerControls, PROPERTY_ALPHA, 0F).setDuration(
					PLAYER_CONTROLS_FADEOUT_MILLIS);

			fadeAnimation.addListener(new AnimatorListenerAdapter()
			{
				// showPlayerControls cancels the fade. Android then still calls onAnimationEnd,
				// and this flag tells that call to keep the controls visible.
				private boolean canceled;

				@Override
				public void onAnimationCancel(Animator animation)
				{
					canceled = true;
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					// Cleared first so playerControlsVisible reports true again as soon as the
					// controls are shown.
					playerControlsFadeOutAnimation = null;
					playerControls.setVisibility(canceled ? View.VISIBLE : View.GONE);
					// Alpha is reset because visibility, not alpha, hides the controls; without
					// the reset the next show would be transparent.
					playerControls.setAlpha(1F);
					// The action bar is hidden only in full screen and only while the search field
					// is collapsed, so an open search stays usable.
					if (isFullScreen() && actionBarSearchIconified())
					{
						((AppCompatActivity) getActivity()).getSupportActionBar().hide();
					}
				}
			});

			fadeAnimation.start();
			playerControlsFadeOutAnimation = fadeAnimation;
		}
	}

	/**
	 * A tap on the player logo asks for confirmation; only a yes opens the URL in a browser.
	 */
	private final LogoHandlerListener logoListener = new LogoHandlerListener()
	{
		@Override
		public void logoPressed(final String url)
		{
			Util.showPopupDialog(getActivity(), R.string.logo_keypress_dialog_question, R.string.yes, R.string.no, new Runnable()
			{
				@Override
				public void run()
				{
					Util.openUrlInBrowser(getActivity(), url);
				}
			});
		}
	};

	/**
	 * Returns true unless the host is a TabletVelbedexActivity whose search view exists and is
	 * expanded. Any other activity, or a missing search view, counts as collapsed.
	 */
	protected boolean actionBarSearchIconified()
	{
		boolean ret = true;
		final Activity activity = getActivity();

		if (activity != null && activity instanceof TabletVelbedexActivity)
		{
			SearchView searchView = ((TabletVelbedexActivity) activity).getSearchView();
			ret = searchView != null ? searchView.isIconified() : ret;
		}

		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A retained instance keeps this object, including player and mState, when the activity is
		// recreated, so onCreate does not run again.
		setRetainInstance(true);
		handler = new Handler();

		// Intent extras take priority over saved state when both exist.
		final Bundle bundle = getActivity().getIntent().getExtras() != null ? getActivity().getIntent().getExtras() : savedInstanceState;

		channelId = null;
		if (bundle != null && bundle.containsKey("channel"))
		{
			final Channel channel = mState.mChannel = (Channel) bundle.getSerializable("channel");

			logger.debug("current channel: {}/{}", channelType, channelId);

			logger.debug("Updating channel from intent: {}", channel);
			// UPCOMING plays like LIVE and uses getChannelId, while RECORDED uses getId. Any other
			// type leaves channelId null, so nothing plays.
			switch (channel.getType())
			{
			case LIVE:
			case UPCOMING:
				channelType = Channel.ChannelType.LIVE;
				channelId = channel.getChannelId();
				break;
			case RECORDED:
				channelType = Channel.ChannelType.RECORDED;
				channelId = channel.getId();
				break;
			}
			logger.debug("channel to play: {}/{}", channelType, channelId);
		}

		// One timer per fragment instance, reused by every show and hide of the controls.
		playerControlsTimer = new PlayerControlsTimeoutHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		logger.debug("onCreateView");
		View view = inflater.inflate(R.layout.player, container, false);
		resumeView = view.findViewById(R.id.resume_view);
		resumeButton = view.findViewById(R.id.resume_button);
		// Container the player builds its view into. createResumeView empties it.
		plRootLayout = (PLRootLayout) view.findViewById(R.id.pl_root);
		playPauseButton = (RealCompoundButton) view.findViewById(R.id.stop_start_button);
		seekBarContainer = (RelativeLayout) view.findViewById(R.id.seek_view);
		seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		zoomButton = (RealCompoundButton) view.findViewById(R.id.zoom_button);
		fullScreenButton = (RealCompoundButton) view.findViewById(R.id.zoom_fullscreen_button);
		playerControls = (RelativeLayout) view.findViewById(R.id.play_controls);
		playerFragmentRoot = view.findViewById(R.id.player_fragment_root);

		// The play/pause button is routed through this fragment's onClick, which checks the view
		// id.
		playPauseButton.setOnClickListener(this);

		zoomButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				zoomPlayer();
				showPlayerControls(PLayerControlsVisibility.HideAfterInactivity);
			}
		});

		fullScreenButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				changePlayerSize(!mState.mIsFullScreen);
				showPlayerControls(PLayerControlsVisibility.HideAfterInactivity);
			}
		});
		// The button state is restored from mState because the view is rebuilt on every
		// onCreateView, while the state survives.
		fullScreenButton.setChecked(mState.mIsFullScreen);

		// A player is still present here only after a configuration change, so the new views get
		// the previous size and zoom reapplied.
		if (player != null)
		{
			changePlayerSize(mState.mIsFullScreen);
			zoomButton.setChecked(mState.mZoomState);
			zoomPlayer();
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar sBar)
			{
				// Seeking is ignored on live channels.
				if ((channelType == Channel.ChannelType.RECORDED))
				{
					logger.debug("onProgressChanged(progress:{})", seekBar.getProgress());
					// The seek runs on its own thread so that seekTo does not block the UI.
					// refreshTimeDisplay posts the text update back to the handler.
					new Thread("seek")
					{
						@Override
						public void run()
						{
							if (player != null)
							{
								final int progress = seekBar.getProgress();
								player.seekTo(progress);
								// The progress is treated as a percentage of the length. For
								// example, a length of 600000 ms at progress 25 gives 150000 ms,
								// shown as 02:30.
								lastCurrentTimestamp = (int) (lastFinalTimestamp * progress / 100f);
								refreshTimeDisplay();
							}
							seekBarTracking = false;
						}
					}.start();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar sBar)
			{
				// Restarting the timer keeps the controls visible while the user drags.
				playerControlsTimer.restart();
				seekBarTracking = true;
			}

			@Override
			public void onProgressChanged(SeekBar sBar, int progress, boolean fromUser)
			{
				// Only user drags move the time display; setProgress calls from timeCounterChanged
				// arrive with fromUser false.
				if (fromUser)
				{
					playerControlsTimer.restart();
					lastCurrentTimestamp = (int) (lastFinalTimestamp * progress / 100f);
					refreshTimeDisplay();
				}
			}
		});

		bufferingIndicator = view.findViewById(R.id.bufferingIndicator);
		bufferingPercent = (TextView) view.findViewById(R.id.bufferingPercent);

		timeDisplayCurrent = (TextView) view.findViewById(R.id.time_current);
		timeDisplayAll = (TextView) view.findViewById(R.id.time_all);

		// Live streams hide the seek bar and disable it, so it cannot start a seek.
		if (channelType == Channel.ChannelType.LIVE)
		{
			seekBarContainer.setVisibility(View.GONE);
			seekBar.setClickable(false);
			seekBar.setEnabled(false);
			seekBar.setIndeterminate(true);
		}

		logo3dmark = view.findViewById(R.id.logo3dmark);
		// Kept for requesting and releasing audio focus in onResumePlayback and onStop.
		am = (AudioManager)getAppContext().getSystemService(Context.AUDIO_SERVICE);

		return view;
	}

	AudioManager am;

	private PLRootLayout plRootLayout;

	/**
	 * Reads the checked state of the zoom button, stores it in mState and applies it to the player
	 * if one exists. It runs both on click and when a rebuilt view restores zoom.
	 */
	void zoomPlayer()
	{
		mState.mZoomState = zoomButton.isChecked();
		if (channelId != null && player != null)
		{
			player.setZoomState(mState.mZoomState);
		}
	}

	/**
	 * The host restores saved state by replacing the whole state object.
	 */
	@Override
	public void setState(InstanceState state)
	{
		mState = (PlayerState) state;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		logger.debug("onStart");

		// Without a listener the fragment always starts. Otherwise the listener can veto the
		// start. A start after a configuration change is not fresh.
		if (mPlaybackListener == null || mPlaybackListener.onStartRequest(mState.isConfigurationChanging))
		{
			start(!mState.isConfigurationChanging);
		}
		else
		{
			logger.debug("Skipping start.");
		}

		// Reset whether or not the start ran, so the flag applies to one onStart only.
		mState.isConfigurationChanging = false;
	}

	public void start(boolean startFresh)
	{
		logger.debug("start()");

		if (channelId != null)
		{
			// A parked player with no instance reference is orphaned, so it is released. When
			// player is set, staticPlayer refers to the same parked object, and clearing the
			// static field leaves it in use.
			if (player == null && staticPlayer != null)
				staticPlayer.release();

			staticPlayer = null;

			if (!mState.stopped && !mState.playerError)
			{
				// After a full stop the user must tap resume; otherwise the player view is created
				// right away.
				if (mState.mResumed)
				{
					createResumeView();
				}
				else
				{
					mState.mResumed = false;
					createPlayerView(startFresh);
				}
			}
			else
			{
				hideBufferingIndicator();
			}
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		// Runs again for each new activity of this retained fragment.
		super.onAttach(activity);
		logger.debug("onAttach");

		appContext = activity.getApplicationContext();

		// Reapplies the remembered screen-on state to the new activity's window.
		if (screenon)
		{
			keepScreenOn(activity);
		}
		else
		{
			releaseScreenOn(activity);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		logger.debug("onresume");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		logger.debug("onDestroy");
		// Releases any parked player and clears both references; playback needs a new player
		// afterwards.
		if (channelId != null)
		{
			if (staticPlayer != null)
			{
				staticPlayer.release();
			}
			player = null;
			staticPlayer = null;
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		logger.debug("onStop");
		// Hides the surface so no stale frame is seen while the player view is torn down.
		if (playerView != null)
			playerView.setVisibility(View.GONE);
		if (channelId != null && player != null)
		{
			if (!mState.stopped)
			{
				// Example: playback started at 1000 and stopped at 61000 reports 60000 ms.
				Analytics.playbackStopped(channelId, channelType.name(), System.currentTimeMillis() - playbackStarted);
				playbackStarted = 0;
				releaseScreenOn(getActivity());
			}
			player.destroyView();
			// The player keeps running without a view and is parked here, so a configuration
			// change can reuse it.
			staticPlayer = player;
		}
		playerView = null;

		// A zero mask means the activity is not being recreated, so the player is released and the
		// next start shows the resume overlay.
		if (getActivity().getChangingConfigurations() == 0)
		{
			if (staticPlayer != null)
			{
				staticPlayer.release();
				staticPlayer = null;
				player = null;
			}
			mState.mResumed = true;
			hidePlayerControls();
		}
		else
		{
			mState.isConfigurationChanging = true;
		}
		// Audio focus is released on every stop, including configuration changes. It is requested
		// again in onResumePlayback.
		AudioFocusHandler.releaseAudioFocus(am);
	}

	/**
	 * Disable the screen shut down.
	 */
	public synchronized void keepScreenOn(Activity act)
	{
		// With no activity only the flag changes; onAttach applies it to the next window.
		if (act != null)
		{
			logger.debug("keepScreenOn: paused {}");
			Utils.keepScreenOn(act.getWindow());
		}
		screenon = true;
	}

	/**
	 * Enable the screen shut down.
	 */
	public synchronized void releaseScreenOn(Activity act)
	{
		// With no activity only the flag changes; onAttach applies it to the next window.
		if (act != null)
		{
			logger.debug("keepScreenOn");
			Utils.releaseScreenOn(act.getWindow());
		}
		screenon = false;
	}

	@Override
	public InstanceState getState()
	{
		// For recordings without a pending seek, the current position is saved as a percentage.
		// For example, 150000 of 600000 ms saves 25, which bufferingProgress seeks to after the
		// restore.
		if (mState.mProgress <= 0 && channelType == Channel.ChannelType.RECORDED)
		{
			mState.mProgress = (int) ((float) (lastCurrentTimestamp * 100) / lastFinalTimestamp);
		}

		return mState;
	}

	void showBufferingIndicator()
	{
		logger.debug("showBufferingIndicator");
		// The start time is taken only on the transition to visible, so repeated underruns do not
		// shorten the reported buffering time.
		if (bufferingIndicator.getVisibility() != View.VISIBLE)
			bufferingStarted = System.currentTimeMillis();
		// The controls stay up indefinitely while buffering, and the play/pause button is hidden.
		showPlayerControls(PLayerControlsVisibility.ShowIndefinitely);
		hidePlayPauseButton();
		bufferingIndicator.setVisibility(android.view.View.VISIBLE);
		updateBufferingPercent(0);
	}

	void hideBufferingIndicator()
	{
		logger.debug("hideBufferingIndicator");
		// Analytics and the switch to auto-hide happen only if the indicator was showing. The
		// percent text is reset to 0 either way.
		if (bufferingIndicatorVisible())
		{
			Analytics.playerBufferingStopped(System.currentTimeMillis() - bufferingStarted);
			bufferingStarted = 0;
			bufferingIndicator.setVisibility(android.view.View.GONE);
			showPlayerControls(PLayerControlsVisibility.HideAfterInactivity);
		}
		updateBufferingPercent(0);
	}

	boolean bufferingIndicatorVisible()
	{
		return bufferingIndicator.getVisibility() == android.view.View.VISIBLE;
	}

	/**
	 * Builds a player when none exists, or reattaches the view of the existing one, then syncs the
	 * button, the screen-on flag and analytics with the paused state. It also clears the resumed
	 * and stopped flags, so start will not show the resume overlay next time.
	 */
	void createPlayerView(boolean startFresh)
	{
		logger.debug("createPlayerView");

		// If we have a channel id
		if (channelId != null)
		{
			// Initialize the player object, if necessary
			if (player == null)
			{
				logger.debug("player is null");
				final BroadcasterSession session = getSession();
				player = new VelbedexPlayer(appContext, session.getUserId(), session.getSessionIdNonBlocking(), channelType, channelId, mState.channelPassword, logoListener);
			}
			else
			{
				// A reused player gets the tap listener here. A new one gets it in
				// onBufferUnderrun.
				playerFragmentRoot.setOnClickListener(new PlayerViewClickListener());
			}

			// Create PL + op
			player
					.createView(plRootLayout, this, mChatListener, this, this, true, startFresh,
							mState.mZoomState, invitationType);
		}

		playPauseButton.setChecked(!paused);
		mState.mResumed = false;
		mState.stopped = false;

		if (paused)
		{
			releaseScreenOn(getActivity());
		}
		else
		{
			keepScreenOn(getActivity());
		}
		// Marks the start of the playback period later reported by onStop or onVideoEnded.
		playbackStarted = System.currentTimeMillis();
		Analytics.playbackStarted(channelId, channelType.name());

		if (playerControlsTimer.active() || paused)
		{
			// while paused the play/pause button needs to be displayed
			// indefinitely
			showPlayerControls(paused ? PLayerControlsVisibility.ShowIndefinitely : PLayerControlsVisibility.HideAfterInactivity);
		}
	}

	/**
	 * Stored only; the next createView call uses it.
	 */
	public void setInvitationType(InvitationType invitationType)
	{
		this.invitationType = invitationType;
	}

	/**
	 * Replaces playback with the resume overlay. The surface views are removed and the controls
	 * and 3D logo are hidden. Tapping resume unpauses and rebuilds the player with startFresh
	 * false.
	 */
	private void createResumeView()
	{
		logger.debug("createResumeView");
		hideBufferingIndicator();
		logo3dmark.setVisibility(View.GONE);
		hidePlayerControls();
		plRootLayout.removeAllViews();
		resumeView.setVisibility(View.VISIBLE);
		resumeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resumeView.setVisibility(View.GONE);
				paused = false;
				createPlayerView(false);
			}
		});

		final Channel channel = mState.mChannel;

		// The thumbnail loads asynchronously into onPreviewChanged, which sets it only while
		// mResumed is still true.
		PreviewManager.loadPreviewFromSDCache(channel.getThumbnailUrl(), this);
	}

	boolean playerVisible()
	{
		// False until the player has reported its surface through setMovieGeometry.
		return playerView != null && playerView.getVisibility() == View.VISIBLE;
	}

	boolean resumeViewVisible()
	{
		return resumeView.getVisibility() == View.VISIBLE;
	}

	void refreshTimeDisplay()
	{
		// formatElapsedTime takes seconds. For example, 3725000 ms becomes 3725 s and is shown as
		// 1:02:05.
		final String curr = DateUtils.formatElapsedTime(lastCurrentTimestamp / 1000);
		final String all = DateUtils.formatElapsedTime(lastFinalTimestamp / 1000);
		// The text update is posted because the seek thread also calls this method.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				timeDisplayCurrent.setText(curr);
				timeDisplayAll.setText(all);
			}
		});
	}

	void updateBufferingPercent(int percent)
	{
		// Runs on the caller's thread, so callbacks post to the handler before calling it. For
		// example, 45 becomes "45%".
		bufferingPercent.setText(String.format("%d%%", percent));
	}

	@Override
	public void setMovieGeometry(int videoWidth, int videoHeight, SurfaceView sv)
	{
		// Only the surface is kept; the video dimensions are not used here.
		playerView = sv;
	}

	@Override
	public void onBufferUnderrun()
	{
		logger.debug("onBufferUnderrun");
		// Set directly on the callback thread, before the indicator update is posted.
		playerFragmentRoot.setOnClickListener(new PlayerViewClickListener());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				showBufferingIndicator();
			}
		});
		Analytics.event(Analytics.Event.PlayerBufferingStarted);
	}

	@Override
	public void onResumePlayback()
	{
		logger.debug("onResumePlayback");
		// Audio focus is requested every time playback resumes after buffering.
		AudioFocusHandler.requestAudioFocus(am);
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				hideBufferingIndicator();
			}
		});
	}

	@Override
	public void onVideoEnded()
	{
		logger.debug("onVideoEnded");
		Analytics.playbackStopped(channelId, channelType.name(), System.currentTimeMillis() - playbackStarted);
		playbackStarted = 0;
		// releasePlayer sets mResumed to true, and the next line overrides it. With stopped set to
		// true, start will neither replay nor show the resume overlay.
		releasePlayer();
		mState.mResumed = false;
		mState.stopped = true;

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				releaseScreenOn(getActivity());
				hideBufferingIndicator();
				hidePlayerControls();
			}
		});

		if (mPlaybackListener != null)
		{
			mPlaybackListener.onEndOfPlayback();
		}
	}

	@Override
	public void onPlaybackError(final PlaybackError err)
	{
		logger.debug("onPlaybackError: {}", err);
		AnalyticsHelper.playbackError(channelId, channelType.name(), err);
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				releaseScreenOn(getActivity());
				hideBufferingIndicator();
				hidePlayerControls();
			}
		});
		// The error flag blocks start until restart clears it.
		mState.playerError = true;
		if (mPlaybackListener != null)
		{
			mPlaybackListener.onPlaybackError(err);
		}
	}

	@Override
	public void onUMSReject(final UMSRejectReason err)
	{
		logger.debug("onUmsReject: {}", err);
		AnalyticsHelper.UMSReject(channelId, channelType.name(), err);
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				hideBufferingIndicator();
				hidePlayerControls();
			}
		});
		// Like a playback error this blocks start, but the screen-on flag is left as it was.
		mState.playerError = true;
		if (mPlaybackListener != null)
		{
			mPlaybackListener.onUMSReject(err);
		}
	}

	@Override
	public void bufferingProgress(final int percent)
	{
		logger.debug("setBufferingProgress: {}", percent);
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				updateBufferingPercent(percent);
				// The pending seek is applied on the first positive progress report after a
				// restore and then cleared, so it runs only once.
				if (percent > 0 && mState.mProgress > 0)
				{
					player.seekTo(mState.mProgress);
					mState.mProgress = 0;
				}
			}
		});
	}

	@Override
	public void onDecoderStatus(final boolean highFrameDrop, final DecoderStatus audioStatus, final DecoderStatus videoStatus)
	{
		// Logged at warn level for every report, then forwarded to the host.
		logger.warn("Decoder status: audio: {} video: {}", audioStatus, videoStatus);
		if (mPlaybackListener != null)
		{
			mPlaybackListener.onDecoderStatus(highFrameDrop, audioStatus, videoStatus);
		}
	}

	@Override
	public void onViewerCountChanged(boolean recording, int viewers)
	{
		if (mViewerCountListener != null)
		{
			mViewerCountListener.onViewerCountChanged(recording, viewers);
		}
	}

	@Override
	public void timeCounterChanged(final int currentTimestamp, final int finalTimestamp)
	{
		// The length always updates, but the position updates only when no drag is in progress and
		// it does not exceed the length.
		lastFinalTimestamp = finalTimestamp;
		if (!seekBarTracking && currentTimestamp <= finalTimestamp)
			lastCurrentTimestamp = currentTimestamp;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// For example, 30000 ms of 120000 ms sets the progress to 25.
				seekBar.setProgress((int) ((float) (lastCurrentTimestamp * 100) / lastFinalTimestamp));
				refreshTimeDisplay();
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		// Only the play/pause button uses this listener; any other view is just logged.
		if (v.getId() == R.id.stop_start_button)
		{
			switchPlaybackStatus();
		}
		else
		{
			logger.error("default onclick");
		}
	}

	/**
	 * Toggle the playback between play and pause.
	 */
	void switchPlaybackStatus()
	{
		// Does nothing without a player. The button, timer and screen-on flag are updated before
		// togglePause. After a pause the button stays visible; after a resume it fades out over
		// 500 ms.
		if (player != null)
		{
			paused = !paused;
			playPauseButton.setChecked(!paused);
			playerControlsTimer.stop();
			showPlayPauseButton();

			if (paused)
			{
				releaseScreenOn(getActivity());
			}
			else
			{
				startPlayPauseButtonFadeout();
				keepScreenOn(getActivity());
			}
			logger.debug("before native pause video");
			player.togglePause();
			logger.debug("after native pause video");
		}
	}

	/**
	 * Cancelling a running fade makes its end handler keep the controls visible. In full screen
	 * the action bar returns too. The play/pause button is shown only while paused.
	 */
	void showPlayerControls(PLayerControlsVisibility visibility)
	{
		logger.debug("showPlayerControls");

		if (playerControlsFadeOutAnimation != null)
		{
			playerControlsFadeOutAnimation.cancel();
		}

		playerControls.setVisibility(View.VISIBLE);
		if (isFullScreen())
		{
			((AppCompatActivity) getActivity()).getSupportActionBar().show();
		}

		if (paused)
		{
			showPlayPauseButton();
		}
		else
		{
			hidePlayPauseButton();
		}

		switch (visibility)
		{
		case ShowIndefinitely:
			playerControlsTimer.stop();
			break;

		case HideAfterInactivity:
			playerControlsTimer.restart();
			break;
		}
	}

	void hidePlayerControls()
	{
		logger.debug("hidePlayerControls");

		// end() jumps the fade to its finish, so its handler runs with canceled false and hides
		// the controls.
		if (playerControlsFadeOutAnimation != null)
		{
			playerControlsFadeOutAnimation.end();
		}

		playerControls.setVisibility(View.GONE);

		if (isFullScreen())
		{
			((AppCompatActivity) getActivity()).getSupportActionBar().hide();
		}

		hidePlayPauseButton();

		playerControlsTimer.stop();
	}

	boolean playerControlsVisible()
	{
		// A fading control bar counts as hidden, so a tap during the fade shows the controls again
		// instead of toggling playback.
		return playerControls.getVisibility() == View.VISIBLE && playerControlsFadeOutAnimation == null;
	}

	private void showPlayPauseButton()
	{
		// Cancelling the fade makes its end handler leave the button visible.
		if (playPauseButtonFadeOutAnimation != null)
		{
			playPauseButtonFadeOutAnimation.cancel();
		}
		playPauseButton.setVisibility(View.VISIBLE);
	}

	private void hidePlayPauseButton()
	{
		// end() makes the fade handler set the button to GONE and restore its alpha.
		if (playPauseButtonFadeOutAnimation != null)
		{
			playPauseButtonFadeOutAnimation.end();
		}
		playPauseButton.setVisibility(View.GONE);
	}

	private boolean playPauseButtonVisible()
	{
		// True only when the controls count as visible and the button is shown with no fade in
		// progress.
		return playerControlsVisible() &&
				playPauseButton.getVisibility() == View.VISIBLE &&
				playPauseButtonFadeOutAnimation == null;
	}

	/**
	 * Fades the button out after a resume, then hides it and restores its alpha. If cancelled, the
	 * button stays visible instead.
	 */
	private void startPlayPauseButtonFadeout()
	{
		ObjectAnimator fadeAnimation =
			ObjectAnimator.ofFloat(playPauseButton, PROPERTY_ALPHA, 0F).setDuration(
				PLAY_BUTTON_FADEOUT_AFTER_RESUME_MILLIS);

		fadeAnimation.addListener(new AnimatorListenerAdapter()
		{
			private boolean canceled;

			@Override
			public void onAnimationCancel(Animator animation)
			{
				canceled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				playPauseButtonFadeOutAnimation = null;
				playPauseButton.setVisibility(canceled ? View.VISIBLE : View.GONE);
				playPauseButton.setAlpha(1F);
				// onAnimationEnd also follows cancel() and end(), so a buffering indicator that is
				// showing keeps the controls up however the fade finishes.
				if (bufferingIndicatorVisible())
					showBufferingIndicator();
			}
		});

		fadeAnimation.start();
		playPauseButtonFadeOutAnimation = fadeAnimation;
	}

	@Override
	public void onPreviewChanged(String url, final Bitmap bitmap)
	{
		// The bitmap is used only while the resume overlay is still wanted; the url argument is
		// ignored.
		if (mState.mResumed)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					((ImageView) getView().findViewById(R.id.resume_thumbnail)).setImageBitmap(bitmap);
				}
			});
		}
	}

	public void setViewerCountListener(ViewerCountListener viewerCountListener)
	{
		mViewerCountListener = viewerCountListener;
	}

	public void setFullScreenListener(FullScreenListener fullScreenListener)
	{
		mFullScreenListener = fullScreenListener;
	}

	public boolean isFullScreen()
	{
		return mState.mIsFullScreen;
	}

	/**
	 * Surface writes are disabled before the host relayouts and re-enabled only after the surface
	 * is resized. The host listener is called even when no player exists.
	 */
	public void changePlayerSize(boolean fullScreen)
	{
		logger.debug("changePlayerSize");
		mState.mIsFullScreen = fullScreen;
		fullScreenButton.setChecked(mState.mIsFullScreen);

		if (player != null)
		{
			player.disableWriteToSurface();
		}

		if (mFullScreenListener != null)
		{
			mFullScreenListener.onPlayerSizeChange(mState.mIsFullScreen);
		}

		if (player != null)
		{
			player.updateSurfaceSize();
			player.enableWriteToSurface();
		}

	}

	/**
	 * Sets the whole PlaybackListener, including onStartRequest and end-of-playback, not just the
	 * error callbacks.
	 */
	public void setPlaybackErrorListener(PlaybackListener playbackErrorListener)
	{
		mPlaybackListener = playbackErrorListener;
	}

	/**
	 * Stored for the next player and also applied to a live one.
	 */
	public void setChatListener(IChatListener chatListener)
	{
		mChatListener = chatListener;
		if (player != null)
		{
			player.setChatListener(mChatListener);
		}
	}

	/**
	 * A parked player with no instance reference is only released. A live player that is not
	 * parked has its view destroyed and is then released. Afterwards both references are cleared
	 * and the resume overlay is requested.
	 */
	public void releasePlayer()
	{
		if (staticPlayer != null && player == null)
		{
			staticPlayer.release();
		}

		if (staticPlayer == null && player != null)
		{
			player.destroyView();
			player.release();
		}
		mState.mResumed = true;
		staticPlayer = null;
		player = null;
	}

	/**
	 * After onVideoEnded the player is gone, so createPlayerView builds a new one and starts it
	 * fresh.
	 */
	public void replay()
	{
		logger.debug("replay");
		mState.mVideoEnded = false;
		createPlayerView(true);
	}

	/**
	 * Clearing playerError lets start work again. The stopped flag set here is cleared by
	 * createPlayerView right after.
	 */
	public void restart()
	{
		logger.debug("restart");
		releasePlayer();
		mState.mResumed = false;
		mState.stopped = true;
		mState.playerError = false;
		mState.mVideoEnded = false;
		createPlayerView(true);
	}

	/**
	 * Read only when a new player is constructed, so it must be set before createPlayerView builds
	 * one.
	 */
	public void setPassword(String password)
	{
		mState.channelPassword = password;
	}

	/**
	 * Because releasePlayer sets mResumed and this clears stopped, the next start shows the resume
	 * overlay.
	 */
	public void stop()
	{
		logger.debug("stop");
		releasePlayer();
		mState.stopped = false;
	}

	public boolean isVideoStopped()
	{
		return mState.stopped;
	}

	@Override
	public void onChannelInfo(final Channel channel)
	{
		// The channel from the intent is kept; player-reported info fills in only when none was
		// given.
		if (mState.mChannel == null)
		{
			mState.mChannel = channel;
		}
		handler.post(new Runnable(){
			@Override
			public void run()
			{
				// The 3D warning appears at most once per saved state.
				if (channel.is3D() && (!VelbedexPlayer.is3DSupported()) && !mState.m3DErrorShown)
				{
					Utils.displayToast(appContext, R.string.softbank_3d_not_supported_device, Toast.LENGTH_LONG);
					mState.m3DErrorShown = true;
				}
			}
		});
	}

	@Override
	public void onUMSModuleInfo(final AmfObject amf)
	{
		// The UMS metadata goes straight to analytics.
		AnalyticsHelper.onUMSMetaInfo(amf);
	}

	public void allowHidePlayerControls()
	{
		// While buffering the controls stay up indefinitely, so the auto-hide request is ignored.
		if (!bufferingIndicatorVisible())
		{
			showPlayerControls(PLayerControlsVisibility.HideAfterInactivity);
		}
	}

	public void onActivityResumed()
	{
		// In full screen the action bar follows the controls, so it is hidden again when the
		// controls are not showing.
		if (isFullScreen() && !playerControlsVisible())
		{
			((AppCompatActivity) getActivity()).getSupportActionBar().hide();
		}
	}

	/**
	 * Handles taps on the fragment root. A tap counts only when playback is visible and running,
	 * with no buffering indicator or resume overlay. A first tap shows the controls; a tap while
	 * they are fully shown toggles play and pause.
	 */
	final class PlayerViewClickListener
		implements
		View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			logger.debug("playerView.onClick()");
			if (shouldReact()) react();
		}

		private boolean shouldReact()
		{
			logger.debug("mState.stopped: {}", mState.stopped);
			return !bufferingIndicatorVisible() &&
					!resumeViewVisible() &&
					playerVisible() &&
					!mState.stopped;
		}

		private void react()
		{
			if (playerControlsVisible())
			{
				switchPlaybackStatus();
			}
			else
			{
				showPlayerControls(PLayerControlsVisibility.HideAfterInactivity);
			}
		}
	}

	public void switchStreamToHigherQuality()
	{
		// Delegates to the player, which must exist when this is called.
		player.switchStreamToHigherQuality();
	}

	public void switchStreamToLowerQuality()
	{
		player.switchStreamToLowerQuality();
	}

	public void disableAndSwitchStream()
	{
		player.disableAndSwitchStream();
	}

	/**
	 * Starts at -1; only setAgeLock changes it, and the onAgeLockChanged callback does not.
	 */
	private int mAgeLock = -1;

	public int getAgeLock()
	{
		return mAgeLock;
	}

	public void setAgeLock(int ageLock)
	{
		mAgeLock = ageLock;
	}

	/**
	 * One-way pause that needs an existing player. Unlike switchPlaybackStatus, it leaves the
	 * button, controls and screen-on flag unchanged.
	 */
	public void pause()
	{
		if (!paused)
		{
			paused = true;
			player.togglePause();
		}
	}
}
