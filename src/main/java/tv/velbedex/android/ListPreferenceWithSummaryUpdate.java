/*
 * A list preference whose summary switches to the chosen entry's label whenever a change is
 * accepted.
 */
package tv.velbedex.android;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;

public final class ListPreferenceWithSummaryUpdate extends ListPreference {

    public ListPreferenceWithSummaryUpdate(Context context) {
        this(context, null);
    }

    public ListPreferenceWithSummaryUpdate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean callChangeListener(final Object newValue) {
        final boolean result = super.callChangeListener(newValue);
        // Runs only when the change listener accepts the value, so a rejected choice leaves the
        // summary unchanged.
        if (result) {
            // newValue must be one of the entry values; findIndexOfValue gives -1 otherwise, and
            // the array access then throws.
            final int newIndex = findIndexOfValue((String)newValue);
            final CharSequence[] entries = getEntries();
            setSummary(Utils.escapeFormatString(entries[newIndex]));
        }
        return result;
    }
}
