/*
 * Outbound subscribe request carrying a request id and the UMS connect message, encoded under the
 * command "subscribe". equals and hashCode call methods on both fields, so either one being null
 * makes them throw NullPointerException. toString labels the object SubscribeConnect, which is the
 * name that appears in logs.
 */
package tv.velbedex.ums.subscribe;

import javax.annotation.Nullable;

import khernyo.gson.nullsafe.NullSafeNullable;

import tv.velbedex.ums.OutboundUmsMessage;

/**
 * Subscribe request, carrying the UMS connect message in its <code>parameters</code> field.
 */
@NullSafeNullable
final class Subscribe implements OutboundSubscribeMessage {

    public final Integer requestId;
    public final OutboundUmsMessage.Connect parameters;

    public Subscribe( Integer requestId, OutboundUmsMessage.Connect parameters ) {
        this.requestId = requestId;
        this.parameters = parameters;
    }

    @Override
    public final boolean equals( @Nullable Object o ) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        Subscribe that = (Subscribe) o;

        if ( !requestId.equals( that.requestId ) ) return false;
        return parameters.equals( that.parameters );
    }

    @Override
    public final int hashCode() {
        int result = requestId.hashCode();
        result = 31 * result + parameters.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "SubscribeConnect{" +
            "requestId=" + requestId +
            ", parameters=" + parameters +
            '}';
    }

    @Override
    public final String commandName() {
        // The inbound type map keys SubscribeResponse under this same name, so a reply carrying
        // this command decodes as SubscribeResponse.
        return "subscribe";
    }
}
