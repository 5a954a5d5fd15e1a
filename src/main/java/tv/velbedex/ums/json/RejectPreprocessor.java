/*
 * Reject-response preprocessor that unwraps a "data" array to its first element when that element
 * is an object.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import quince.UnmodifiableList;

import tv.velbedex.json.Json;
import tv.velbedex.json.JsonTransformer;

class RejectPreprocessor extends JsonPreprocessor {
    @Override
    protected List<? extends Json.PathElement> path() {
        return UnmodifiableList.of(new Json.ObjectKey[]{Json.objectKey("data")});
    }

    @Override
    protected JsonTransformer createTransformer() {
        return new JsonTransformer() {
            @Override
            public JsonElement transform(final JsonArray array) {
                // [{"a":1},{"b":2}] becomes {"a":1}. Empty arrays and arrays led by a primitive,
                // array or null come back unchanged.
                return ((array.size() > 0) && (array.get(0) instanceof JsonObject))
                        ? array.get(0).getAsJsonObject() : array;
            }
        };
    }
}
