/*
 * Settable property holding the current SocialStreamSettings; set only forwards to
 * SettableProperty.set.
 */
package tv.velbedex.ve.socialstream;

import quince.property.impl.SettableProperty;

public class SocialStreamSettingsProperty extends SettableProperty<SocialStreamSettings> {

    @Override
    public void set(SocialStreamSettings value) {
        super.set(value);
    }
}
