/*
 * Serializes a Pong message into its args form, built by Json.jsonArray from the timestamp field
 * alone.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import tv.velbedex.json.Json;
import tv.velbedex.ums.OutboundUmsMessage;

public class PongDataSerializer implements JsonSerializer<OutboundUmsMessage.Pong> {
    @Override
    public JsonElement serialize(final OutboundUmsMessage.Pong src,
                                 final Type typeOfSrc,
                                 final JsonSerializationContext context) {
        // JsonPrimitive takes the field directly, so timestamp must be a boolean, number, string
        // or character.
        return Json.jsonArray(new JsonPrimitive(src.timestamp));
    }
}
