/*
 * Collapses a subscribe message's "args" array to its first object, so args is handled as a single
 * object.
 */
package tv.velbedex.ums.json.preprocessor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import quince.UnmodifiableList;

import tv.velbedex.json.Json;
import tv.velbedex.json.JsonTransformer;

public class SubscribeMessagePreprocessor extends JsonPreprocessor {

    @Override
    protected List<? extends Json.PathElement> path() {
        return UnmodifiableList.of(Json.objectKey("args"));
    }

    @Override
    protected JsonTransformer createTransformer() {
        return new JsonTransformer() {
            @Override
            public JsonElement transform(final JsonArray array) {
                // Elements after the first are dropped. An empty array, or one whose first element
                // is not an object, is returned unchanged.
                return array.size() > 0 && array.get(0) instanceof JsonObject
                        ? array.get(0).getAsJsonObject()
                        : array;
            }
        };
    }

}
