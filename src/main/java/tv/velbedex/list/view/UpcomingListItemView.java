/*
 * Row view for an upcoming channel that shows its title and event date, and toggles two date
 * badges to show whether the user is attending. updateData writes the same date text into both
 * badges, and the VisibilityAlternator methods then pick which badge, if any, is visible.
 */
package tv.velbedex.list.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.channel.UpcomingChannel;

public class UpcomingListItemView extends PhoneListItemView<UpcomingChannel> implements VisibilityAlternator{
	private static final Logger logger;

	static
	{
		logger = LoggerFactory.getLogger(UpcomingListItemView.class);
	}

    public UpcomingListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UpcomingListItemView(Context context) {
		super(context);
	}

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void updateData(UpcomingChannel old, UpcomingChannel data) {
		super.updateData(old, data);

		mediaTitle.setText(data.title);

		// Both badges get the same formatted date, so whichever one the current state leaves
		// visible shows it. date is read as epoch milliseconds.
		mediaItemNotAttendingBadge.setText(dateTimeFormat.format(new Date(data.date)));
		mediaItemAttendingBadge.setText(dateTimeFormat.format(new Date(data.date)));
	}
	@Override
	public void disableAllState() {
		mediaItemAttendingBadge.setVisibility(View.GONE);
		mediaItemNotAttendingBadge.setVisibility(View.GONE);
	}
	@Override
	public void setTrueState() {
		mediaItemAttendingBadge.setVisibility(View.VISIBLE);
		mediaItemNotAttendingBadge.setVisibility(View.GONE);
	}
	@Override
	public void setFalseState() {
		mediaItemNotAttendingBadge.setVisibility(View.VISIBLE);
		mediaItemAttendingBadge.setVisibility(View.GONE);
	}
}
