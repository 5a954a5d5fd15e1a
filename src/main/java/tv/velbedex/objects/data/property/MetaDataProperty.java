/*
 * Holds the player's latest metadata for one session; any caller may replace it through set.
 */
package tv.velbedex.objects.data.property;

import quince.property.impl.SettableProperty;

import tv.velbedex.player.api.MetaData;

public class MetaDataProperty extends SettableProperty<MetaData> {


    @Override
    public void set(MetaData metaData) {
        super.set(metaData);
    }
}
