/*
 * Parameters for the upcoming list that start in most-attending order and add a channel id and a
 * featured flag to equality and hashing.
 */
package tv.velbedex.list.searchparams;

import quince.MoreObjects;

import tv.velbedex.library.player.data.ListOrder;

/**
 * Parameters for getting the upcoming list
 * 
 * 
 */
public class UpcomingSearchParameters extends SearchParameters<ListOrder.Upcoming> {
    public UpcomingSearchParameters() {
        order = ListOrder.Upcoming.MOST_ATTENDING;
    }

	public long channelId = 0;

    public boolean featured = false;

	@Override
	public final Type getType() {
		return Type.Upcoming;
	}

	@Override
	public int hashCode() {
	    final int prime = 31;
	    int result = super.hashCode();
	    result = prime * result + (int) (channelId ^ (channelId >>> 32));
	    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
	    result = prime * result + (featured ? 1231 : 1237);
	    return result;
	}

	@Override
	public boolean equals(Object obj) {
	    if (this == obj)
	        return true;
	    // The base check covers identity, null and class, so the cast below cannot fail.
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
	    return super.toStringHelper().add("channelId", channelId);
	}

}
