/*
 * Normalizes a subscribe response in two nested steps that run in order over the whole message.
 * The first collapses an "args" array to its first object. The second passes that object to
 * Json.ungroup with the "data" key and the names subchannelId, reason and errorCode. The second
 * transformer overrides only the object case, so it relies on the first step having already turned
 * the array into an object.
 */
package tv.velbedex.ums.json.preprocessor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import javax.annotation.Nullable;

import quince.Function;
import quince.UnmodifiableList;
import quince.UnmodifiableSet;
import quince.Verify;

import tv.velbedex.json.Json;
import tv.velbedex.json.JsonTransformer;

public class SubscribeResponsePreprocessor extends JsonPreprocessor {

    private static final String DATA = "data";

    /**
     * Applied in list order by createTransformer. Swapping the two entries would give Json.ungroup
     * the args array instead of an object.
     */
    private final List<? extends JsonPreprocessor> preprocessors = UnmodifiableList.of(

            new JsonPreprocessor() {
                @Override
                protected List<? extends Json.PathElement> path() {
                    return UnmodifiableList.of(Json.objectKey("args"));
                }

                @Override
                protected JsonTransformer createTransformer() {
                    return new JsonTransformer() {
                        @Override
                        public JsonElement transform(final JsonArray array) {
                            // Only a non-empty array whose first element is an object is
                            // collapsed, so [{"data":{}}] becomes {"data":{}}. An empty array is
                            // left as it is.
                            return array.size() > 0 && array.get(0) instanceof JsonObject
                                    ? array.get(0).getAsJsonObject()
                                    : array;
                        }
                    };
                }
            },

            new JsonPreprocessor() {
                @Override
                protected List<? extends Json.PathElement> path() {
                    return UnmodifiableList.of(Json.objectKey("args"));
                }

                @Override
                protected Function<? super JsonElement, ? extends JsonElement> createTransformer() {
                    return new JsonTransformer() {
                        @Override
                        protected JsonElement transform(final JsonObject object) {
                            // DATA names the member under args that is passed to Json.ungroup. The
                            // set lists the three field names handed along with it.
                            return Json.ungroup(object, DATA, UnmodifiableSet.of("subchannelId", "reason", "errorCode"));
                        }
                    };
                }
            }
    );

    @Override
    protected List<? extends Json.PathElement> path() {
        // An empty path hands the whole message to the function below, and each nested entry
        // supplies its own "args" path.
        return UnmodifiableList.of();
    }


    @Override
    protected Function<JsonElement, JsonElement> createTransformer() {
        return new Function<JsonElement, JsonElement>() {
            @Override
            public JsonElement apply(@Nullable final JsonElement json) {
                // A null input stops here, before either nested step runs.
                JsonElement result = Verify.verifyNotNull(json);
                for (final JsonPreprocessor preprocessor : preprocessors) {
                    // Each step works on the previous step's output, with a transformer created
                    // fresh for this call.
                    result = Json.transform(result, preprocessor.path(), preprocessor.createTransformer());
                }
                return result;
            }
        };
    }

}
