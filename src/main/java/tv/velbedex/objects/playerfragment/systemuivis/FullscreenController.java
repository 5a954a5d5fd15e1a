/*
 * Keeps a fullscreen toggle button and a shared player visual-state property in step. A click
 * writes FULLSCREEN or NORMAL to the property, and the inner subscriber applies each property
 * change to the button's checked state and visibility and to the cached isInFullscreen flag.
 * initUi must run before onResume, because the subscriber's callbacks use the button. Updates are
 * received only between onResume and onPause.
 */
package tv.velbedex.objects.playerfragment.systemuivis;

import android.view.View;
import android.widget.CompoundButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.property.Subscriber;

import tv.velbedex.objects.data.property.PlayerVisualStateProperty;
import tv.velbedex.objects.playerfragment.PlayerFragment;
import tv.velbedex.velbedex.DI;

public class FullscreenController implements View.OnClickListener {

    private final static Logger logger = LoggerFactory.getLogger(FullscreenController.class);

    private final PlayerVisualStateProperty playerVisualStateProperty;

    private CompoundButton fullscreenToggleButton;

    private final PlayerVisualStateSubscriber playerVisualStateSubscriber = new PlayerVisualStateSubscriber();
    /**
     * Mirror of the last state the subscriber received. onClick compares against it to skip writes
     * that would not change anything. It is false until the first callback.
     */
    private boolean isInFullscreen;

    public FullscreenController(String channelPropertyPrefix) {
        playerVisualStateProperty = DI.getComponent()
                .propertyStore()
                .playerVisualState(channelPropertyPrefix);
    }

    public void initUi(CompoundButton fullscreenToggleButton) {
        this.fullscreenToggleButton = fullscreenToggleButton;
        fullscreenToggleButton.setOnClickListener(this);
    }

    /**
     * Call only after initUi, because the callback writes to fullscreenToggleButton.
     */
    public void onResume() {
        playerVisualStateProperty.subscribe(playerVisualStateSubscriber);
    }

    public void onPause() {
        playerVisualStateProperty.unsubscribe(playerVisualStateSubscriber);
    }

    @Override
    public void onClick(View v) {
        // A CompoundButton flips its checked state before it calls the click listener, so this
        // value is the state the user just asked for.
        boolean newState = fullscreenToggleButton.isChecked();
        if (newState == isInFullscreen) {
            // nothing to do if the fullscreen state would not change
            return;
        }

        handleToggleButton(newState);
    }

    /**
     * Only the property is written here. The button's look and isInFullscreen change later, when
     * the subscriber receives the new value.
     */
    private void handleToggleButton(boolean newState) {
        if (newState) {
            playerVisualStateProperty.set(PlayerFragment.PlayerVisualState.FULLSCREEN);
        } else {
            playerVisualStateProperty.set(PlayerFragment.PlayerVisualState.NORMAL);
        }
    }

    class PlayerVisualStateSubscriber implements Subscriber<PlayerFragment.PlayerVisualState> {
        private PlayerVisualStateSubscriber() {
        }

        @Override
        public void onPropertyChanged(PlayerFragment.PlayerVisualState visualState) {
            // FULLSCREEN_ONLY hides the toggle so fullscreen cannot be left from it. NORMAL and
            // every other state fall to the default and count as not fullscreen.
            switch (visualState) {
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

                default:
                    isInFullscreen = false;
                    fullscreenToggleButton.setVisibility(View.VISIBLE);
                    fullscreenToggleButton.setChecked(false);
            }
        }
    }
}
