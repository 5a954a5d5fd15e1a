/*
 * Holds the player's visual state, starting at NORMAL. PropertyStore keeps a single instance that
 * every content shares.
 */
package tv.velbedex.ve.objects.data.property;

import quince.property.impl.SettableProperty;

import tv.velbedex.ve.objects.playerfragment.PlayerFragment.PlayerVisualState;

public class PlayerVisualStateProperty extends SettableProperty<PlayerVisualState> {

    public PlayerVisualStateProperty() {
        super(PlayerVisualState.NORMAL);
    }

    @Override
    public void set(PlayerVisualState value) {
        super.set(value);
    }
}
