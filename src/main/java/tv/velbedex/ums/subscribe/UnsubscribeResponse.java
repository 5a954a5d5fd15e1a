/*
 * Immutable decoded reply to an unsubscribe request: a success flag plus an optional request id,
 * subchannel id and error details, compared by value over all five fields. The adapter routes it
 * by the request and subchannel ids.
 */
package tv.velbedex.ums.subscribe;

import javax.annotation.Nullable;

import khernyo.gson.nullsafe.NullSafeOptional;

import quince.Optional;

@NullSafeOptional
final class UnsubscribeResponse implements InboundSubscribeMessage {
	
	/**
	 * Must be non-null, since equals and hashCode call methods on it.
	 */
	public final Boolean success;

	public final Optional<Integer> requestId;

	public final Optional<Integer> subChannelId;

	public final Optional<String> errorCode;

	public final Optional<String> errorReason;
	

	
	public UnsubscribeResponse(Boolean success, Optional<Integer> requestId, Optional<Integer> subChannelId, Optional<String> errorCode, Optional<String> errorReason) {
		this.success = success;
		this.requestId = requestId;
		this.subChannelId = subChannelId;
		this.errorCode = errorCode;
		this.errorReason = errorReason;
	}
	
	@Override
	public final boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		} else if (other == null || getClass() != other.getClass()) {
			return false;
		} else {
			final UnsubscribeResponse that = (UnsubscribeResponse) other;
			return this.success.equals(that.success)  &&  this.requestId.equals(that.requestId)  &&  this.subChannelId.equals(that.subChannelId)  &&  this.errorCode.equals(that.errorCode)  &&  this.errorReason.equals(that.errorReason);
		}
	}
	
	@Override
	public final int hashCode() {
		// Standard 31-based chain in field order. If every other field hashes to 0, the result is
		// 31^4 times the success hash.
		return (31 * (31 * (31 * (31 * success.hashCode() + requestId.hashCode()) + subChannelId.hashCode()) + errorCode.hashCode()) + errorReason.hashCode());
	}
	
	@Override
	public final String toString() {
		return "UnsubscribeResponse{"
			+  "success="
			+  success
			+  ", requestId="
			+  requestId
			+  ", subChannelId="
			+  subChannelId
			+  ", errorCode="
			+  errorCode
			+  ", errorReason="
			+  errorReason
			+  "}";
	}
}
