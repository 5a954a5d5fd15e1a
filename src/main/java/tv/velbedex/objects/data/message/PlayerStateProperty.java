/*
 * Settable property holding a PlayerState; its set override only delegates to the base class.
 */
package tv.velbedex.objects.data.message;

import quince.property.impl.SettableProperty;

public class PlayerStateProperty extends SettableProperty<PlayerState> {

    @Override
    public void set(PlayerState value) {
        super.set(value);
    }
}
