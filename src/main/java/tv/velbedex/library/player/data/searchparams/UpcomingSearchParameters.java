/*
 * Search parameters for upcoming events, which add a channel id and a featured flag to the shared
 * fields. Both take part in equality and hashing. The order starts as MOST_ATTENDING.
 */
package tv.velbedex.library.player.data.searchparams;

import com.google.common.base.MoreObjects;

import tv.velbedex.library.player.data.ListOrder;

@SuppressWarnings("serial")
public class UpcomingSearchParameters extends SearchParameters<ListOrder.Upcoming> {
	
	public long channelId = 0;
	public boolean featured;
	{
		// The instance initializer sets the default order before any constructor body runs.
		order = ListOrder.Upcoming.MOST_ATTENDING;
	}
	
	@Override
	public final Type getType() {
		return Type.Upcoming;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (int) (channelId ^ (channelId >>> 32));
		// 1231 and 1237 are the values Boolean.hashCode returns for true and false.
		result = prime * result + (featured ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		UpcomingSearchParameters other = (UpcomingSearchParameters) obj;
		if (channelId != other.channelId)
			return false;
		if (featured != other.featured)
			return false;
		return true;
	}
	
	@Override
	protected MoreObjects.ToStringHelper toStringHelper() {
		// Adds channelId to the shared fields in toString; featured is not appended.
		return super.toStringHelper().add("channelId", channelId);
	}
}
