/*
 * Decodes an inbound message envelope. The envelope's cmd string picks a concrete message class
 * from a fixed table, and the envelope's args are then deserialized as that class. A cmd outside
 * the table, or args that deserialize to null, end in a JsonParseException.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.UnmodifiableMap;

import tv.velbedex.ums.InboundUmsMessage;

class InboundUmsMessageDeserializer implements JsonDeserializer<InboundUmsMessage> {

    private static final Logger logger = LoggerFactory.getLogger(InboundUmsMessageDeserializer.class);

    /**
     * Keys are compared with cmd exactly, so case matters. reject maps to RejectBase, whose
     * registered deserializer then picks the concrete reject type.
     */
    private final Map<String, Class<? extends InboundUmsMessage>> types =
            UnmodifiableMap.<String, Class<? extends InboundUmsMessage>>builder()
                    .put("ping", InboundUmsMessage.Ping.class)
                    .put("accept", InboundUmsMessage.Accept.class)
                    .put("reject", InboundUmsMessage.RejectBase.class)
                    .put("moduleInfo", InboundUmsMessage.ModuleInfoUpdate.class)
                    .build();

    @Override
    public InboundUmsMessage deserialize(final JsonElement json,
                                         final Type type,
                                         final JsonDeserializationContext context)
            throws JsonParseException {

        // The envelope is read through the context, so it uses whatever adapter this Gson has for
        // UmsMessageEnvelope; after this only its cmd and args are used.
        final UmsMessageEnvelope envelope = context.deserialize(json, UmsMessageEnvelope.class);

        final Class<? extends InboundUmsMessage> clazz = types.get(envelope.cmd);
        final InboundUmsMessage result;
        if (clazz == null) {
            result = null;
        } else {
            result = context.deserialize(envelope.args, clazz);
        }
        // One check covers both an unknown cmd and args that read as null. In the unknown-cmd case
        // the class shown in the message is null.
        if (result == null) {
            throw new JsonParseException(
                    String.format(Locale.US, "Could not parse json as InboundUmsMessage (%s): %s", clazz, json));
        }
        return result;
    }
}
