/*
 * Serializes a Stats message into its args form, built by Json.jsonArray from its stat object.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import tv.velbedex.json.Json;
import tv.velbedex.ums.OutboundUmsMessage;

class StatsDataSerializer implements JsonSerializer<OutboundUmsMessage.Stats> {
    @Override
    public JsonElement serialize(final OutboundUmsMessage.Stats src,
                                 final Type typeOfSrc,
                                 final JsonSerializationContext context) {
        // Unlike the other args serializers, this one serializes its field through the context, so
        // the stat object's own fields and any adapters registered for its type decide its JSON.
        return Json.jsonArray(context.serialize(src.statObject));
    }
}
