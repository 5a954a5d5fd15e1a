/*
 * Rewrites a ping message whose "args" array starts with a number into an object holding that
 * number as "timestamp". For example, [12345, "x"] becomes {"timestamp":12345}, and the later
 * elements are dropped.
 */
package tv.velbedex.ums.json.preprocessor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

import quince.UnmodifiableList;

import tv.velbedex.json.Json;
import tv.velbedex.json.JsonTransformer;

public class PingPreprocessor extends JsonPreprocessor {

    @Override
    protected List<? extends Json.PathElement> path() {
        return UnmodifiableList.of(Json.objectKey("args"));
    }

    @Override
    protected JsonTransformer createTransformer() {
        return new JsonTransformer() {
            @Override
            public JsonElement transform(final JsonArray array) {
                JsonElement result = array;
                // An empty array is returned unchanged. So is an array whose first element is an
                // object, an array, a string or a boolean.
                if (array.size() > 0 && array.get(0) instanceof JsonPrimitive) {
                    final JsonPrimitive timestamp = array.get(0).getAsJsonPrimitive();
                    if (timestamp.isNumber()) {
                        final JsonObject object = new JsonObject();
                        result = object;
                        object.add("timestamp", timestamp);
                    }
                }
                return result;
            }
        };
    }
}
