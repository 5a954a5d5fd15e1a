/*
 * An Android activity that plays one live or recorded channel through VelbedexPlayer and runs its
 * chat panel, buffering overlay, seek bar, viewer count and dialogs. onCreate finds the channel id
 * and type in intent extras, the saved bundle or the intent's URI, and wires the controls.
 * onResumeAndFocus builds a fresh player and shows either a resume card or ads and then playback;
 * onPauseAndFocus reports watch time and tears the player down. Player and channel callbacks post
 * their view changes through runOnUiThread, and dialogs are requested by id through showDialogUI
 * and built in onCreateDialog. PlayerScreenActivityState holds what outlives recreation: channel,
 * password, zoom, saved progress, error texts and age lock.
 */
package tv.velbedex.velbedex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import android.view.Menu;
import android.view.MenuItem;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.adaptv.AdapTV;
import tv.velbedex.adaptv.AdapTVHelper;
import tv.velbedex.analytics.Analytics;
import tv.velbedex.android.BirthdayPickerDialog;
import tv.velbedex.android.CombinedUMSRejectReason;
import tv.velbedex.android.InstanceState;
import tv.velbedex.android.RealCompoundButton;
import tv.velbedex.android.Utils;
import tv.velbedex.chat.Chat;
import tv.velbedex.chat.ChatWithSender;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.library.player.DecoderStatus;
import tv.velbedex.library.player.IPlayerListener;
import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.data.Channel.ChannelType;
import tv.velbedex.library.player.data.LiveChannel;
import tv.velbedex.library.player.data.PlaybackError;
import tv.velbedex.library.player.data.UMSRejectReason;
import tv.velbedex.library.player.impl.ChannelUtils;
import tv.velbedex.library.player.impl.IChannelListener;
import tv.velbedex.library.player.impl.InvitationType;
import tv.velbedex.library.player.impl.LogoHandlerListener;
import tv.velbedex.library.player.impl.PLListManager;
import tv.velbedex.library.player.impl.UMSModuleInfoListener;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.player.helper.PLRootLayout;
import tv.velbedex.player.helper.VelbedexPlayer;
import tv.velbedex.velbedex.helper.URLMatcher;
import tv.velbedex.utils.Either;
import tv.velbedex.utils.NetworkChecker;
import tv.velbedex.utils.TimeoutHandler;
import tv.velbedex.utils.Util;
import tv.velbedex.utils.analytics.AnalyticsHelper;
import tv.velbedex.utils.cache.PreviewManager;

public class PhonePlayerScreen extends PhoneVelbedexActivity implements Handler.Callback, View.OnClickListener, MenuItem.OnMenuItemClickListener, AdapTVHelper.OnAdapTVHelperListener, IPlayerListener, IChannelListener, UMSModuleInfoListener, PreviewManager.PreviewListener {
    public final static Logger logger = LoggerFactory.getLogger(PhonePlayerScreen.class);

    /**
     * Milliseconds the controls stay visible after the last interaction before PlayerControlsTimer
     * fades them out.
     */
    private static final long PLAYER_CONTROLS_TIMEOUT = 3000;
    /**
     * Dialog ids passed to showDialogUI and onCreateDialog; the two error ids share one builder
     * and differ only in whether closing the dialog ends the activity.
     */
    private static final int DIALOG_ERROR_DIALOG_WITH_FINISH = 0;
    private static final int DIALOG_ERROR_DIALOG_NO_FINISH = 10;
    private static final int DIALOG_END_OF_PLAYBACK = 103;
    private static final int DIALOG_ASK_PASSWORD = 104;
    private static final int DIALOG_RETRY = 105;
    private static final int DIALOG_ASK_BIRTHDATE_FOR_AGELOCK = 106;

    /**
     * Built anew by initPlayer in each onResumeAndFocus and set to null in onPauseAndFocus, so
     * code that uses it assumes the activity sits between those two calls.
     */
    VelbedexPlayer player;
    PlayerControlsTimer playerControlsTimer;
    PlayerScreenActivityState state = new PlayerScreenActivityState();

    @Inject NetworkChecker networkChecker;

    /**
     * Sticky per-track flags: once a decoder reports Error the flag stays set, so onDecoderStatus
     * opens a dialog only on a track's first failure.
     */
    private boolean audioError;
    private boolean videoError;
    private boolean displayedFrameDropMessage;

    SurfaceView playerView;
    private AdapTVHelper adapHelper;

    Chat               chatView;
    RealCompoundButton   chatbutton;
    ChatWithSender     chatWithSender;
    /**
     * Wall-clock millis at which the buffering overlay last became visible; showBuffering
     * subtracts it from the current time to report how long buffering lasted.
     */
    long               bufferingStarted;
    RealCompoundButton   pauseButton;
    SeekBar            seekBar;
    /**
     * True from touch-down on the seek bar until the seek thread finishes, so timeCounterChanged
     * stops overwriting the displayed position meanwhile.
     */
    boolean            seekBarTracking;
    RealCompoundButton   zoomButton;
    RelativeLayout     seekBarContainer;
    AudioManager       am;
    View               bufferHolder;
    TextView           bufferCount;
    TextView           timeDisplayAll;
    TextView           timeDisplayCurrent;
    /**
     * Position and duration in milliseconds as last reported by the player; refreshTimeDisplay
     * divides them by 1000, and the seek bar maps them onto 0..100.
     */
    int                lastCurrentTimestamp;
    int                lastFinalTimestamp;
    /**
     * Stays null when onCreate finds no channel, and onCreate then finishes the activity.
     */
    Long               channelId;
    Channel.ChannelType channelType;
    InvitationType     invitationType;
    /**
     * Set by createPlayerView and cleared by createResumeView; the menu key and the hiding of the
     * surface on pause act only while it is true.
     */
    boolean            playerViewCreated;
    View               logo3dmark;

