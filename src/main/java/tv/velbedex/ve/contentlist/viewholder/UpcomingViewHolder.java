/*
 * Fills a row for an upcoming event with its title and its start instant, split into a short time,
 * a two-digit day and an abbreviated month. The three formatters are static, so every holder of
 * this class formats with the same instances.
 */
package tv.velbedex.ve.contentlist.viewholder;

import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import tv.velbedex.android.hector.OnItemClickListener;
import tv.velbedex.android.hector.list.TypedViewHolder;
import tv.velbedex.api.data.UpcomingEvent;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.ve.R;

public class UpcomingViewHolder extends TypedViewHolder<DisplayedContent> {
    /**
     * The locale is read once when the class loads, so these patterns keep that locale for the
     * life of the process.
     */
    private static final DateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
    private static final DateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
    /**
     * The short time style follows the default locale's own time pattern, for example 12- or
     * 24-hour form.
     */
    private static final DateFormat timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);

    public final TextView titleView;
    public final TextView timeView;
    public final TextView dayView;
    public final TextView monthView;

    public UpcomingViewHolder(int type, ViewGroup root, OnItemClickListener<DisplayedContent> clickListener) {
        super(type, root, clickListener);

        titleView = (TextView) itemView.findViewById(R.id.title);
        timeView = (TextView) itemView.findViewById(R.id.time);
        dayView = (TextView) itemView.findViewById(R.id.day);
        monthView = (TextView) itemView.findViewById(R.id.month);
    }

    @Override
    public void bind(DisplayedContent value) {
        super.bind(value);
        UpcomingEvent event = value.event;

        titleView.setText(event.title);
        // All three views format the same event.start; a start on the 5th of a month shows "05" in
        // the day view, because "dd" pads to two digits.
        timeView.setText(timeFormat.format(event.start));
        dayView.setText(dayFormat.format(event.start));
        monthView.setText(monthFormat.format(event.start));

        monthView.setText(monthFormat.format(event.start));
    }
}
