/*
 * Holds the session's optional error state, starting absent so subscribers see no error until one
 * is set.
 */
package tv.velbedex.objects.data.property;

import quince.Optional;
import quince.property.impl.SettableProperty;

import tv.velbedex.objects.data.message.ErrorState;

public class ErrorStateProperty extends SettableProperty<Optional<ErrorState>> {

    public ErrorStateProperty() {
        super(Optional.<ErrorState>absent());
    }

    @Override
    public void set(Optional<ErrorState> errorState) {
        super.set(errorState);
    }
}
