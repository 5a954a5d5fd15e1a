/*
 * Phone row for a recorded channel that shows its title and a relative "time ago" label in the
 * recorded badge. convertDateStr is static and is also used by tablet rows.
 */
package tv.velbedex.list.view;

import android.content.Context;
import android.util.AttributeSet;

import java.util.concurrent.TimeUnit;

import tv.velbedex.channel.RecordedChannel;
import tv.velbedex.velbedex.R;

public class LatestListItemView extends PhoneListItemView<RecordedChannel> {

	public LatestListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LatestListItemView (Context context) {
		super(context);
	}

	@Override
	public void updateData (RecordedChannel oldChannel, RecordedChannel channel) {
		super.updateData(oldChannel, channel);
		
		mediaTitle.setText(channel.title);
		
        String timeStr = convertDateStr(getContext(), channel.date);
		mediaItemRecordedBadge.setText(timeStr);
	}

	/**
	 * Picks the largest fitting unit: minutes under 60, hours under 24, days under 365, and
	 * otherwise whole years as days/365. For example, 90 minutes ago gives hours 1 and the
	 * one-hour string, and 400 days gives one year. A time in the future gives negative minutes
	 * and lands in the minutes branch.
	 */
	public static String convertDateStr(Context context, long recordedTime) {
		long dateTime = System.currentTimeMillis() - recordedTime;
		
		// Each conversion truncates, so 59 minutes 59 seconds counts as 59 minutes, and under one
		// minute gives the plural string with 0.
		int minutes = Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(dateTime)).intValue();
		int hours = Long.valueOf(TimeUnit.MILLISECONDS.toHours(dateTime)).intValue();
		int days = Long.valueOf(TimeUnit.MILLISECONDS.toDays(dateTime)).intValue();
		
		String recordedString = null;
		if (minutes < 60) {
			if(minutes == 1) {
				recordedString = context.getString(R.string.media_list_item_time_ago_one_minute);
			} else {
				recordedString = context.getString(R.string.media_list_item_time_ago_minutes, minutes);
			}
		}
		
		else if (hours < 24) {
			if(hours == 1) {
				recordedString = context.getString(R.string.media_list_item_time_ago_one_hour);
			} else{
				recordedString = context.getString(R.string.media_list_item_time_ago_hours, hours);
			}
		} else if (days < 365) {
			if(days == 1) {
				recordedString = context.getString(R.string.media_list_item_time_ago_one_day);
			} else {
				recordedString = context.getString(R.string.media_list_item_time_ago_days, days);
			}
		} else {
			int years = days/365;
			if(years == 1) {
				recordedString = context.getString(R.string.media_list_item_time_ago_one_year);
			} else {
				recordedString = context.getString(R.string.media_list_item_time_ago_years, years);
			}
		}
		
		return recordedString;
	}
}
