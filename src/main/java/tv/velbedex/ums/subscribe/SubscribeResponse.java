/*
 * Inbound reply to a subscribe request: a success flag, the request id it answers, and an optional
 * subchannel id, error code and error reason. SubscribeUnsubscribeResponseTypeAdapterFactory maps
 * the wire keys subchannelId and reason onto these fields before they are filled.
 */
package tv.velbedex.ums.subscribe;

import javax.annotation.Nullable;

import khernyo.gson.nullsafe.NullSafeOptional;

import quince.Optional;

@NullSafeOptional
final class SubscribeResponse implements InboundSubscribeMessage {

    public final Boolean success;
    public final Integer requestId;
    /**
     * Absence is expressed as an Optional value, not null: equals and hashCode call methods on
     * every field, so any field left null makes them throw NullPointerException.
     */
    public final Optional<Integer> subChannelId;
    public final Optional<String> errorCode;
    public final Optional<String> errorReason;

    public SubscribeResponse( Boolean success, Integer requestId, Optional<Integer> subChannelId,
                              Optional<String> errorCode, Optional<String> errorReason ) {
        this.success = success;
        this.requestId = requestId;
        this.subChannelId = subChannelId;
        this.errorCode = errorCode;
        this.errorReason = errorReason;
    }

    @Override
    public final boolean equals( @Nullable Object o ) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        SubscribeResponse that = (SubscribeResponse) o;

        if ( !success.equals( that.success ) ) return false;
        if ( !requestId.equals( that.requestId ) ) return false;
        if ( !subChannelId.equals( that.subChannelId ) ) return false;
        if ( !errorCode.equals( that.errorCode ) ) return false;
        return errorReason.equals( that.errorReason );
    }

    @Override
    public final int hashCode() {
        int result = success.hashCode();
        result = 31 * result + requestId.hashCode();
        result = 31 * result + subChannelId.hashCode();
        result = 31 * result + errorCode.hashCode();
        result = 31 * result + errorReason.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "SubscribeResponse{" +
            "success=" + success +
            ", requestId=" + requestId +
            ", subChannelId=" + subChannelId +
            ", errorCode=" + errorCode +
            ", errorReason=" + errorReason +
            '}';
    }
}
