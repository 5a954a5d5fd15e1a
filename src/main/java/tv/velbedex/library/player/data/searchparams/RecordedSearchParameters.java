/*
 * Search parameters for recorded videos, which add a channel id to the shared fields. The channel
 * id also takes part in equality, hashing and toString. The order starts as MOST_POPULAR_MONTH.
 */
package tv.velbedex.library.player.data.searchparams;

import com.google.common.base.MoreObjects;

import tv.velbedex.library.player.data.ListOrder;

@SuppressWarnings("serial")
public class RecordedSearchParameters extends SearchParameters<ListOrder.Recorded> {
	
	/**
	 * Zero is the default when no channel is set.
	 */
	public long channelId = 0;
	
	{
		// The instance initializer runs before any constructor body, so every new instance starts
		// with this order.
		order = ListOrder.Recorded.MOST_POPULAR_MONTH;
	}

	@Override
	public final Type getType() {
		return Type.Recorded;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Folds the 64-bit id into an int by XOR-ing its high and low halves, the same way
		// Long.hashCode does.
		return prime * result + (int) (channelId ^ (channelId >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The superclass check covers null, class and shared fields, so only channelId is left to
		// compare here.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		RecordedSearchParameters other = (RecordedSearchParameters) obj;
		if (channelId != other.channelId)
			return false;
		return true;
	}
	
	@Override
	protected MoreObjects.ToStringHelper toStringHelper() {
		return super.toStringHelper().add("channelId", channelId);
	}
}
