/*
 * Payload message on a subchannel, used both inbound and outbound, with an optional request id,
 * the subchannel id and the message data kept as an unparsed JSON element.
 * SubscribeMessageTypeAdapterFactory maps the wire key subchannelId to subChannelId.
 */
package tv.velbedex.ums.subscribe;

import com.google.gson.JsonElement;

import javax.annotation.Nullable;

import khernyo.gson.nullsafe.NullSafeNullable;

@NullSafeNullable
final class SubscribeMessage implements InboundSubscribeMessage, OutboundSubscribeMessage {

    @Nullable
    public final Integer requestId;
    public final Integer subChannelId;
    public final JsonElement messageData;

    public SubscribeMessage( @Nullable Integer requestId, Integer subChannelId, JsonElement messageData ) {
        this.requestId = requestId;
        this.subChannelId = subChannelId;
        this.messageData = messageData;
    }

    @Override
    public final boolean equals( @Nullable Object o ) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        SubscribeMessage that = (SubscribeMessage) o;

        // requestId may be null: equality treats two nulls as equal and hashCode uses 0 for it,
        // while subChannelId and messageData are dereferenced and must be present.
        if ( requestId != null ? !requestId.equals( that.requestId ) : that.requestId != null ) return false;
        if ( !subChannelId.equals( that.subChannelId ) ) return false;
        return messageData.equals( that.messageData );
    }

    @Override
    public final int hashCode() {
        int result = requestId != null ? requestId.hashCode() : 0;
        result = 31 * result + subChannelId.hashCode();
        result = 31 * result + messageData.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "SubscribeMessage{" +
            "requestId=" + requestId +
            ", subChannelId=" + subChannelId +
            ", messageData=" + messageData +
            '}';
    }

    @Override
    public final String commandName() {
        // Matches the "subscribeMessage" key in the inbound type map, so a message received with
        // this command is resolved to this class.
        return "subscribeMessage";
    }
}
