/*
 * Settable property for the current viewer count, absent until a value is set, exposing set
 * publicly.
 */
package tv.velbedex.ve.objects.data.property;

import quince.Optional;
import quince.property.impl.SettableProperty;

public class CurrentViewersProperty extends SettableProperty<Optional<Long>> {

    public CurrentViewersProperty() {
        super(Optional.<Long>absent());
    }

    @Override public void set(Optional<Long> value) {
        super.set(value);
    }
}
