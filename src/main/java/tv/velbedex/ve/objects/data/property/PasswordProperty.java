/*
 * Holds an optional password, absent at first. PropertyStore hands it to ContentInfoProperty for
 * the same content.
 */
package tv.velbedex.ve.objects.data.property;

import quince.Optional;
import quince.property.impl.SettableProperty;

public class PasswordProperty extends SettableProperty<Optional<String>> {

    public PasswordProperty() {
        super(Optional.<String>absent());
    }

    @Override
    public void set(Optional<String> value) {
        super.set(value);
    }

}
