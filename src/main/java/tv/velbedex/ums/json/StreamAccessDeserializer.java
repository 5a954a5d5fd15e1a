/*
 * Turns three kinds of stream-access messages into InboundUmsMessage value objects. Each nested
 * Gson deserializer first reads the object under the message's top-level "data" key through the
 * shared unwrapStreamAccessData helper. It then passes single string fields to the Gson context.
 * The nested classes are registered one per target type and share no state.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import tv.velbedex.ums.InboundUmsMessage;

final class StreamAccessDeserializer {

    /**
     * The private constructor means this class only holds the nested deserializers and the helper.
     */
    private StreamAccessDeserializer() {
    }

    static final class Insert implements JsonDeserializer<InboundUmsMessage.StreamAccessInsert> {

        @Override
        public final InboundUmsMessage.StreamAccessInsert deserialize(
                final JsonElement json,
                final Type typeOfT,
                final JsonDeserializationContext context
        ) throws JsonParseException {
            // JsonObject.get returns null when "path" is absent, and that null value goes to the
            // context as is.
            final String path = context.deserialize(unwrapStreamAccessData(json).get("path"), String.class);
            return new InboundUmsMessage.StreamAccessInsert(path);
        }

    }

    static final class Direct implements JsonDeserializer<InboundUmsMessage.StreamAccessDirect> {

        @Override
        public final InboundUmsMessage.StreamAccessDirect deserialize(
                final JsonElement json,
                final Type typeOfT,
                final JsonDeserializationContext context
        ) throws JsonParseException {
            // The data object is unwrapped once, and both fields are read from it.
            final JsonObject data = unwrapStreamAccessData(json);
            final String provider = context.deserialize(data.get("provider"), String.class);
            final String url = context.deserialize(data.get("url"), String.class);
            return new InboundUmsMessage.StreamAccessDirect(provider, url);
        }

    }

    static final class Append implements JsonDeserializer<InboundUmsMessage.StreamAccessAppend> {

        @Override
        public final InboundUmsMessage.StreamAccessAppend deserialize(
                final JsonElement json,
                final Type typeOfT,
                final JsonDeserializationContext context
        ) throws JsonParseException {
            // The shape is the same as in Direct, with "parameter" read in place of "provider".
            final JsonObject data = unwrapStreamAccessData(json);
            final String parameter = context.deserialize(data.get("parameter"), String.class);
            final String url = context.deserialize(data.get("url"), String.class);
            return new InboundUmsMessage.StreamAccessAppend(parameter, url);
        }

    }

    /**
     * The input must be a JSON object whose "data" member is an object. For example,
     * {"data":{"url":"u"}} yields {"url":"u"}. A non-object input makes getAsJsonObject throw. An
     * absent "data" key yields null, and the caller's next get call then fails.
     */
    static JsonObject unwrapStreamAccessData(final JsonElement json) {
        return json.getAsJsonObject().getAsJsonObject("data");
    }

}
