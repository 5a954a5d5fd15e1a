/*
 * Serializes a Playing message into its args form, built by Json.jsonArray from the playing field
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

class PlayingDataSerializer implements JsonSerializer<OutboundUmsMessage.Playing> {
    @Override
    public JsonElement serialize(final OutboundUmsMessage.Playing src,
                                 final Type typeOfSrc,
                                 final JsonSerializationContext context) {
        // JsonPrimitive takes the field directly, so playing must be a boolean, number, string or
        // character.
        return Json.jsonArray(new JsonPrimitive(src.playing));
    }
}
