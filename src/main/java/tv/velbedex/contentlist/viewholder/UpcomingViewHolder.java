/*
 * Binds an upcoming event into a calendar-style cell. The event title and its start time fill four
 * text views. The time, day and month pieces are each formatted from the same start value by
 * shared static formatters.
 */
package tv.velbedex.contentlist.viewholder;

import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import tv.velbedex.android.hector.OnItemClickListener;
import tv.velbedex.android.hector.list.TypedViewHolder;
import tv.velbedex.api.data.UpcomingEvent;
import tv.velbedex.common.R;
import tv.velbedex.list.api.data.DisplayedContent;

public class UpcomingViewHolder extends TypedViewHolder<DisplayedContent> {
    /**
     * Shared by every instance. The locale is read once when the class loads, so a later locale
     * change is not picked up until the process restarts.
     */
    private static final DateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
    /**
     * Two-digit day of month, e.g. the fifth day shows as 05.
     */
    private static final DateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
    /**
     * Short time style for the default locale, without the date.
     */
    private static final DateFormat timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);

    public final TextView titleView = (TextView) itemView.findViewById(R.id.title);
    public final TextView timeView = (TextView) itemView.findViewById(R.id.time);
    public final TextView dayView = (TextView) itemView.findViewById(tv.velbedex.velbedex.R.id.day);
    public final TextView monthView = (TextView) itemView.findViewById(tv.velbedex.velbedex.R.id.month);

    public UpcomingViewHolder(int itemType, ViewGroup viewGroup, OnItemClickListener<DisplayedContent> onItemClickListener) {
        super(itemType, viewGroup, onItemClickListener);
    }

    @Override
    public void bind(DisplayedContent item) {
        super.bind(item);
        final UpcomingEvent event = item.event;
        titleView.setText(event.title);
        // All three date views derive from the one start value, so they always describe the same
        // moment.
        timeView.setText(timeFormat.format(event.start));
        dayView.setText(dayFormat.format(event.start));
        monthView.setText(monthFormat.format(event.start));
        monthView.setText(monthFormat.format(event.start));
    }
}
