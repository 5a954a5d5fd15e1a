/*
 * Holds an optional error state that starts absent, so subscribers see no error until one is set.
 * set passes values through unchanged.
 */
package tv.velbedex.ve.objects.data.property;

import quince.Optional;
import quince.property.impl.SettableProperty;

import tv.velbedex.ve.objects.data.message.ErrorState;

public class ErrorStateProperty extends SettableProperty<Optional<ErrorState>> {

    public ErrorStateProperty() {
        super(Optional.<ErrorState>absent());
    }

    @Override
    public void set(Optional<ErrorState> value) {
        super.set(value);
    }
}
