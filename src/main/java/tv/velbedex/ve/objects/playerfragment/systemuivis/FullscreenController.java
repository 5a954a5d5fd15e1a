/*
 * Keeps a fullscreen toggle button and the shared player visual state property in step, in both
 * directions. A click compares the button's checked state with the last state seen and, if they
 * differ, sets the property to FULLSCREEN or NORMAL. The inner subscriber listens from onResume to
 * onPause and copies each new state back into the button's visibility and checked state. initUi
 * must run before onResume, because the subscriber uses the button.
 */
package tv.velbedex.ve.objects.playerfragment.systemuivis;

import android.view.View;
import android.widget.CompoundButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.property.Subscriber;

import tv.velbedex.ve.di.DI;
import tv.velbedex.ve.objects.data.property.PlayerVisualStateProperty;
import tv.velbedex.ve.objects.playerfragment.PlayerFragment.PlayerVisualState;

public class FullscreenController implements View.OnClickListener {

	private static final Logger logger = LoggerFactory
			.getLogger(FullscreenController.class);

	private CompoundButton fullscreenToggleButton;

	/**
	 * Last fullscreen state received from the property; it stays false until the first
	 * notification arrives.
	 */
	private boolean isInFullscreen;

	private final PlayerVisualStateSubscriber playerVisualStateSubscriber = new PlayerVisualStateSubscriber();
	private final PlayerVisualStateProperty playerVisualStateProperty = DI
			.getComponent().propertyStore().playerVisualState();

	public void initUi(CompoundButton fullscreenToggleButton) {
		this.fullscreenToggleButton = fullscreenToggleButton;
		this.fullscreenToggleButton.setOnClickListener(this);
	}

	public void onResume() {
		playerVisualStateProperty.subscribe(playerVisualStateSubscriber);
	}

	public void onPause() {
		playerVisualStateProperty.unsubscribe(playerVisualStateSubscriber);
	}

	@Override
	public void onClick(View v) {
		// For example, if isInFullscreen is false and the click leaves the button checked, the two
		// differ and the property is set to FULLSCREEN.
		boolean isChecked = fullscreenToggleButton.isChecked();
		// The primitive is autoboxed, so equals compares two Boolean values. The check skips
		// writing a state that the property already holds.
		if (!Boolean.valueOf(isChecked).equals(isInFullscreen)) {
			handleToggleButton(isChecked);
		}
	}

	private void handleToggleButton(boolean isInFullscreen) {
		if (isInFullscreen) {
			playerVisualStateProperty.set(PlayerVisualState.FULLSCREEN);
		} else {
			playerVisualStateProperty.set(PlayerVisualState.NORMAL);
		}
	}

	class PlayerVisualStateSubscriber implements
			Subscriber<PlayerVisualState> {

		private PlayerVisualStateSubscriber() {
		}

		@Override
		public void onPropertyChanged(PlayerVisualState instance) {
			// setChecked does not fire the click listener, so these updates cannot loop back into
			// onClick.
			switch (instance) {
			// The button is hidden, so the user has no control for leaving this state.
			case FULLSCREEN_ONLY:
				isInFullscreen = true;
				fullscreenToggleButton.setVisibility(View.GONE);
				fullscreenToggleButton.setChecked(true);
				break;

			case FULLSCREEN:
				isInFullscreen = true;
				fullscreenToggleButton.setVisibility(View.VISIBLE);
				fullscreenToggleButton.setChecked(true);
				break;

			case NORMAL:
			// Any state other than the two fullscreen ones shows the button unchecked.
			default:
				isInFullscreen = false;
				fullscreenToggleButton.setVisibility(View.VISIBLE);
				fullscreenToggleButton.setChecked(false);
				break;
			}
		}
	}

}
