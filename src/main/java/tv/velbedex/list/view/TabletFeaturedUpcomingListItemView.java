/*
 * Tablet row for featured upcoming channels that loads the featured image instead of the usual
 * thumbnail. The cast requires every bound channel to be an UpcomingChannel.
 */
package tv.velbedex.list.view;

import android.content.Context;
import android.util.AttributeSet;

import tv.velbedex.channel.Channel;
import tv.velbedex.channel.UpcomingChannel;

public class TabletFeaturedUpcomingListItemView extends TabletListItemView {
	
	public TabletFeaturedUpcomingListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabletFeaturedUpcomingListItemView (Context context) {
		super(context);
	}
	
	@Override
	protected String getThumbnailUrl(Channel channel) {
		return ((UpcomingChannel) channel).featuredChannelImageUrl;
	}
	
}
