/*
 * Holds an optional content password, starting absent; PropertyStore passes it to the content-info
 * property of each session.
 */
package tv.velbedex.objects.data.property;

import quince.Optional;
import quince.property.impl.SettableProperty;

public class PasswordProperty extends SettableProperty<Optional<String>> {

    public PasswordProperty() {
        super(Optional.<String>absent());
    }

    @Override
    public void set(Optional<String> password) {
        super.set(password);
    }
}