    protected LinearLayout playerControls;
    protected boolean playerControlsVisible;
    
    View viewerCountHolder;
    TextView viewerCountDisplay;
    /**
     * -1 means no live count has arrived yet; the viewer count holder is shown again only once
     * this is 0 or more.
     */
    int currentViewers = -1;

    private MenuItem toggle3DMenu;
    /**
     * Handed to the player in initPlayer; a logo press asks a yes/no question and opens the URL in
     * a browser only on yes.
     */
    private final LogoHandlerListener logoListener = new LogoHandlerListener() {
        public void logoPressed(final String url) {
            Util.showPopupDialog(getContext(), R.string.logo_keypress_dialog_question, R.string.yes, R.string.no, new Runnable(){
                public void run() {
                    Util.openUrlInBrowser(getApplicationContext(), url);
                }});
        }};

    @Override
    protected boolean isLoginMenuEnabled() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.debug("Creating player");
        // networkChecker is injected before the rest of onCreate runs, so it is set before any
        // player callback can reach onPlaybackError.
        DI.inject(this);
        super.onCreate(savedInstanceState);
        mChatHandler = new ChatHandler();

        // Intent extras win; the saved bundle is the fallback, so a relaunch without extras can
        // still find the "channel" key stored there.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = savedInstanceState;
        }

        setContentView(R.layout.player);

        chatView = (Chat) findViewById(R.id.chat_list);
        chatWithSender = (ChatWithSender) findViewById(R.id.chat_with_sender);
        chatbutton = (RealCompoundButton) findViewById(R.id.chatbutton);
        // Chat starts hidden: the button is unchecked and the static Chat.showChat flag is reset,
        // and onChatToggle flips that flag later.
        chatbutton.setChecked(false);
        chatWithSender.setVisibility(View.GONE);
        Chat.showChat = false;

        chatbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Fires the hide timer at once, so the controls fade out before chat toggles.
                playerControlsTimer.timeoutNow();
                onChatToggle();
            }
        });

        pauseButton = (RealCompoundButton) findViewById(R.id.stop_start_button);
        seekBarContainer = (RelativeLayout) findViewById(R.id.seek_view);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        zoomButton = (RealCompoundButton) findViewById(R.id.zoom_button);
        playerControls = (LinearLayout) findViewById(R.id.play_controls);

        pauseButton.setOnClickListener(this);
        zoomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The zoom choice goes into state, so it survives recreation: onResumeAndFocus
                // sets the checkbox from it and createPlayerView passes it to the player.
                playerControls.setVisibility(View.GONE);
                playerControlsTimer.timeoutNow();
                state.zoomState = zoomButton.isChecked();
                player.setZoomState(state.zoomState);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {
            // Seeking applies only to recorded media; for live channels onCreate disables the bar.
            public void onStopTrackingTouch(SeekBar sBar) {
                if (channelType == ChannelType.RECORDED) {
                    logger.debug("onProgressChanged(progress:{})", seekBar.getProgress());

                    // The seek runs off the UI thread. Progress is a 0..100 percentage, so with a
                    // 600000 ms duration and progress 25 the shown position becomes 150000 ms.
                    // seekBarTracking is cleared only after seekTo returns, so timer updates
                    // cannot pull the bar back while the seek is in flight.
                    new Thread("seek") {
                        @Override
                        public void run() {
                            int prog = seekBar.getProgress();
                            player.seekTo(prog);
                            lastCurrentTimestamp = (int) (lastFinalTimestamp * prog / 100.0f);
                            refreshTimeDisplay();
                            seekBarTracking = false;
                        }
                    }.start();
                }
            }

            // A drag keeps the controls visible and freezes the position updates from
            // timeCounterChanged.
            public void onStartTrackingTouch(SeekBar sBar) {
                playerControlsTimer.restart();
                seekBarTracking = true;
            }

            public void onProgressChanged(SeekBar sBar, int progress, boolean fromUser) {
                // Only user drags move the time label; the setProgress calls made in
                // timeCounterChanged also land here and are skipped.
                if (fromUser) {
                    playerControlsTimer.restart();
                    lastCurrentTimestamp = (int) (lastFinalTimestamp * progress / 100.0f);
                    refreshTimeDisplay();
                }
            }
        });

        channelId = null;
        // Two sources for the channel: a serialized Channel under "channel", or the intent's data
        // URI parsed by URLMatcher, which may also carry a password. Only the first fills
        // state.channel; on the URI path it stays null until onChannelInfo.
        if (extras != null && extras.containsKey("channel")) {
            Channel channel = (Channel) extras.getSerializable("channel");
            state.channel = channel;
            channelType = channel.getType();
            channelId = channel.getId();
        } else {
            URLMatcher urlMatcher = new URLMatcher(getIntent().getData());
            Channel intentMedia = urlMatcher.getMediaChannel();
            if (intentMedia != null) {
                channelId = intentMedia.getId();
                channelType = intentMedia.getType();
                state.channelPassword = urlMatcher.getMediaPassword().orNull();
            }
        }
        invitationType = getInvitationType(extras);
        logger.debug("channel type: {} id: {}", channelType, channelId);

        // Without an id nothing can play, so a toast is shown and the activity finishes; the
        // views, timer and audio manager below are then never set up.
        if (channelId == null) {
            logger.info("Not received any channel info");
            Utils.displayToast(getApplicationContext(), R.string.missing_channeld_data);
            finish();

        } else {
            logger.info("Playing channel id: {}", channelId);
            viewerCountHolder = findViewById(R.id.viewerCountHolder);
            viewerCountDisplay = (TextView) findViewById(R.id.viewerCount);
            bufferHolder = findViewById(R.id.bufferHolder);
            bufferCount = (TextView) findViewById(R.id.bufferCount);
            timeDisplayCurrent = (TextView) findViewById(R.id.time_current);
            timeDisplayAll = (TextView) findViewById(R.id.time_all);

            if (channelType == ChannelType.RECORDED) {
                chatWithSender.setVisibility(View.GONE);
            }

            // A live stream has no seekable length, so the seek row is hidden and the bar is made
            // indeterminate and inert.
            if (channelType == ChannelType.LIVE) {
                seekBarContainer.setVisibility(View.GONE);
                seekBar.setClickable(false);
                seekBar.setEnabled(false);
                seekBar.setIndeterminate(true);
            }
            
            logo3dmark = findViewById(R.id.logo3dmark);

            // Created only when a channel was found; the listeners set up above call it and rely
            // on it existing by the time they fire.
            playerControlsTimer = new PlayerControlsTimer();
            am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            logger.debug("Created player");
        }
    }

    /**
     * Returns the invitation type stored under the URL key, or Unknown when the bundle is null or
     * lacks that key.
     */
    private InvitationType getInvitationType(Bundle bundle) {
        if (bundle != null && bundle.containsKey("ResultIntentInvitationMethodFromUrl")) {
            return (InvitationType) bundle.getSerializable("ResultIntentInvitationMethodFromUrl");
        } else {
            return InvitationType.Unknown;
        }
    }

    /**
     * Builds <external storage>/Android/data/<package>/cache by hand with the platform separator.
     * An existing directory is returned as is. If it is missing and mkdirs fails, the result is
     * null. On first creation it also tries to create a ".nomedia" file in Android/data, and a
     * failure there is only logged.
     */
    public static File getExternalFilesDir(Context context) {
        final Joiner joiner = Joiner.on(File.separatorChar);
        final File androidDir = new File(joiner.join(Environment.getExternalStorageDirectory(), "Android", "data"));
        final File filesDir = new File(androidDir, joiner.join(context.getPackageName(), "cache"));
        if (!filesDir.exists()) {
            if (!filesDir.mkdirs()) {
                PhonePlayerScreen.logger.warn("Unable to create external files directory");
                return null;
            } else {
                try {
                    new File(androidDir, ".nomedia").createNewFile();
                } catch (IOException e) {
                    PhonePlayerScreen.logger.debug("It's not an issue", e);
                }
            }
        }

        return filesDir;
    }

    public static Intent createIntent(Context context, final Channel channel) {
        return PlayerDispatch.createIntent(context, channel);
    }

    /**
     * Needs a player from initPlayer. It attaches the player to the root layout with this activity
     * as its listener, shows the buffering overlay until onResumePlayback hides it, and marks
     * playback as running and unpaused.
     */
    void createPlayerView() {
        logger.debug("createPlayerView");

        player.createView((PLRootLayout) findViewById(R.id.pl_root), this, chatView, PhonePlayerScreen.this, PhonePlayerScreen.this, true, true, state.zoomState, invitationType);
        showBuffering(true);
        pauseButton.setChecked(true);
        paused = false;
        playerViewCreated = true;
    }

    /**
     * Used instead of playback when state was restored. It hides the overlays and chat, shows a
     * card with the channel's titles and starts loading its thumbnail. A tap on the card starts
     * playback through showAdViewOrPlayerView. It needs state.channel to be non-null, which
     * onResumeAndFocus checks.
     */
    private void createResumeView() {
            viewerCountHolder.setVisibility(View.GONE);
            showBuffering(false);
            logo3dmark.setVisibility(View.GONE);
            Chat.showChat = false;
            chatWithSender.setVisibility(View.GONE);
            chatbutton.setChecked(false);

            final View view = findViewById(R.id.resume_view);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.setVisibility(View.GONE);
                    showAdViewOrPlayerView();
                }
            });

            final Channel channel = state.channel;
            final TextView resumeTagline = (TextView)findViewById(R.id.resume_tagline);
            resumeTagline.setText(channel.getTitle());
            final TextView resumeShowname = (TextView)findViewById(R.id.resume_showname);
            resumeShowname.setText(channel.getChannelTitle());
            playerViewCreated = false;

            // The bitmap arrives later through onPreviewChanged.
            PreviewManager.loadPreviewFromSDCache(channel.getThumbnailUrl(), PhonePlayerScreen.this);
    }

    /**
     * Starts a viewing session: it keeps the screen on, stamps the start time for the later
     * stopped event and takes audio focus. Then either ads run first, and OnAdapTVEnded creates
     * the player view afterwards, or the view is created at once. Ads are skipped for ad-free
     * premium members or when the helper says not to show them.
     */
    private void showAdViewOrPlayerView() {
        Utils.keepScreenOn(getWindow());
        playbackStarted = System.currentTimeMillis();
        Analytics.playbackStarted(channelId, channelType.name());
        AudioFocusHandler.requestAudioFocus(am);

        boolean adfreeuser = getSession().getPremiumMembershipStatus().isAdFreeView();
        View adRoot = findViewById(R.id.AdapTvRoot);
        adapHelper = new AdapTVHelper(adRoot, getApplicationContext(), PhonePlayerScreen.this);
        if ( adapHelper.shouldShowAds() && !adfreeuser ) {
            logger.debug("ad start with channel: {}", state.channel);
            adapHelper.setAdVisibility(true);
            adapHelper.initializeAds(state.channel);
        } else {
            adapHelper.setAdVisibility(false);
            createPlayerView();
        }
    }

    /**
     * Applied only while the resume card is in use; the image is set on the UI thread because the
     * callback may come from another thread.
     */
    @Override
    public void onPreviewChanged(final String url, final Bitmap bitmap) {
        if (state.resumed) {
            runOnUiThread(new Runnable(){ public void run() {
                final ImageView image = (ImageView) findViewById(R.id.resume_thumbnail);
                image.setImageBitmap(bitmap);
            } });
        }
    }

    /**
     * Teardown order: report watch time if a session is running, release the screen lock and audio
     * focus, pause, stop chat, hide the surface, pause ads, then destroy and release the player
     * and drop both references. The next onResumeAndFocus builds a new player.
     */
    @Override
    public void onPauseAndFocus() {
        logger.debug("onPauseAndFocus");
        super.onPauseAndFocus();

        // playbackStarted is 0 when no session is running, either never started or already
        // reported by onVideoEnded, so the stop is not counted twice. A start stamp of 1000 and a
        // pause at 61000 report 60000 ms.
        if (playbackStarted != 0) {
            Analytics.playbackStopped(channelId, channelType.name(), System.currentTimeMillis()-playbackStarted);
        }
        playbackStarted = 0;

        Utils.releaseScreenOn(getWindow());
        AudioFocusHandler.releaseAudioFocus(am);

        player.togglePause();
        stopChat();
        if (playerViewCreated && playerView != null) {
            playerView.setVisibility(View.GONE);
        }
        if (adapHelper != null) {
            adapHelper.pause();
        }
        player.destroyView();
        player.release();
        player = null;
        playerView = null;
    }

    /**
     * Any message given to this callback finishes the activity; the message itself is not read.
     */
    public boolean handleMessage(Message msg) {
        synchronized (this) {
            finish();
            return false;
        }
    }

    /**
     * Passes chat start and stop requests from player callback threads to the thread this handler
     * was created on in onCreate.
     */
    final class ChatHandler extends Handler{
        public ChatHandler() {
        }
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
            case STARTCHAT:
                startChat();
                break;

            case STOPCHAT:
                stopChat();
                break;
            }
        }
    }

    /**
     * A saved progress from getActivityState is applied on the first positive buffering report and
     * then cleared, so the restored position is sought only once; it is a 0..100 percentage like
     * the seek bar's.
     */
    public void bufferingProgress(final int percent) {
        logger.info("setBufferingProgress: {}", percent);
        runOnUiThread(new Runnable() {
            public void run() {
                updateBufferingPercent(percent);
                if (percent>0 && state.progress>0) {
                    player.seekTo(state.progress);
                    state.progress = 0;
                }
            }
        });
    }

    void updateBufferingPercent(int percent) {
        bufferCount.setText(String.format("%d%%", percent));
    }

    /**
     * Once an error is shown the overlay stays hidden so it does not cover the error; the
     * analytics event is sent either way.
     */
    public void onBufferUnderrun() {
        logger.info("onBufferUnderrun");
        if (!state.inErrorState) {
            runOnUiThread(new Runnable() {
                public void run() {
                    viewerCountHolder.setVisibility(View.GONE);
                    showBuffering(true);
                    updateBufferingPercent(0);
                }
            });
        }
        Analytics.event(Analytics.Event.PlayerBufferingStarted);
    }

    /**
     * Hides the overlay and resets its percent, shows the viewer count only if one has arrived,
     * and asks for chat to start; startChat does nothing if chat is already running.
     */
    public void onResumePlayback() {
        logger.info("onResumePlayback");
        runOnUiThread(new Runnable() {
            public void run() {
                showBuffering(false);
                bufferCount.setText(String.format("%d%%", 0));
                if (currentViewers >= 0) {
                    viewerCountHolder.setVisibility(View.VISIBLE);
                }
            }
        });
        mChatHandler.sendEmptyMessage(STARTCHAT);
    }

    /**
     * Only transitions are timed: becoming visible stamps bufferingStarted and becoming hidden
     * reports the elapsed time, so repeated calls with the same value report nothing.
     */
    private void showBuffering(boolean show) {
        if (show == false && isBufferingShown()) {
            Analytics.playerBufferingStopped(System.currentTimeMillis() - bufferingStarted);
        } else if (show && !isBufferingShown()) {
            bufferingStarted = System.currentTimeMillis();
        }

        bufferHolder.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private boolean isBufferingShown() {
        return bufferHolder.getVisibility() == View.VISIBLE;
    }

    public static final int STARTCHAT = 1;
    public static final int STOPCHAT = 2;
    private Handler mChatHandler = null;

    long playbackStarted = 0;

    /**
     * Chat.chatStarted is a static check, so repeated start requests initialise chat only once,
     * and stopChat stops it only when it is running.
     */
    void startChat() {
        if (!Chat.chatStarted()) {
            chatView.initChat(channelId);
            chatView.startChat();
        }
    }

    void stopChat() {
        if (Chat.chatStarted()) {
            chatView.stopChat();
        }
    }

    /**
     * Reports watch time and zeroes the stamp so onPauseAndFocus does not report it again. The end
     * dialog finishes the activity when closed, and chat is stopped through the handler.
     */
    public void onVideoEnded() {
        logger.info("onVideoEnded");
        Analytics.playbackStopped(channelId, channelType.name(), System.currentTimeMillis()-playbackStarted);
        playbackStarted = 0;
        runOnUiThread(new Runnable() {
            public void run() {
                showBuffering(false);
                if (currentViewers >= 0) {
                    viewerCountHolder.setVisibility(View.VISIBLE);
                }
                Utils.releaseScreenOn(getWindow());
            }
        });
        showDialogUI(DIALOG_END_OF_PLAYBACK);
        mChatHandler.sendEmptyMessage(STOPCHAT);
    }

    /**
     * Works out whether each track newly failed before updating the sticky flags. Audio failing
     * first gives the audio message in a dialog that leaves playback running. A later video
     * failure has both flags set and gives the unsupported-format message in the dialog that
     * finishes. A repeated audio error with no new video error shows nothing.
     */
    @Override
    public void onDecoderStatus(boolean mediaTypeChanged, DecoderStatus audioStatus, DecoderStatus videoStatus) {
        logger.warn("Decoder status: audio: {} video: {}", audioStatus, videoStatus);
        boolean newAudioError = !audioError && audioStatus == DecoderStatus.Error;
        boolean newVideoError = !this.videoError && videoStatus == DecoderStatus.Error;
        audioError |= (audioStatus == DecoderStatus.Error);
        this.videoError |= (videoStatus == DecoderStatus.Error);
       
        if (newAudioError || newVideoError) {
            int title = R.string.playback_AV_error_title;
            int message;
            int dialog = DIALOG_ERROR_DIALOG_NO_FINISH;
            if (audioError && videoError) {
                message = R.string.show_format_not_yet_supported;
                dialog = DIALOG_ERROR_DIALOG_WITH_FINISH;
            } else if (audioError) {
                message = R.string.audio_format_not_yet_supported;
            } else {
                message = R.string.video_format_not_yet_supported;
            }
            state.mErrorMsgTitle = getString(title);
            state.mErrorMsgDescription = getString(message);
            showDialogUI(dialog);
        }
    }

    /**
     * Non-live updates and negative counts are ignored. The holder is revealed only while
     * buffering is hidden, and the count is grouped by thousands in the default locale, so 1234567
     * becomes "1,234,567" with a comma separator.
     */
    @Override
    public void onViewerCountChanged(boolean isLive, int newViewerCount) {
        logger.debug("viewerCountChanged: {}, {}", isLive, newViewerCount);
        if (isLive && newViewerCount >= 0) {
            currentViewers = newViewerCount;
            runOnUiThread(new Runnable() {
                public void run() {
                    if (viewerCountHolder.getVisibility() == View.GONE && !isBufferingShown()) {
                        viewerCountHolder.setVisibility(View.VISIBLE);
                    }
                    DecimalFormat df = new DecimalFormat("#,###,###,###");
                    viewerCountDisplay.setText(String.format(getString(R.string.viewers_count_format), df.format(currentViewers)));
                }
            });
        }
    }

    /**
     * Only the first positive age lock triggers the check, since mAgeLock starts at -1. The player
     * is paused on a background thread, the surface is hidden and the birthdate dialog is opened.
     * A passed check sets mAgeLock to 0, so later calls never ask again.
     */
    @Override
    public void onAgeLockChanged(final int ageLock) {
        logger.debug("onAgeLockChanged: {}", ageLock);

        if (state.mAgeLock == -1 && ageLock > 0) {
            logger.debug("onAgeLockChanged: we haven't asked for age yet");
            state.mAgeLock = ageLock;

            new Thread(){ public void run() { pausePlayer(); }}.start();

            runOnUiThread(new Runnable() {
                public void run() {
                    if (playerView != null) {
                        playerView.setVisibility(View.INVISIBLE);
                    }
                }
            });

            showDialogUI(DIALOG_ASK_BIRTHDATE_FOR_AGELOCK);
        }
    }

    boolean paused = false;
    boolean stereoDisplay = false;

    /**
     * Guarded by paused so this call can only pause, never resume, since togglePause flips the
     * state.
     */
    private void pausePlayer() {
        if (!paused) {
            paused = true;
            player.togglePause();
        }
    }

    /**
     * The duration is always stored, while the position is taken only when the user is not
     * dragging and it is not past the end. 30000 of 120000 ms gives 30000 / 1200.0 = 25 for the
     * bar.
     */
    @Override
    public void timeCounterChanged(int currentTimestamp, int finalTimestamp) {
        logger.debug("onTimeCounterChanged: {}", currentTimestamp);
        lastFinalTimestamp = finalTimestamp;

        if (seekBarTracking != true && currentTimestamp <= finalTimestamp) {
            lastCurrentTimestamp = currentTimestamp;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                seekBar.setProgress((int) (lastCurrentTimestamp / (lastFinalTimestamp / 100.0f)));
                refreshTimeDisplay();
            }
        });
    }

    /**
     * Formats whole seconds as elapsed time, so 125000 ms becomes 125 s and "2:05". The texts are
     * set on the UI thread, so any thread may call this.
     */
    void refreshTimeDisplay() {
        final String curr = DateUtils.formatElapsedTime(lastCurrentTimestamp / 1000);
        final String all = DateUtils.formatElapsedTime(lastFinalTimestamp / 1000);

        runOnUiThread(new Runnable() {
            public void run() {
                timeDisplayCurrent.setText(curr);
                timeDisplayAll.setText(all);
            }
        });
    }

    class PlayerViewClickListener implements View.OnClickListener {
        public void onClick(View v) {
            logger.debug("playerView.onClick()");
            togglePlayerContorols();
        }
    }

    /**
     * Called with the player's surface, which is kept and made tappable so taps toggle the
     * controls.
     */
    @Override
    public void setMovieGeometry(int videoWidth, int videoHeight, SurfaceView _playerView) {
        logger.debug("setMovieGeometry");
        this.playerView = _playerView;
        playerView.setOnClickListener(new PlayerViewClickListener());

        playerView.setFocusable(true);
        playerView.setClickable(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The item is added with no title; onPrepareOptionsMenu sets its visibility, icon and
        // title each time the menu opens.
        toggle3DMenu = menu.add(null).setOnMenuItemClickListener(this);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hidden when the device lacks 3D support, the channel is not yet known, or the channel is
        // already 3D; otherwise it offers the mode not in use.
        if (!VelbedexPlayer.is3DSupported() || state.channel == null || state.channel.is3D()) {
            toggle3DMenu.setVisible(false);
        } else {
            toggle3DMenu.setVisible(true);
            if (stereoDisplay) {
                toggle3DMenu.setIcon(R.drawable.ic_menu_2d).setTitle(R.string.menu_2d_mode);
            } else {
                toggle3DMenu.setIcon(R.drawable.ic_menu_3d).setTitle(R.string.menu_3d_mode);
            }
        }
        return true;
    }

    /**
     * Ads are closed first; then back closes an open chat input and unchecks the button, and
     * finishes the activity only when no input is open.
     */
    @Override
    public void onBackPressed() {
        AdapTV.closeAdapTv();
        if (chatWithSender.isEditVisible() == true) {
            onChatToggle();
            chatbutton.setChecked(false);
        } else {
            finish();
        }
    }

    public boolean onMenuItemClick(MenuItem item) {
        boolean ret = true;

        if (item.equals(toggle3DMenu)) {
            // Keeps the mode the player reports as applied, not the one requested, so the menu
            // label follows the player.
            stereoDisplay = player.force3DView(!stereoDisplay);
        } else {
            ret = false;
        }

        return ret;
    }

    void onChatToggle() {
        // The static flag always flips, but the panel changes only when Chat.hasText is set;
        // otherwise the flag just waits for a later toggle.
        Chat.showChat = !Chat.showChat;
        if (Chat.hasText) {
            runOnUiThread(new Runnable() {
                public void run() {
                    chatWithSender.setVisibility(Chat.showChat ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * Dialog requests come from player threads, so showDialog is posted to the UI thread; the
     * platform builds a dialog through onCreateDialog the first time each id is shown.
     */
    protected void showDialogUI(final int id) {
        Runnable dialogRunnable = new Runnable() {
            public void run() {
                showDialog(id);
            }
        };
        runOnUiThread(dialogRunnable);
    }

    /**
     * Any other type falls back to the generic end-of-playback text.
     */
    private int getOfflineErrorMsg(ChannelType type) {
        switch (type) {
        case LIVE:
            return R.string.end_of_live_stream;
        case RECORDED:
            return R.string.end_of_recorded_video;
        default:
            return R.string.end_of_playback;
        }
    }

    /**
     * Builds the dialog for each id with the texts state holds at that moment. Unknown ids go to
     * the superclass.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == DIALOG_END_OF_PLAYBACK){
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.end_of_playback_title)
                    .setPositiveButton(getString(android.R.string.ok), null)
                    .setCancelable(false);
            dialogBuilder.setMessage(getOfflineErrorMsg(channelType));
            dialog = dialogBuilder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }});
        } else if (id == DIALOG_ERROR_DIALOG_WITH_FINISH || id == DIALOG_ERROR_DIALOG_NO_FINISH) {
            // Only the finishing variant ends the activity, both from OK and on any dismissal; the
            // other variant just closes.
            DialogInterface.OnClickListener okListener = null;
            if (id == DIALOG_ERROR_DIALOG_WITH_FINISH) {
                showBuffering(false);
                if (currentViewers >= 0) {
                    viewerCountHolder.setVisibility(View.VISIBLE);
                }
                okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                };
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(state.mErrorMsgTitle)
                    .setMessage(state.mErrorMsgDescription)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, okListener);
            dialog = dialogBuilder.create();
            if (id == DIALOG_ERROR_DIALOG_WITH_FINISH) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            }
        } else if (id == DIALOG_ASK_PASSWORD) {
                LayoutInflater factory = getLayoutInflater();
                View passwordAskView = factory.inflate(R.layout.ums_reject_dialog_ask_password, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setView(passwordAskView)
                        .setCancelable(false)
                        .setTitle(R.string.ums_reject_reason_title_password_lock)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                // Stores the typed password in state and rebuilds the player,
                                // which picks it up through initPlayer.
                                EditText passwordEditText = (EditText) ((AlertDialog) dialog).getWindow().findViewById(R.id.edtPassword);
                                state.channelPassword = passwordEditText.getText().toString();
                                restartPlayer();
                            }
                        }
                        ).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                dialog = dialogBuilder.create();
        } else if (id == DIALOG_RETRY) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.ums_reject_reason_title_gw_timeout)
                    .setMessage(R.string.ums_reject_reason_description_gw_timeout)
                    .setPositiveButton(R.string.ums_reject_dialog_retry_button, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            restartPlayer();
                        }
                    })
                    .setCancelable(false);
            dialog = dialogBuilder.create();
        } else if (id == DIALOG_ASK_BIRTHDATE_FOR_AGELOCK) {
            BirthdayPickerDialog birthdayDialog = BirthdayPickerDialog.create(PhonePlayerScreen.this, R.string.ums_reject_reason_description_age_lock, new BirthdayPickerDialog.OnBirthdayPickerDialogResult() {
                @Override
                public void onOkClick(int year, int month, int day) {
                    logger.debug("onClick, ageLock: {}", year);
                    // Only the birth year is compared: the user is too young when that year plus
                    // the age lock is after the current year. With lock 18, a current year Y and a
                    // birth year of Y-10, the sum Y+8 is greater than Y, so a toast is shown and
                    // the activity finishes.
                    if (state.mAgeLock+year > DateTime.now().getYear()) {
                        Toast.makeText(PhonePlayerScreen.this, R.string.ums_reject_age_lock_too_young, Toast.LENGTH_LONG).show();
                        PhonePlayerScreen.this.finish();
                    } else {
                        state.mAgeLock = 0;
                        if (playerView != null) {
                            playerView.setVisibility(View.VISIBLE);
                            restartPlayer();
                        }
                    }
                    // Dropping the managed dialog means a later request for this id builds a fresh
                    // one.
                    removeDialog(DIALOG_ASK_BIRTHDATE_FOR_AGELOCK);
                }

                @Override
                public void onCancelClick() {
                    PhonePlayerScreen.this.finish();
                    removeDialog(DIALOG_ASK_BIRTHDATE_FOR_AGELOCK);
                }
            });
            dialog = birthdayDialog;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Reads the user id and session id from the session and the password from state; it must run
     * before createPlayerView, which uses the new player.
     */
    private void initPlayer() {
        BroadcasterSession session = getSession();
        player = new VelbedexPlayer(getApplicationContext(), session.getUserId(), session.getSessionIdNonBlocking(), channelType, channelId, state.channelPassword, logoListener);
    }

    /**
     * Builds a new player from scratch after a password entry, a retry or a passed age check;
     * paused is reset to match the fresh playback.
     */
    private void restartPlayer() {
        logger.debug("restartPlayer");

        paused = false;
        player.destroyView();
        player.release();
        player = null;
        initPlayer();
        createPlayerView();
    }

    /**
     * The button is disabled and its listener removed while togglePause runs, so a second tap
     * cannot start another toggle. The paused flag, the checkbox and the seek bar change together,
     * and the screen may turn off only while paused.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.stop_start_button) {
            paused = !paused;

            v.setOnClickListener(null);
            v.setEnabled(false);

            if (paused) {
                pauseButton.setChecked(false);
                seekBar.setEnabled(false);
            } else {
                pauseButton.setChecked(true);
                seekBar.setEnabled(true);
            }

            playerControlsTimer.restart();
            player.togglePause();

            v.setEnabled(true);
            v.setOnClickListener(this);

            if (paused) {
                Utils.releaseScreenOn(getWindow());
            } else {
                Utils.keepScreenOn(getWindow());
            }
        } else {
            logger.error("default onclick");
        }
    }

    void updatePlayerControls() {
        chatbutton.setEnabled( chatView.canReceive() );
    }        

    /**
     * The visibility flag flips as soon as the runnable runs, while the view itself changes at the
     * start or end of an animation. A finished fade-in restarts the hide timer; a fade-out fires
     * the timer at once instead.
     */
    public void togglePlayerContorols() {
        runOnUiThread(new Runnable(){ public void run() {
            if (playerControlsVisible) {
                Animation fadeOut = AnimationUtils.loadAnimation(PhonePlayerScreen.this, android.R.anim.fade_out);
                logger.debug("endAnimation");
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) { }
                    public void onAnimationRepeat(Animation animation) { }
                    public void onAnimationEnd(Animation animation) {
                        playerControls.setVisibility(View.GONE);
                    }
                });
                playerControls.startAnimation(fadeOut);
                playerControlsTimer.timeoutNow();
            } else {
                updatePlayerControls();
                Animation fadeIn = AnimationUtils.loadAnimation(PhonePlayerScreen.this, android.R.anim.fade_in);
                logger.debug("startAnimation");
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) { playerControls.setVisibility(View.VISIBLE);}
                    public void onAnimationRepeat(Animation animation) { }
                    public void onAnimationEnd(Animation animation) {
                        logger.debug("Start timer");
                        playerControlsTimer.restart();
                    }
                });
                playerControls.setVisibility(View.VISIBLE);
                playerControls.startAnimation(fadeIn);
            }

            // Being inside the runnable keeps reads and writes of the flag on the UI thread.
            playerControlsVisible = !playerControlsVisible;
        }});
    }

    final class PlayerControlsTimer extends TimeoutHandler {
        PlayerControlsTimer() {
            super(PLAYER_CONTROLS_TIMEOUT, TimeUnit.MILLISECONDS);
        }

        /**
         * Fades the controls out only when they are visible, but clears the flag either way so the
         * next toggle fades them in.
         */
        @Override
        protected void action() {
            Animation fadeOut = AnimationUtils.loadAnimation(PhonePlayerScreen.this, android.R.anim.fade_out);
            playerControlsVisible = false;
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) { }
                public void onAnimationRepeat(Animation animation) { }
                public void onAnimationEnd(Animation animation) {
                    playerControls.setVisibility(View.GONE);
                }
            });
            if (playerControls.getVisibility() == View.VISIBLE) {
                playerControls.startAnimation(fadeOut);
            }
        }

        /**
         * Restarts the timer with a zero delay, so action runs at the next opportunity.
         */
        void timeoutNow() {
            restart(0);
        }
    }


    /**
     * Always builds a new player, since onPauseAndFocus released the previous one; restored state
     * shows the resume card first, otherwise playback starts.
     */
    @Override
    public void onResumeAndFocus() {
        logger.debug("onResumeAndFocus");
        super.onResumeAndFocus();

        initPlayer();

        zoomButton.setChecked(state.zoomState);

        if (state.resumed && state.channel != null) {
            createResumeView();
        } else {
            showAdViewOrPlayerView();
        }
    }

    /**
     * Sets the error state so later underruns do not show buffering over the dialog. Every error
     * ends in the dialog that finishes the activity.
     */
    @Override
    public void onPlaybackError(PlaybackError err) {
        logger.info("onPlaybackError: {}", err);
        state.inErrorState = true;
        // Without a network any error is reported and explained as a connection error.
        if (!networkChecker.hasNetwork()) {
            logger.info("no network, falling back to ConnectionError");
            err = PlaybackError.ConnectionError;
        }
        AnalyticsHelper.playbackError(channelId, channelType.name(), err);

        final PlaybackErrorResource errorRes = PlaybackErrorResource.get(err);

        // An offline channel gets the end-of-playback texts for its type instead of an error
        // message.
        if (err == PlaybackError.ChannelOffline) {
            state.mErrorMsgTitle = getString(R.string.end_of_playback_title);
            state.mErrorMsgDescription = getString(getOfflineErrorMsg(channelType));
        } else {
            state.mErrorMsgTitle = errorRes.getTitleString(this); 
            state.mErrorMsgDescription = errorRes.getDescriptionString(this);
        }
        showDialogUI(DIALOG_ERROR_DIALOG_WITH_FINISH);
        runOnUiThread(new Runnable() { public void run() {
            Utils.releaseScreenOn(getWindow());
        }});
    }

    /**
     * The combined reason's reaction picks the dialog: one that finishes the activity, a password
     * prompt, or a retry that rebuilds the player. Its texts are stored before the dialog is
     * requested.
     */
    @Override
    public void onUMSReject(UMSRejectReason umsRejectReason) {
        logger.info("onUMSReject: {}", umsRejectReason);
        AnalyticsHelper.UMSReject(channelId, channelType.name(), umsRejectReason);
        CombinedUMSRejectReason rejectReason = CombinedUMSRejectReason.valueOf(umsRejectReason);
        state.mErrorMsgTitle = rejectReason.getTitleString(this);
        state.mErrorMsgDescription = rejectReason.getDescriptionString(this);

        switch (rejectReason.getReaction()) {
            case Dialog:
                showDialogUI(DIALOG_ERROR_DIALOG_WITH_FINISH);
                break;
            case AskForPassword:
                // The player is released on a background thread while the password is asked for;
                // restartPlayer then makes a new one.
                new Thread(new Runnable(){
                    public void run() {
                        player.release();
                    }
                }, "PausePlayerThreadAskPassword").start();
                showDialogUI(DIALOG_ASK_PASSWORD);
                break;
            case Retry:
                showDialogUI(DIALOG_RETRY);
                break;
        }
    }

    /**
     * Handed out by getActivityState and given back through setActivityState, so it replaces the
     * activity's state object as a whole after recreation.
     */
    public static class PlayerScreenActivityState extends InstanceState {
        Channel channel;
        boolean zoomState = false;
        boolean inErrorState = false;
        boolean resumed = false;
        String channelPassword;
        /**
         * Saved position as a 0..100 percentage to seek to after a restore; 0 means none.
         */
        int progress = 0;

        boolean adEnded = false;

        // for dialogs
        String mErrorMsgTitle;
        String mErrorMsgDescription;
        /**
         * -1 means not yet asked, a positive value is the required age awaiting the birthdate
         * check, and 0 means the check passed.
         */
        private int mAgeLock = -1;
    }

    /**
     * Marks the state as resumed so the next onResumeAndFocus shows the resume card. For recorded
     * media it saves the position once as a percentage, so 45000 of 180000 ms gives 25.
     */
    @Override
    public InstanceState getActivityState() {
        state.resumed = true;

        if (state.progress <= 0 && channelType==ChannelType.RECORDED) {
            state.progress = (int) (lastCurrentTimestamp * 100 / (float) lastFinalTimestamp);
        }

        return state;
    }

    @Override
    public void setActivityState(InstanceState state) {
        this.state = (PlayerScreenActivityState) state;
    }

    /**
     * Keeps the first channel known and ignores later ones.
     */
    public void onChannelInfo(Channel channel) {
        if (state.channel == null) {
            state.channel = channel;
        }

        final Channel finalChannel = state.channel;

        // When the kept channel lacks a title, username or thumbnail and is live, the show profile
        // is fetched on a background thread and merged into state. The UI runnable below reads
        // state.channel without waiting for that merge.
        if (finalChannel == null
                || Strings.isNullOrEmpty(finalChannel.getChannelTitle())
                || Strings.isNullOrEmpty(finalChannel.getUsername())
                || Strings.isNullOrEmpty(finalChannel.getThumbnailUrl())) {
            if (channelType == ChannelType.LIVE) {
                new Thread("get-show-profile") {
                    public void run() {
                        Either<GatewayException, LiveChannel> gwresult = PLListManager.getShowProfile(channelId, null, null);
                        state.channel = ChannelUtils.merge((LiveChannel)state.channel, gwresult.isSuccess() ? gwresult.getSuccess() : null);
                    }
                }.start();
            }
        }

        // Warns when a 3D channel plays on a device without 3D support, allows chat only for
        // non-recorded channels with chat enabled, and shows the 3D mark for 3D channels.
        runOnUiThread(new Runnable() { public void run() {
            final Channel channel = state.channel;
            if (channel.is3D() && !VelbedexPlayer.is3DSupported()) {
                Utils.displayToast(PhonePlayerScreen.this, R.string.softbank_3d_not_supported_device, Toast.LENGTH_LONG);
            }

            chatbutton.setEnabled(
                    channelType != ChannelType.RECORDED &&
                    channel.statusOfChat());

            logo3dmark.setVisibility(channel.is3D() ? View.VISIBLE : View.GONE);
        }});
    }

    @Override
    public void onUMSModuleInfo(AmfObject amf) {
        AnalyticsHelper.onUMSMetaInfo(amf);
    }

    /**
     * The menu key is always consumed here, and it toggles the controls only once a player view
     * exists.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (playerViewCreated) {
                togglePlayerContorols();
            }
            ret = true;
        } else {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    /**
     * When the ads finish, playback starts: the ad view is hidden and the player view created on
     * the UI thread.
     */
    @Override
    public void OnAdapTVEnded() {
        logger.info("OnAdapTVEnded");
        state.adEnded = true;

        runOnUiThread(new Runnable() { public void run() {
            adapHelper.setAdVisibility(false);
            createPlayerView();
        }});
    }
}
