/*
 * Serializes a Seek message into its args form, built by Json.jsonArray from fromSeconds followed
 * by toSeconds. The order of those two fields in the args is fixed by this call.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import tv.velbedex.json.Json;
import tv.velbedex.ums.OutboundUmsMessage;

class SeekDataSerializer implements JsonSerializer<OutboundUmsMessage.Seek> {
    @Override
    public JsonElement serialize(final OutboundUmsMessage.Seek src,
                                 final Type typeOfSrc,
                                 final JsonSerializationContext context) {
        return Json.jsonArray(new JsonPrimitive(src.fromSeconds), new JsonPrimitive(src.toSeconds));
    }
}
