/*
 * Holds player metadata. It passes no initial value to its parent, and set forwards values
 * unchanged.
 */
package tv.velbedex.ve.objects.data.property;

import quince.property.impl.SettableProperty;

import tv.velbedex.player.api.MetaData;

public class MetaDataProperty extends SettableProperty<MetaData> {

    public MetaDataProperty() {

    }

    @Override
    public void set(MetaData metaData) {
        super.set(metaData);
    }
}
