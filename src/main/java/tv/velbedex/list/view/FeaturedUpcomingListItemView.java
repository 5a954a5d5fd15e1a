/*
 * Upcoming list row that behaves like UpcomingListItemView, except that its thumbnail comes from
 * the channel's featuredChannelImageUrl instead of the base thumbnail URL.
 */
package tv.velbedex.list.view;

import android.content.Context;
import android.util.AttributeSet;

import tv.velbedex.channel.UpcomingChannel;

public class FeaturedUpcomingListItemView extends UpcomingListItemView {

	public FeaturedUpcomingListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FeaturedUpcomingListItemView(Context context) {
		super(context);
	}

	@Override
	protected String getThumbnailUrl(UpcomingChannel data) {
		return data.featuredChannelImageUrl;
	}
}
