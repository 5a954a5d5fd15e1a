/*
 * Ping-reply preprocessor: a "data" array led by a number becomes an object holding that number
 * under "timestamp". Any other array is returned as it came.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

import quince.UnmodifiableList;

import tv.velbedex.json.Json;
import tv.velbedex.json.JsonTransformer;

class PingPreprocessor extends JsonPreprocessor {
    @Override
    protected List<? extends Json.PathElement> path() {
        return UnmodifiableList.of(new Json.ObjectKey[]{Json.objectKey("data")});
    }

    @Override
    protected JsonTransformer createTransformer() {
        return new JsonTransformer() {
            @Override
            public JsonElement transform(final JsonArray data) {
                JsonElement result = data;
                // For example, data [1234, "x"] becomes {"timestamp": 1234}, and elements after
                // the first are dropped. An empty array or one led by a non-primitive stays as is.
                if ((data.size() > 0) && (data.get(0) instanceof JsonPrimitive)) {
                    final JsonPrimitive timestamp = data.get(0).getAsJsonPrimitive();
                    // A string primitive such as "1234" fails isNumber, so data is left unchanged.
                    if (timestamp.isNumber()) {
                        final JsonObject pong = new JsonObject();
                        pong.add("timestamp", timestamp);
                        result = pong;
                    }
                }
                return result;
            }
        };
    }
}
