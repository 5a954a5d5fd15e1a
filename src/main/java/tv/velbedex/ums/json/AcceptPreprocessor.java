/*
 * Accept-response preprocessor with an empty path, so it rewrites the root object: it returns a
 * copy of the response whose "data" is an empty object.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import quince.UnmodifiableList;

import tv.velbedex.json.Json;
import tv.velbedex.json.JsonTransformer;

class AcceptPreprocessor extends JsonPreprocessor {
    @Override
    protected List<? extends Json.PathElement> path() {
        return UnmodifiableList.of();
    }

    @Override
    protected JsonTransformer createTransformer() {
        return new JsonTransformer() {
            @Override
            public JsonElement transform(final JsonObject json) {
                // Edits the copy from Json.cloneJson instead of the input; JsonObject.add replaces
                // any "data" value already present.
                final JsonObject result = Json.cloneJson(json);
                result.add("data", new JsonObject());
                return result;
            }
        };
    }
}
