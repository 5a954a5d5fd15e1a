/*
 * Parameters for the recorded list that start in monthly most-popular order and add a channel id
 * to equality, hashing and the debug string.
 */
package tv.velbedex.list.searchparams;

import quince.MoreObjects;

import tv.velbedex.library.player.data.ListOrder;

/**
 * Parameters for getting the recorded list
 * 
 * 
 */
public class RecordedSearchParameters extends SearchParameters<ListOrder.Recorded> {
	public RecordedSearchParameters() {
        order = ListOrder.Recorded.MOST_POPULAR_MONTH;
    }

	public long channelId = 0;

	@Override
	public final Type getType() {
		return Type.Recorded;
	}

	@Override
	public int hashCode() {
	    // Folds the 64-bit channelId into an int by XORing its high and low halves, then mixes it
	    // into the base hash.
	    return super.hashCode() * 31 + (int) (channelId ^ (channelId >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
	    if (this == obj) return true;
	    // The base check rejects null and other classes, so the cast below cannot fail.
	    if (!super.equals(obj)) return false;
	    if (getClass() != obj.getClass()) return false;
	    RecordedSearchParameters other = (RecordedSearchParameters) obj;
	    if (channelId != other.channelId) return false;
	    return true;
	}

	@Override
	protected MoreObjects.ToStringHelper toStringHelper() {
	    return super.toStringHelper().add("channelId", channelId);
	}

}
