/*
 * Settable property holding the player state, exposing set publicly by delegating to the base
 * class.
 */
package tv.velbedex.ve.objects.data.message;

import quince.property.impl.SettableProperty;

public class PlayerStateProperty extends SettableProperty<PlayerState> {
    @Override public void set(PlayerState value) {
        super.set(value);
    }
}
