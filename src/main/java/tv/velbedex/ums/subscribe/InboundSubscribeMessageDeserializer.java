/*
 * Picks the concrete inbound message class from the command in a message envelope, then
 * deserializes the envelope's arguments as that class through the same Gson context, so the
 * class-specific adapters still apply. An unknown command and arguments that come back as null
 * both end in a JsonParseException that names the chosen class (null when the command is unknown)
 * and the original JSON.
 */
package tv.velbedex.ums.subscribe;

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
import tv.velbedex.ums.json.UmsMessageEnvelope;

class InboundSubscribeMessageDeserializer implements JsonDeserializer<InboundSubscribeMessage> {

    private static final Logger logger = LoggerFactory.getLogger(InboundSubscribeMessageDeserializer.class);

    /**
     * A command that has a preprocessor in JsonSubscribeUmsMessageFormat but no entry here still
     * fails decoding, so the two maps need the same keys.
     */
    private final Map<String, Class<? extends InboundSubscribeMessage>> types = UnmodifiableMap.<String, Class<? extends InboundSubscribeMessage>>builder()
        .put("ping", InboundUmsMessage.Ping.class)
        .put("subscribe", SubscribeResponse.class)
        .put("unsubscribe", UnsubscribeResponse.class)
        .put("subscribeMessage", SubscribeMessage.class)
        .build();

    @Override
    public InboundSubscribeMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        UmsMessageEnvelope ido = context.deserialize(json, UmsMessageEnvelope.class);

        Class<? extends InboundSubscribeMessage> type = types.get(ido.cmd);
        // Example: the command "unsubscribe" deserializes the arguments as UnsubscribeResponse,
        // while a command such as "pong" finds no class and no deserialization is attempted.
        InboundSubscribeMessage message = type != null ? context.<InboundSubscribeMessage>deserialize(ido.args, type) : null;
        if (message == null) {
            throw new JsonParseException(String.format(Locale.US, "Could not parse json as InboundSubscribeMessage (%s): %s", type, json));
        }

        return message;
    }
}
