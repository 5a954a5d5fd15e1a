/*
 * Rewrites an accept message so that its "args" member is an empty object, whatever args held
 * before.
 */
package tv.velbedex.ums.json.preprocessor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import quince.UnmodifiableList;

import tv.velbedex.json.Json;
import tv.velbedex.json.JsonTransformer;

public class AcceptPreprocessor extends JsonPreprocessor {

    @Override
    protected List<? extends Json.PathElement> path() {
        // An empty path hands the whole message object to the transformer below.
        return UnmodifiableList.of();
    }

    @Override
    protected JsonTransformer createTransformer() {
        return new JsonTransformer() {

            @Override
            public JsonElement transform(JsonObject object) {
                final JsonObject result = Json.cloneJson(object);
                // JsonObject.add overwrites an existing "args" key, so any incoming arguments are
                // dropped.
                result.add("args", new JsonObject());
                return result;
            }

        };
    }

}
