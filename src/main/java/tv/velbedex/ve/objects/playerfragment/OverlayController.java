/*
 * Switches which overlay is shown over the player: player controls, offline, birthday prompt or an
 * error message. The setup methods register one view per overlay kind, and each view starts
 * hidden. Each show method then calls switchTo, which makes only the selected view visible and
 * toggles the playback controls against the container ViewGroup. A retry error also keeps the
 * player view visible behind a translucent container. The current overlay, the error kind and the
 * error text id are saved to a Bundle and applied again on restore.
 */
package tv.velbedex.ve.objects.playerfragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Preconditions;

import tv.velbedex.ve.R;
import tv.velbedex.ve.common.InstanceStateHandler;
import tv.velbedex.ve.di.DI;
import tv.velbedex.ve.objects.playerfragment.systemuivis.FullscreenController;

public class OverlayController {
    
    public interface OverlayControllerListener {
        void showBirthdayDialog();
        void showPasswordDialog();
        void sendRetry();
    }

    /**
     * errorOverlay is the container ViewGroup passed to the constructor; the views for each
     * overlay kind are kept in overlays.
     */
    private final OverlayControllerListener overlayControllerListener;
    private final ViewGroup errorOverlay;

    public enum Overlay { Player, Offline, Birthday, Error, None }
    
    enum ErrorKind { 
    	ekNormal,
    	ekRetry
    }
	
    /**
     * Holds one view per overlay kind. switchTo shows the selected one and hides the rest.
     */
    private final HashMap<Overlay, View> overlays = new HashMap<>();
        
    private View playbackControls;    
    private final FullscreenController fullscreenController;
    private View retryButton;

    private static final Logger logger =LoggerFactory.getLogger(OverlayController.class);
    
    /**
     * Holds what must survive recreation: the current overlay, the error kind and the string
     * resource id of the error text.
     */
    static class InstanceState extends InstanceStateHandler {
    	private Overlay currentOverlay;
    	public ErrorKind errorKind = ErrorKind.ekNormal;
    	public int errorMessage;

    	private InstanceState() {}
    }
    
    private InstanceState instanceState = new InstanceState();
    
    public OverlayController(OverlayControllerListener listenerActivity, ViewGroup overlay) {
    	overlayControllerListener = Preconditions.checkNotNull(listenerActivity);
        errorOverlay = Preconditions.checkNotNull(overlay);
        // The fullscreen toggle is set up only when this resource equals 1. Otherwise
        // fullscreenController stays null and onResume and onPause skip it.
        if(overlay.getContext().getResources().getInteger(R.integer.ve_show_player_fullscreen_button) == 1) {
	        fullscreenController = new FullscreenController();
	        fullscreenController.initUi((CompoundButton) overlay.findViewById(R.id.overlay_toggle_fullscreen));
        } else {
        	fullscreenController = null;
        }
    }
    
    public void setupPlayer(View playerOverlay) {
        add(Overlay.Player, Preconditions.checkNotNull(playerOverlay));
    }
    
    public void setupOffline(View offlineOverlay) {
        add(Overlay.Offline, Preconditions.checkNotNull(offlineOverlay));
    }
    
    public void setupBirthday(TextView birthdayOverlay) {
        add(Overlay.Birthday, Preconditions.checkNotNull(birthdayOverlay));
        birthdayOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				overlayControllerListener.showBirthdayDialog();
			}
		});
    }
    
    /**
     * Here errorOverlay is the parameter, the TextView that shows the message, not the container
     * field.
     */
    public void setupError(TextView errorOverlay, View errorRetryButton) {
    	this.retryButton = Preconditions.checkNotNull(errorRetryButton);
    	errorRetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // Reports the click to analytics before asking the listener to retry.
		        DI.getComponent().analytics().clickErrorRetry();
				overlayControllerListener.sendRetry();
			}
		});
        add(Overlay.Error, Preconditions.checkNotNull(errorOverlay));
    }

    private void add(Overlay key, View view) {
        Preconditions.checkNotNull(view);
        overlays.put(key, view);
        // Every overlay starts hidden until switchTo selects it.
        view.setVisibility(View.GONE);
    }
    
    public void saveInstanceState(Bundle outState) {
    	Overlay overlay = instanceState.currentOverlay;
    	instanceState.saveInstanceState(outState);
    }

    public void restoreInstanceState(Bundle inState) {
    	if (inState != null) {
    		// Replaces the whole state object with the restored one, then applies the saved error
    		// message and overlay again.
    		instanceState = (InstanceState) instanceState.restoreInstanceState(inState);
    		Overlay overlay = instanceState.currentOverlay;
    		Integer messageId = instanceState.errorMessage;
    		setErrorMessage(instanceState.errorMessage);
            // Nothing is switched if no overlay was shown before saving.
            if (instanceState.currentOverlay != null) {
                switchTo(instanceState.currentOverlay);
            }
    	}
    }
    
    public void onResume() {
    	if(fullscreenController != null)
    		fullscreenController.onResume();
    }
    
    public void onPause() {
    	if(fullscreenController != null)
    		fullscreenController.onPause();
    }
    
    /**
     * Requires setPlaybackSubView to have been called first. The retry case also needs the Player
     * overlay registered and setupError called.
     */
    private void switchTo(Overlay key) {
        for (Map.Entry<Overlay, View> item : overlays.entrySet()) {
            if (item.getKey().equals(key)) {
                item.getValue().setVisibility(View.VISIBLE);
            } else {
                item.getValue().setVisibility(View.GONE);
            }
        }
        
    	instanceState.currentOverlay = key;

    	// Playback controls show only with the Player overlay; every other overlay shows the
    	// container instead.
    	if (key.equals(Overlay.Player)) {
            playbackControls.setVisibility(View.VISIBLE);
            errorOverlay.setVisibility(View.GONE);
    	} else {
    		playbackControls.setVisibility(View.GONE);
            errorOverlay.setVisibility(View.VISIBLE);
    	}
        
        // For a retry error the player stays visible under the container at 0.8 alpha. For
        // example, after showRetryError the Error view, the Player view and the retry button are
        // all VISIBLE. Any other case hides the button and restores full opacity.
        if(key.equals(Overlay.Error) && instanceState.errorKind.equals(ErrorKind.ekRetry)) {
    		errorOverlay.setAlpha(0.8f);
        	overlays.get(Overlay.Player).setVisibility(View.VISIBLE);
    		retryButton.setVisibility(View.VISIBLE);
    	} else {
    		errorOverlay.setAlpha(1.0f);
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
    	// Changes no overlay; the password prompt is left to the listener.
    	overlayControllerListener.showPasswordDialog();
    }
    
    public void showError(int errorMessage, ErrorKind errorKind) {
    	// The kind is stored before switching, because switchTo reads it to decide on the retry
    	// layout.
    	instanceState.errorKind = errorKind;
    	setErrorMessage(errorMessage);
    	switchTo(Overlay.Error);
    }
    
    public void showRetryError(int errorMessage) {
    	showError(errorMessage, ErrorKind.ekRetry);
    }
    
    public void showError(int errorMessage) {
    	showError(errorMessage, ErrorKind.ekNormal);
    }

	private void setErrorMessage(int messageId) {
		// An id of 0 leaves the current text and the saved id unchanged. This is what happens on
		// restore when no error message was ever set.
		if(messageId != 0) {
    		TextView errorText = (TextView)overlays.get(Overlay.Error);
			errorText.setText(messageId);
			instanceState.errorMessage = messageId;
    	}
	}
    
    public void setPlaybackSubView(View view) {
        playbackControls = Preconditions.checkNotNull(view);
    }
}
