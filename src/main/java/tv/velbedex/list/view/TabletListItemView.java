/*
 * Tablet row that handles any channel type. It runs the shared badge logic and then overrides it
 * per type. Live channels show the live badge, or offline text in the recorded badge. Recorded
 * channels show a time-ago label. Upcoming channels write a friendly time into both attending
 * badges, and the VisibilityAlternator methods decide which of the two is visible.
 */
package tv.velbedex.list.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import tv.velbedex.channel.Channel;
import tv.velbedex.channel.LiveChannel;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.util.Util;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TabletListItemView extends ChannelItemView<Channel> implements VisibilityAlternator {

	public TabletListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabletListItemView (Context context) {
		super(context);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public void updateData (Channel oldChannel, Channel channel) {
		super.updateData(oldChannel, channel);
		// Read for every type but used only by the recorded and upcoming branches.
		long date = channel.date;

		switch (channel.type) {
		case LIVE:
			mediaTitle.setText(channel.channelTitle);

			LiveChannel liveChannel = (LiveChannel) channel;
			
			if (liveChannel.channelIsOnline) {
				if (mediaItemLiveBadge != null)	{
					mediaItemLiveBadge.setVisibility(View.VISIBLE);
				}
				if (mediaItemRecordedBadge != null)	{
					mediaItemRecordedBadge.setVisibility(View.GONE);
				}
			} else {
				if (mediaItemLiveBadge != null)	{
					mediaItemLiveBadge.setVisibility(View.GONE);
				}
				if (mediaItemRecordedBadge != null)	{
					mediaItemRecordedBadge.setVisibility(View.VISIBLE);
					mediaItemRecordedBadge.setText(appContext.getString(R.string.tbl_show_is_offline));
				}
			}
			// Used without a null check, so a layout bound to live channels must contain the
			// attending badge.
			mediaItemAttendingBadge.setVisibility(View.GONE);
			break;
		case RECORDED:
			mediaTitle.setText(channel.title);

			if (mediaItemLiveBadge != null)	{
				mediaItemLiveBadge.setVisibility(View.GONE);
			}

			if (mediaItemRecordedBadge != null)	{
				mediaItemRecordedBadge.setVisibility(View.VISIBLE);

				// Shares the phone rows' thresholds, so both layouts show the same wording.
				String timeStr = LatestListItemView.convertDateStr(appContext, date);
				mediaItemRecordedBadge.setText(timeStr);
			}

			if (mediaItemAttendingBadge != null) {
				mediaItemAttendingBadge.setVisibility(View.GONE);
			}
			break;
		case UPCOMING:
			mediaTitle.setText(channel.title);
			if (mediaItemLiveBadge != null) {
				mediaItemLiveBadge.setVisibility(View.GONE);
			}
			if (mediaItemRecordedBadge != null) {
				mediaItemRecordedBadge.setVisibility(View.GONE);
			}

			// Both badges get the same text. The shared updateData already hid both, so neither
			// appears until setTrueState or setFalseState is called.
			String dateStr = Util.getFriendlyTimeForUpcomingBroadcast(date, appContext);
			if (mediaItemAttendingBadge != null) {
				mediaItemAttendingBadge.setText(dateStr);
			}

			if (mediaItemNotAttendingBadge != null) {
				mediaItemNotAttendingBadge.setText(dateStr);
			}
			
			break;
		}
	}
	
	@Override
	public void setPreview (Bitmap bitmap) {
		this.thumbnail.setImageBitmap(bitmap);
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
