/*
 * Normalizes a module-info response by running seven nested preprocessors over the whole document,
 * in list order, each reshaping one spot under "data". The outer preprocessor has an empty path.
 * Its transformer feeds the current JSON through Json.transform once per nested preprocessor and
 * passes each result on to the next. Order matters: data is unwrapped from an array first, because
 * every later path walks keys below data. Stream entries also get their streams entries renamed
 * before a bare url string is wrapped into a new streams array.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

import javax.annotation.Nullable;

import quince.Function;
import quince.Objects;
import quince.UnmodifiableList;
import quince.UnmodifiableSet;
import quince.Verify;

import tv.velbedex.json.Json;
import tv.velbedex.json.JsonTransformer;

class ModuleInfoPreprocessor extends JsonPreprocessor {
    /**
     * Built once per instance. Every function from createTransformer walks this same list, and
     * each entry's transformer is created fresh on every pass.
     */
    private final List<? extends JsonPreprocessor> preprocessors = UnmodifiableList.of(new JsonPreprocessor[]{
            new JsonPreprocessor() {
                @Override
                protected List<? extends Json.PathElement> path() {
                    return UnmodifiableList.of(new Json.ObjectKey[]{Json.objectKey("data")});
                }

                @Override
                protected JsonTransformer createTransformer() {
                    return new JsonTransformer() {
                        @Override
                        public JsonElement transform(final JsonArray array) {
                            // Same rule as RejectPreprocessor: [{...}, ...] becomes its first
                            // object, while an empty array or one led by a non-object stays as it
                            // is.
                            return ((array.size() > 0) && (array.get(0) instanceof JsonObject))
                                    ? array.get(0).getAsJsonObject() : array;
                        }
                    };
                }
            },
            new JsonPreprocessor() {
                @Override
                protected List<? extends Json.PathElement> path() {
                    return UnmodifiableList.of(new Json.ObjectKey[]{Json.objectKey("data"), Json.objectKey("stream")});
                }

                @Override
                protected JsonTransformer createTransformer() {
                    return new JsonTransformer() {
                        @Override
                        protected JsonElement transform(final String string) {
                            // The string offline becomes boolean false; any other string, such as
                            // "abc", is rewrapped as the same string primitive.
                            return Objects.equal(string, "offline") ? new JsonPrimitive(false) : new JsonPrimitive(string);
                        }
                    };
                }
            },
            new JsonPreprocessor() {
                @Override
                protected List<? extends Json.PathElement> path() {
                    // Addresses each element of streams inside each element of stream, that is
                    // data.stream[*].streams[*].
                    return UnmodifiableList.of(new Json.PathElement[]{
                            Json.objectKey("data"), Json.objectKey("stream"), Json.allArrayIndices(),
                            Json.objectKey("streams"), Json.allArrayIndices()});
                }

                @Override
                protected JsonTransformer createTransformer() {
                    return new JsonTransformer() {
                        @Override
                        protected JsonElement transform(final JsonObject json) {
                            // Renames streamName to url, then mimetype to mimeType, in each
                            // streams entry. This runs before the next step, whose url check works
                            // one level up, on the stream entries themselves.
                            return Json.renameField(
                                    Json.renameField(json, "streamName", "url"),
                                    "mimetype", "mimeType");
                        }
                    };
                }
            },
            new JsonPreprocessor() {
                @Override
                protected List<? extends Json.PathElement> path() {
                    return UnmodifiableList.of(new Json.PathElement[]{
                            Json.objectKey("data"), Json.objectKey("stream"), Json.allArrayIndices()});
                }

                @Override
                protected JsonTransformer createTransformer() {
                    return new JsonTransformer() {
                        @Override
                        protected JsonElement transform(final JsonObject json) {
                            JsonObject result = json;
                            // A stream entry with a string url, such as {"url":"u"}, has that
                            // field passed to Json.updateField under the new key streams with the
                            // value [{"url":"u"}]. An absent or non-string url leaves the entry
                            // unchanged.
                            if (json.has("url")) {
                                final JsonElement url = json.get("url");
                                if ((url instanceof JsonPrimitive) && (url.getAsJsonPrimitive().isString())) {
                                    result = Json.updateField(result, "url", "streams",
                                            Json.jsonArray(Json.jsonObject("url", url)));
                                }
                            }
                            return result;
                        }
                    };
                }
            },
            new JsonPreprocessor() {
                @Override
                protected List<? extends Json.PathElement> path() {
                    return UnmodifiableList.of(new Json.ObjectKey[]{Json.objectKey("data"), Json.objectKey("meta")});
                }

                @Override
                protected JsonTransformer createTransformer() {
                    return new JsonTransformer() {
                        @Override
                        protected JsonElement transform(final JsonObject json) {
                            // filesize is renamed first so that it matches fileSize in the set
                            // given to Json.group, which collects fileSize, videoLength and date
                            // under recordedInfo.
                            return Json.group(Json.renameField(json, "filesize", "fileSize"), "recordedInfo",
                                    UnmodifiableSet.of(new String[]{"fileSize", "videoLength", "date"}));
                        }
                    };
                }
            },
            new JsonPreprocessor() {
                @Override
                protected List<? extends Json.PathElement> path() {
                    return UnmodifiableList.of(new Json.ObjectKey[]{Json.objectKey("data"), Json.objectKey("ageLock")});
                }

                @Override
                protected JsonTransformer createTransformer() {
                    return new JsonTransformer() {
                        @Override
                        protected JsonElement transform(final String minimumAge) {
                            // A string age lock such as "18" becomes {"minimumAge": "18"}, and the
                            // value stays a string.
                            return Json.jsonObject("minimumAge", new JsonPrimitive(minimumAge));
                        }
                    };
                }
            },
            new JsonPreprocessor() {
                @Override
                protected List<? extends Json.PathElement> path() {
                    return UnmodifiableList.of(new Json.ObjectKey[]{Json.objectKey("data"), Json.objectKey("chat")});
                }

                @Override
                protected JsonTransformer createTransformer() {
                    return new JsonTransformer() {
                        @Override
                        protected JsonElement transform(final JsonObject json) {
                            // Inside the data.chat object, a nested chat field is renamed
                            // chatSettings.
                            return Json.renameField(json, "chat", "chatSettings");
                        }
                    };
                }
            }});

    @Override
    protected List<? extends Json.PathElement> path() {
        // With the empty path, the function below receives the whole response.
        return UnmodifiableList.of();
    }

    @Override
    protected Function<JsonElement,JsonElement> createTransformer() {
        return new Function<JsonElement,JsonElement>() {
            @Override
            public JsonElement apply(final @Nullable JsonElement input) {
                // A null input fails verification here, before any nested step runs.
                JsonElement json = Verify.verifyNotNull(input);
                // json is reassigned on each pass, so each step sees the output of the step before
                // it.
                for (final JsonPreprocessor preprocessor : preprocessors) {
                    json = Json.transform(
                            json,
                            preprocessor.path(),
                            preprocessor.createTransformer());
                }
                return json;
            }
        };
    }
}
