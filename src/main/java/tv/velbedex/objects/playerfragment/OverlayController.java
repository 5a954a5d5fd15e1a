/*
 * Switches a player screen between overlays: player, offline, birthday input and error. Views are
 * registered per Overlay through the setup methods, which hide them. switchTo then shows the
 * chosen one and hides the rest, while toggling the playback controls against the error container.
 * The current overlay, error message and error kind are kept in an InstanceState so they can be
 * saved to and restored from a Bundle. User actions go out through OverlayControllerListener, and
 * an optional FullscreenController follows the pause and resume calls.
 */
package tv.velbedex.objects.playerfragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Preconditions;

import tv.velbedex.common.InstanceStateHandler;
import tv.velbedex.objects.playerfragment.systemuivis.FullscreenController;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

public class OverlayController {

	private View playbackControls;
	private final ViewGroup errorOverlay;
	private View retryButton;

	private static final Logger logger = LoggerFactory.getLogger(OverlayController.class);

	public enum Overlay {
		Player,
		Offline,
		Birthday,
		Error,
		None
	}

    private final OverlayControllerListener overlayControllerListener;

	/**
	 * Only overlays registered through a setup method appear here. None is never registered, and
	 * get returns null for a missing entry.
	 */
	private final HashMap<Overlay, View> overlays = new HashMap<Overlay, View>();

	/**
	 * Holds what restoreInstanceState needs to redraw: the last overlay, the last non-zero error
	 * message resource, and the error kind, which defaults to ekNormal.
	 */
	static class InstanceState extends InstanceStateHandler {
		private Overlay currentOverlay;
		public int errorMessage;
		public ErrorKind errorKind = ErrorKind.ekNormal;

		private InstanceState() {}
	}

	enum ErrorKind {
		ekNormal,
		ekRetry
	}

	private InstanceState instanceState = new InstanceState();

    @Nullable private final FullscreenController fullscreenController;

	public OverlayController(String streamId, OverlayControllerListener overlayControllerListener, ViewGroup errorOverlay) {
		this.overlayControllerListener = Preconditions.checkNotNull(overlayControllerListener);
		this.errorOverlay = Preconditions.checkNotNull(errorOverlay);
        // The fullscreen toggle exists only when the integer resource equals 1. Otherwise the
        // field is null, and onResume and onPause skip it.
        if (errorOverlay.getContext().getResources().getInteger(R.integer.ve_show_player_fullscreen_button) == 1) {
            this.fullscreenController = new FullscreenController(streamId);
            fullscreenController.initUi((CompoundButton) errorOverlay.findViewById(R.id.overlay_toggle_fullscreen));
        } else {
            this.fullscreenController = null;
        }
	}

	public void setupPlayer(View view) {
		add(Overlay.Player, Preconditions.checkNotNull(view));
	}

	public void setupOffline(View view) {
		add(Overlay.Offline, Preconditions.checkNotNull(view));
	}

	public void setupBirthday(TextView view) {
		add(Overlay.Birthday, Preconditions.checkNotNull(view));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				overlayControllerListener.showBirthdayDialog();
			}
		});
	}

	/**
	 * A click on the retry button first reports the error to analytics and then asks the listener
	 * to retry.
	 */
	public void setupError(TextView view, View button) {
		this.retryButton = Preconditions.checkNotNull(button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DI.getComponent().veAnalytics().trackError();
				overlayControllerListener.sendRetry();
			}
		});
		add(Overlay.Error, Preconditions.checkNotNull(view));
	}

	private void add(Overlay overlay, View view) {
		Preconditions.checkNotNull(view);
		this.overlays.put(overlay, view);
		// Registered overlays start hidden until switchTo selects one.
		view.setVisibility(View.GONE);
	}

	public void saveInstanceState(Bundle outState) {
		instanceState.saveInstanceState(outState);
	}

	/**
	 * A null bundle means there is nothing to restore. The message is reapplied before switchTo so
	 * the error view shows the saved text; the restored errorKind decides whether the retry layout
	 * returns.
	 */
	public void restoreInstanceState(@Nullable Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			instanceState = (InstanceState) instanceState.restoreInstanceState(savedInstanceState);
			setErrorMessage(instanceState.errorMessage);
			if (instanceState.currentOverlay != null) {
				switchTo(instanceState.currentOverlay);
			}
		}
	}

    public void onResume() {
        if (fullscreenController != null) {
            fullscreenController.onResume();
        }
    }

    public void onPause() {
        if (fullscreenController != null) {
            fullscreenController.onPause();
        }
    }

	/**
	 * Requires setPlaybackSubView and setupError to have run, since it dereferences
	 * playbackControls and retryButton. Overlay.Player must also be registered for retry errors.
	 */
	private void switchTo(Overlay current) {
		for (Map.Entry<Overlay, View> entry : overlays.entrySet()) {
			if (entry.getKey().equals(current)) {
				entry.getValue().setVisibility(View.VISIBLE);
			} else {
				entry.getValue().setVisibility(View.GONE);
			}
		}
		instanceState.currentOverlay = current;

    // Playback controls and the error container are opposites: only Player shows the controls, and
    // every other overlay, offline and birthday included, makes the error container visible.
    if (current.equals(Overlay.Player)) {
			playbackControls.setVisibility(View.VISIBLE);
			errorOverlay.setVisibility(View.GONE);
		} else {
			playbackControls.setVisibility(View.GONE);
			errorOverlay.setVisibility(View.VISIBLE);
		}

		//retry controls
		if (current.equals(Overlay.Error) && instanceState.errorKind.equals(ErrorKind.ekRetry)){
            // A retry error sits at 0.8 alpha with the player overlay kept visible beneath it and
            // the retry button shown. Every other case restores full opacity and hides the button.
            errorOverlay.setAlpha(0.8f);
			overlays.get(Overlay.Player).setVisibility(View.VISIBLE);
			retryButton.setVisibility(View.VISIBLE);
		} else {
            errorOverlay.setAlpha(1f);
			retryButton.setVisibility(View.GONE);
		}
		errorOverlay.invalidate();
	}


	public void showOffline() {
        switchTo(Overlay.Offline);
	}

	public void showPlayer() {
        switchTo(Overlay.Player);
	}

	public void showBirthdayInput() {
        switchTo(Overlay.Birthday);
	}

	public void showPasswordInput() {
        overlayControllerListener.showPasswordDialog();
	}

	/**
	 * The kind is stored before switchTo, which reads it to choose the retry layout.
	 */
	public void showError(int messageResourceId, ErrorKind errorKind) {
		instanceState.errorKind = errorKind;
		setErrorMessage(messageResourceId);
        switchTo(Overlay.Error);
	}

	public void showRetryError(int messageResourceId) {
		showError(messageResourceId, ErrorKind.ekRetry);
	}

	public void showError(int messageResourceId) {
		showError(messageResourceId, ErrorKind.ekNormal);
	}

	/**
	 * Zero is treated as no message, so the text and the stored id stay as they were.
	 */
	private void setErrorMessage(int messageResourceId) {
		if (messageResourceId != 0) {
			((TextView) overlays.get(Overlay.Error)).setText(messageResourceId);
			instanceState.errorMessage = messageResourceId;
		}
	}

	public static interface OverlayControllerListener {
		void showBirthdayDialog();

		void showPasswordDialog();

		void sendRetry();
	}

	public void setPlaybackSubView(View playbackControls) {
		this.playbackControls = Preconditions.checkNotNull(playbackControls);
	}

}
