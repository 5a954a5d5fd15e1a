/*
 * Overlay view of playback controls for a video player. It inflates a layout with play and pause
 * buttons, a busy spinner, a seek bar and time labels, forwards taps and user seeks to a
 * PlayerController, and switches which controls show in response to that controller's callbacks.
 * An OverlayControlFader fades the overlay: a touch toggles it and button presses delay its
 * fade-out. The constructor leaves the controller unset, so init must run before any button or
 * seek reaches playerController. Seek position, seek maximum and the play/pause choice live in
 * InstanceState so they survive saveInstanceState and restoreInstanceState.
 */
package tv.velbedex.player;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.common.InstanceStateHandler;
import tv.velbedex.objects.playerfragment.OverlayControlFader;
import tv.velbedex.objects.playerfragment.PlayerController;
import tv.velbedex.objects.playerfragment.systemuivis.FullscreenController;

public class PlaybackControls extends FrameLayout
        implements PlayerController.PlaybackControlsListener {

    private static final Logger logger = LoggerFactory.getLogger(PlaybackControls.class);

    /**
     * Holds seek progress, seek maximum and whether the play button was last shown.
     * restoreInstanceState replaces the whole object.
     */
    private InstanceState instanceState = new InstanceState();

    private SeekBar seekBar;
    private Button playButton;
    private Button pauseButton;
    private ProgressBar progressBar;
    private TextView positionLabel;
    private TextView durationLabel;

    private ToggleButton fullScreenToggleButton;

    private PlayerController playerController;
    /**
     * Read once from an integer resource. When false, fullscreenController is never created, so
     * every use of it is gated on this flag.
     */
    private boolean showFullscreenButton;
    private FullscreenController fullscreenController;
    private OverlayControlFader controlFader;

    /**
     * Inflates the layout into this view and wires the fader and the fullscreen toggle, but it
     * does not set playerController.
     */
    public PlaybackControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        View rootView = inflate(context, tv.velbedex.velbedex.R.layout.ve_playback_controls, this);
        seekBar = (SeekBar) rootView.findViewById(tv.velbedex.velbedex.R.id.seek_bar);
        playButton = (Button) rootView.findViewById(tv.velbedex.velbedex.R.id.playbutton);
        pauseButton = (Button) rootView.findViewById(tv.velbedex.velbedex.R.id.pausebutton);
        progressBar = (ProgressBar) rootView.findViewById(tv.velbedex.velbedex.R.id.progressBar);
        positionLabel = (TextView) rootView.findViewById(tv.velbedex.velbedex.R.id.time_position_label);
        durationLabel = (TextView) rootView.findViewById(tv.velbedex.velbedex.R.id.time_duration_label);

        controlFader = new OverlayControlFader();
        controlFader.setRoot(rootView.findViewById(tv.velbedex.velbedex.R.id.playback_fading_root));

        fullScreenToggleButton = (ToggleButton) rootView.findViewById(tv.velbedex.velbedex.R.id.toggle_fullscreen);
        // A resource value of 1 shows the toggle. Any other value hides it with GONE, so it takes
        // no layout space.
        showFullscreenButton = getResources().getInteger(tv.velbedex.velbedex.R.integer.ve_show_player_fullscreen_button) == 1;
        fullScreenToggleButton.setVisibility(showFullscreenButton ? View.VISIBLE : View.GONE);

        initViews(rootView);
    }

    private void initViews(View rootView) {
        // Time labels and seek bar start hidden until one of the show…Controls callbacks picks a
        // mode.
        hideControls();
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (controlFader.isVisible()) {
                    controlFader.fadeout();
                } else {
                    controlFader.fadein();
                }

                // Returning false leaves the event unconsumed, so this view's own touch handling
                // still runs.
                return false;
            }
        });

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                controlFader.delayFadeout();
                playerController.play();
            }
        });

        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                controlFader.delayFadeout();
                playerController.pause();
            }
        });

        // Tapping the busy spinner pauses playback, just like the pause button.
        progressBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                controlFader.delayFadeout();
                playerController.pause();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // updatePosition's setProgress also triggers this callback with fromUser false.
                // Skipping that case keeps the player from being told to seek to the position it
                // just reported.
                if (fromUser) {
                    controlFader.delayFadeout();
                    playerController.seek(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Keeps the overlay from fading while the thumb is held. onStopTrackingTouch turns
                // fading back on.
                controlFader.disableFadingLogic();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                controlFader.enableFadingLogic();
            }
        });
    }

    /**
     * Stores the controller, sets up fullscreen handling keyed by objectKey when it is enabled,
     * and then restores saved state.
     */
    public void init(String objectKey, PlayerController playerController, @Nullable Bundle savedInstanceState) {
        this.playerController = playerController;

        if (showFullscreenButton) {
            fullscreenController = new FullscreenController(objectKey);
            fullscreenController.initUi(fullScreenToggleButton);
        }

        restoreInstanceState(savedInstanceState);
    }

    /**
     * Forwards lifecycle events only when the fullscreen controller exists.
     */
    public void onResume() {
        if (showFullscreenButton) {
            fullscreenController.onResume();
        }
    }

    public void onPause() {
        if (showFullscreenButton) {
            fullscreenController.onPause();
        }
    }

    public void fadeIn() {
        controlFader.fadein();
    }

    public void saveInstanceState(Bundle bundle) {
        // Copies live seek-bar values into the state just before writing it. showingPlayButton is
        // already kept current by showPlayButton and showPauseButton.
        instanceState.progress = seekBar.getProgress();
        instanceState.max = seekBar.getMax();
        instanceState.saveInstanceState(bundle);
    }

    public void restoreInstanceState(@Nullable Bundle bundle) {
        if (bundle != null) {
            // The object read back from the bundle replaces the current one, which also brings
            // back showingPlayButton.
            instanceState = (InstanceState) instanceState.restoreInstanceState(bundle);

            seekBar.setProgress(instanceState.progress);
            seekBar.setMax(instanceState.max);
        }
    }

    /**
     * Splits milliseconds into whole hours, minutes and seconds and drops leftover milliseconds.
     * For example, 3,725,000 ms gives 1 h with 125,000 ms left, then 2 min with 5,000 ms left,
     * then 5 s, formatted as 01:02:05. Hours are not capped, so 100 hours prints three digits.
     */
    private static String getFormattedTime(long positionMilliSec) {
        long hours = positionMilliSec / (1000 * 60 * 60);
        final long milliSecsLeftAfterHours = positionMilliSec % (1000 * 60 * 60);
        long minutes = milliSecsLeftAfterHours / (1000 * 60);
        final long milliSecsLeftAfterMinutes = milliSecsLeftAfterHours % (1000 * 60);
        long seconds = milliSecsLeftAfterMinutes / (1000);

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    @Override
    public void showPlayButton() {
        // Remembered so that onBufferingStopped can return to this button.
        instanceState.showingPlayButton = true;

        // While paused, the overlay is faded in and automatic fading is stopped, so it stays
        // visible.
        controlFader.fadein();
        controlFader.disableFadingLogic();

        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showPauseButton() {
        instanceState.showingPlayButton = false;

        // Once playback resumes, the overlay may fade on its own again.
        controlFader.enableFadingLogic();

        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showAdControls() {
        // During ads the bar still shows progress but swallows touches, and the times are hidden.
        durationLabel.setVisibility(INVISIBLE);
        positionLabel.setVisibility(INVISIBLE);
        seekBar.setVisibility(VISIBLE);
        disableSeeking();
    }

    @Override
    public void showLiveControls() {
        // Live content shows neither times nor the bar. The bar's touch handling is left as it
        // was.
        durationLabel.setVisibility(INVISIBLE);
        positionLabel.setVisibility(INVISIBLE);
        seekBar.setVisibility(INVISIBLE);
    }

    @Override
    public void showRecordedControls() {
        durationLabel.setVisibility(VISIBLE);
        positionLabel.setVisibility(VISIBLE);
        seekBar.setVisibility(VISIBLE);
        // Restores normal dragging that an earlier ad may have blocked.
        enableSeeking();
    }

    @Override
    public void showProgressBar() {
        // Keeps the overlay visible like the paused state does. showingPlayButton is left
        // untouched so that the end of buffering can bring back the earlier button.
        controlFader.fadein();
        controlFader.disableFadingLogic();

        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void updatePosition(long positionMs) {
        // SeekBar takes an int, so the position is narrowed to int milliseconds. Values up to
        // Integer.MAX_VALUE, about 24.8 days, fit.
        seekBar.setProgress((int) positionMs);
        positionLabel.setText(getFormattedTime(positionMs));
    }

    @Override
    public void updateDuration(long durationMs) {
        // The maximum is set in milliseconds, so seek-bar progress and the value passed to seek
        // share the player's position units.
        seekBar.setMax((int) durationMs);
        durationLabel.setText(getFormattedTime(durationMs));
    }

    @Override
    public void onBufferingStopped() {
        // Returns to whichever button showed before buffering. When playing, it also hides the
        // overlay at once instead of waiting for the timed fade.
        if (instanceState.showingPlayButton) {
            showPlayButton();
        } else {
            showPauseButton();
            controlFader.fadeout();
        }
    }

    @Override
    public void onPositionUpdated(long positionMs) {
        updatePosition(positionMs);
    }

    @Override
    public void onDurationUpdated(long durationMs) {
        updateDuration(durationMs);
    }

    @Override
    public void onDurationDisabled() {
        positionLabel.setVisibility(INVISIBLE);
        durationLabel.setVisibility(INVISIBLE);
        seekBar.setVisibility(INVISIBLE);
    }

    @Override
    public void onCompleted() {

    }

    private void hideControls() {
        durationLabel.setVisibility(INVISIBLE);
        positionLabel.setVisibility(INVISIBLE);
        seekBar.setVisibility(INVISIBLE);
    }

    private void enableSeeking() {
        // A null listener removes the touch-swallowing one installed by disableSeeking.
        seekBar.setOnTouchListener(null);
    }

    private void disableSeeking() {
        // consume all touches so the user cannot drag the seek bar
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Plain state carrier whose bundle saving and restoring come from InstanceStateHandler. The
     * private constructor limits creation to PlaybackControls.
     */
    static class InstanceState extends InstanceStateHandler {
        public int progress;
        public int max;
        public boolean showingPlayButton;

        private InstanceState() {
        }
    }
}
