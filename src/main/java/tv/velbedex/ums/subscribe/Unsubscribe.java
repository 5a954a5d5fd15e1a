/*
 * Immutable outbound request to close one subchannel, carrying a request id and a subchannel id,
 * compared by value and sent under the command name unsubscribe.
 */
package tv.velbedex.ums.subscribe;

import javax.annotation.Nullable;

import khernyo.gson.nullsafe.NullSafeNullable;

@NullSafeNullable
final class Unsubscribe implements OutboundSubscribeMessage {
	
	public final Integer requestId;

	public final Integer subChannelId;

	
	public Unsubscribe(Integer requestId, Integer subChannelId) {
		this.requestId = requestId;
		this.subChannelId = subChannelId;
	}
	
	@Override
	public final boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		} else if (other == null || getClass() != other.getClass()) {
			return false;
		} else {
			final Unsubscribe that = (Unsubscribe) other;
			return this.requestId.equals(that.requestId)  &&  this.subChannelId.equals(that.subChannelId);
		}
	}
	
	@Override
	public final int hashCode() {
		// Both ids must be non-null here and in equals; ids 2 and 5 hash to 31*2+5 = 67.
		return (31 * requestId.hashCode())  +  subChannelId.hashCode();
	}
	
	@Override
	public final String toString() {
		return "Unsubscribe{"
			+  "requestId="
			+  requestId
			+  ", subChannelId="
			+  subChannelId
			+  "}";
	}

	@Override public final String commandName() {
		return "unsubscribe";
	}
}
