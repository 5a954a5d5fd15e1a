/*
 * Holds the player fragment's visual state for one session, starting at NORMAL so subscribers get
 * a defined value before anything is set.
 */
package tv.velbedex.objects.data.property;

import quince.property.impl.SettableProperty;

import tv.velbedex.objects.playerfragment.PlayerFragment;

public class PlayerVisualStateProperty extends SettableProperty<PlayerFragment.PlayerVisualState> {

    public PlayerVisualStateProperty() {
        super(PlayerFragment.PlayerVisualState.NORMAL);
    }

    @Override
    public void set(PlayerFragment.PlayerVisualState playerVisualState) {
        super.set(playerVisualState);
    }
}
