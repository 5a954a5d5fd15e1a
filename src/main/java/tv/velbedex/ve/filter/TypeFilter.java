/*
 * Lists the item types the user can toggle in the type filter dialog, each with a string resource
 * for its label.
 */
package tv.velbedex.ve.filter;

import tv.velbedex.ve.R;

public enum TypeFilter {
    LiveChannel(R.string.ve_filter_live_channel),
    OffAirChannel(R.string.ve_filter_offair_channel),
    Recorded(R.string.ve_filter_recorded);

    public final int text;
    TypeFilter(int text) {
        this.text = text;
    }
}
