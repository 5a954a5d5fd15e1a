package tv.velbedex.filter;

import tv.velbedex.velbedex.R;

/**
 * The declaration order is the dialog's row order, because TypeFilterDialog indexes its rows by
 * ordinal().
 */
public enum TypeFilter {
    LiveChannel(
            R.string.ve_filter_live_channel
    ),
    OffAirChannel(
            R.string.ve_filter_offair_channel
    ),
    Recorded(
            R.string.ve_filter_recorded
    );

    /**
     * The id of the string resource displayed for this filter.
     */
    public final int text;

    TypeFilter(int text) {
        this.text = text;
    }
}
