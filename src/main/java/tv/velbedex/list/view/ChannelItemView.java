/*
 * Binds a channel's title area and status badges in a list row. Inflation looks up the badge views
 * once, and each setData call from the base view then reaches updateData, which shows or hides
 * badges by channel type. Subclasses add titles and layout-specific text on top of this. A
 * quick-action starter can be attached for subclasses to use.
 */
package tv.velbedex.list.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import tv.velbedex.channel.Channel;
import tv.velbedex.channel.LiveChannel;
import tv.velbedex.list.QuickActionStarter;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.util.Util;

/**
 * Holds data and the view for one channel in a list.
 */
public abstract class ChannelItemView<C extends Channel> extends ItemView<C> {

	/**
	 * Filled in onFinishInflate. The live, recorded and attending badges are null-checked before
	 * use here, so a layout may leave them out, but the viewer-count badge is used directly for
	 * LIVE and RECORDED channels, so layouts bound to those must contain it.
	 */
	protected TextView mediaTitle;
	protected TextView mediaItemLiveBadge;
	protected TextView mediaItemLiveViewerNumberBadge;
	protected TextView mediaItemRecordedBadge;
	protected TextView mediaItemAttendingBadge;
	protected TextView mediaItemNotAttendingBadge;
    /**
     * Stays null until setQaStarter is called, and getStarter reads it back.
     */
    QuickActionStarter qaStarter = null;
    
	public ChannelItemView(Context context) {
		super (context);
	}

	public ChannelItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mediaTitle = (TextView) findViewById(R.id.media_title);
		mediaItemLiveBadge = (TextView) findViewById(R.id.media_item_live_badge);
		mediaItemLiveViewerNumberBadge = (TextView) findViewById(R.id.media_item_live_viewer_number_badge);
		mediaItemRecordedBadge = (TextView) findViewById(R.id.media_item_recorded_badge);
		mediaItemAttendingBadge = (TextView) findViewById(R.id.media_item_attending_badge);
		mediaItemNotAttendingBadge = (TextView) findViewById(R.id.media_item_not_attending_badge);
	}

	@Override
	public void updateData (C oldChannel, C channel) {
		// A LIVE type is cast to LiveChannel, so the type field must match the object's class.
		// UPCOMING only hides both attending badges and leaves showing one of them to subclasses.
		// Any other type changes nothing.
		switch (channel.type){
		case LIVE:
			LiveChannel liveChannel = (LiveChannel) channel;

			if (mediaItemLiveBadge != null)	{
				mediaItemLiveBadge.setVisibility(liveChannel.channelIsOnline ? View.VISIBLE : View.GONE);
			}
			mediaItemLiveViewerNumberBadge.setVisibility(liveChannel.channelIsOnline ? View.VISIBLE : View.GONE);
			mediaItemLiveViewerNumberBadge.setText(formatLiveViewerNumber(liveChannel.viewerNumber));
			if (mediaItemRecordedBadge != null)	{
				mediaItemRecordedBadge.setVisibility(View.GONE);
			}
			break;
		case RECORDED:
			if (mediaItemLiveBadge != null)	{
				mediaItemLiveBadge.setVisibility(View.GONE);
			}
			mediaItemLiveViewerNumberBadge.setVisibility(View.GONE);
			if (mediaItemRecordedBadge != null)	{
				mediaItemRecordedBadge.setVisibility(View.VISIBLE);
			}
			break;
		case UPCOMING:
			if (mediaItemAttendingBadge != null) {
				mediaItemAttendingBadge.setVisibility(View.GONE);
			}

			if (mediaItemNotAttendingBadge != null) {
				mediaItemNotAttendingBadge.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * The raw count chooses the plural form, but the SI-shortened text of the count is what gets
	 * inserted; the result is then wrapped in the dot-separator string. A count of 1 selects the
	 * singular form.
	 */
	private String formatLiveViewerNumber(int viewerNumbers) {
		String viewerString = getResources().getQuantityString(R.plurals.viewerNumberPlural, viewerNumbers, Util.largeNumberToSIString(viewerNumbers));
		return getResources().getString(R.string.media_list_viewers_separator_dot, viewerString);
	}


	@Override
	protected String getThumbnailUrl(C channel) {
		return channel.thumbnailUrl;
	}

	public void setQaStarter(QuickActionStarter qaStarter) {
		this.qaStarter = qaStarter;
	}

	protected QuickActionStarter getStarter() {
		return this.qaStarter;
	}
}
