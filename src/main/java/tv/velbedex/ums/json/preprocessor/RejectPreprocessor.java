/*
 * Collapses a reject message's "args" array to its first object, as in the example above.
 * Afterwards args is the single object holding action, channelId, auth and subchannelId, not a
 * one-element array.
 */
package tv.velbedex.ums.json.preprocessor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import quince.UnmodifiableList;

import tv.velbedex.json.Json;
import tv.velbedex.json.JsonTransformer;

/**
 * Reject message, e.g.:
 * {
 * "cmd": "subscribe.reject",
 * "args": [
 * {
 * "action": "join",
 * "channelId": 1,
 * "auth": {
 * "hmac": "HMAC_PLACEHOLDER",
 * "timestamp": 1424604910
 * },
 * "subchannelId": "b0c43c54d69af8529d59fcc3e227ffa0d4632bb0"
 * }
 * ]
 * }
 */
public class RejectPreprocessor extends JsonPreprocessor {

    @Override
    protected List<? extends Json.PathElement> path() {
        return UnmodifiableList.of(Json.objectKey("args"));
    }

    @Override
    protected JsonTransformer createTransformer() {
        return new JsonTransformer() {
            @Override
            public JsonElement transform(final JsonArray array) {
                // Only a non-empty array whose first element is an object is collapsed, and any
                // further elements are discarded. An empty array, or one starting with a
                // primitive, stays an array.
                return array.size() > 0 && array.get(0) instanceof JsonObject
                        ? array.get(0).getAsJsonObject()
                        : array;
            }
        };
    }

}
