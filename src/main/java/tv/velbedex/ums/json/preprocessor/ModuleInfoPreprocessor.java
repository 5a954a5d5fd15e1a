/*
 * Reshapes a module-info message before it is bound to model classes. It runs a fixed list of
 * nested preprocessors over the whole message, one after another, each aiming a small transformer
 * at one path under "args". The first entry turns an "args" array into its first object, and every
 * later path begins with the "args" object key, so that entry must come first. Several later
 * entries rename keys that the next entry's path then uses, so the list order is binding.
 */
package tv.velbedex.ums.json.preprocessor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

import javax.annotation.Nullable;

import quince.Function;
import quince.UnmodifiableList;
import quince.UnmodifiableSet;
import quince.Verify;

import tv.velbedex.json.Json;
import tv.velbedex.json.JsonTransformer;

public class ModuleInfoPreprocessor extends JsonPreprocessor {

    /**
     * This key is renamed both directly under cdnConfig and inside the cdnProviders entries.
     */
    private static final String DATA = "data";

    /**
     * The entries run in list order from createTransformer. Later paths assume the renames made by
     * earlier entries. For example, the tracks entry matches only after "mp4/segmented" has become
     * "mp4Segmented" and "streams" has become "tracks".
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
                            // collapsed. For example, [{"a":1},{"b":2}] becomes {"a":1}, and the
                            // rest is dropped. An empty array, or one starting with a primitive,
                            // is returned unchanged.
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
                    // This path and every later one need args to be an object, which the previous
                    // entry provides.
                    return UnmodifiableList.of(Json.objectKey("args"), Json.objectKey("stream"), Json.objectKey("streamFormats"));
                }

                @Override
                protected Function<? super JsonElement, ? extends JsonElement> createTransformer() {
                    return new JsonTransformer() {
                        @Override
                        protected JsonElement transform(final JsonObject object) {
                            // The nested calls apply three renames in turn. They turn keys
                            // containing a slash into plain names, so later paths can address
                            // "mp4Segmented" as an ordinary object key.
                            return Json.renameField(
                                    Json.renameField(
                                            Json.renameField(object, "hls/improved", "hlsImproved"),
                                            "hls/rfc", "hlsRfc"),
                                    "mp4/segmented", "mp4Segmented");
                        }
                    };
                }
            },

            new JsonPreprocessor() {
                @Override
                protected List<? extends Json.PathElement> path() {
                    // This path uses the "mp4Segmented" name produced by the previous entry.
                    return UnmodifiableList.of(Json.objectKey("args"), Json.objectKey("stream"), Json.objectKey("streamFormats"), Json.objectKey("mp4Segmented"));
                }

                @Override
                protected Function<? super JsonElement, ? extends JsonElement> createTransformer() {
                    return new JsonTransformer() {
                        @Override
                        protected JsonElement transform(final JsonObject object) {
                            // Renaming "streams" to "tracks" here is what lets the next entry's
                            // path match.
                            return Json.renameField(
                                    Json.renameField(object, "chunkTime", "chunkTargetDurationMillis"),
                                    "streams", "tracks");
                        }
                    };
                }
            },

            new JsonPreprocessor() {
                @Override
                protected List<? extends Json.PathElement> path() {
                    // This path depends on both earlier renames: "mp4Segmented" from the
                    // streamFormats entry and "tracks" from the entry just before.
                    return UnmodifiableList.of(
                            Json.objectKey("args"), Json.objectKey("stream"), Json.objectKey("streamFormats"), Json.objectKey("mp4Segmented"),
                            Json.objectKey("tracks"), Json.allArrayIndices()
                    );
                }

                @Override
                protected Function<? super JsonElement, ? extends JsonElement> createTransformer() {
                    return new JsonTransformer() {
                        @Override
                        protected JsonElement transform(final JsonObject object) {
                            return Json.renameField(object, "default", "isDefault");
                        }
                    };
                }
            },

            new JsonPreprocessor() {
                @Override
                protected List<? extends Json.PathElement> path() {
                    return UnmodifiableList.of(Json.objectKey("args"), Json.objectKey("meta"));
                }

                @Override
                protected JsonTransformer createTransformer() {
                    return new JsonTransformer() {
                        @Override
                        protected JsonElement transform(final JsonObject object) {
                            // The rename runs before Json.group so that the grouped key set, which
                            // lists "fileSize" and not "filesize", matches the renamed field.
                            return Json.group(
                                    Json.renameField(object, "filesize", "fileSize"),
                                    "recordedInfo",
                                    UnmodifiableSet.of("fileSize", "videoLength", "date", "originalDate", "dateUtcTs", "originalDateUtcTs")
                            );
                        }
                    };
                }
            },

            new JsonPreprocessor() {
                @Override
                protected List<? extends Json.PathElement> path() {
                    return UnmodifiableList.of(Json.objectKey("args"), Json.objectKey("ageLock"));
                }

                @Override
                protected JsonTransformer createTransformer() {
                    return new JsonTransformer() {
                        @Override
                        protected JsonElement transform(final String value) {
                            // Only the String case is overridden here. A string ageLock becomes an
                            // object, so "18" turns into {"minimumAge":"18"}. The value stays a
                            // JSON string because it is wrapped as a string primitive.
                            return Json.jsonObject("minimumAge", new JsonPrimitive(value));
                        }
                    };
                }
            },

            new JsonPreprocessor() {
                @Override
                protected List<? extends Json.PathElement> path() {
                    return UnmodifiableList.of(Json.objectKey("args"), Json.objectKey("chat"));
                }

                @Override
                protected JsonTransformer createTransformer() {
                    return new JsonTransformer() {
                        @Override
                        protected JsonElement transform(final JsonObject object) {
                            // The key renamed is the "chat" key nested inside args.chat, so the
                            // result has the form args.chat.chatSettings.
                            return Json.renameField(object, "chat", "chatSettings");
                        }
                    };
                }
            },

            new JsonPreprocessor() {
                @Override
                protected List<? extends Json.PathElement> path() {
                    return UnmodifiableList.of(Json.objectKey("args"), Json.objectKey("cdnConfig"));
                }

                @Override
                protected Function<? super JsonElement, ? extends JsonElement> createTransformer() {
                    return new JsonTransformer() {
                        @Override
                        protected JsonElement transform(final JsonObject object) {
                            // This must run before the two cdnProviders entries below, because
                            // their paths use the "cdnProviders" name made here.
                            return Json.renameField(object, DATA, "cdnProviders");
                        }
                    };
                }
            },

            new JsonPreprocessor() {
                @Override
                protected List<? extends Json.PathElement> path() {
                    return UnmodifiableList.of(Json.objectKey("args"), Json.objectKey("cdnConfig"), Json.objectKey("cdnProviders"), Json.allArrayIndices());
                }

                @Override
                protected Function<? super JsonElement, ? extends JsonElement> createTransformer() {
                    return new JsonTransformer() {
                        @Override
                        protected JsonElement transform(final JsonObject object) {
                            // Produces the "cdnLocations" key that the next entry's path needs. It
                            // also renames "useBestSite" in the same provider object.
                            return Json.renameField(Json.renameField(object, DATA, "cdnLocations"), "useBestSite", "useBestServer");
                        }
                    };
                }
            },

            new JsonPreprocessor() {
                @Override
                protected List<? extends Json.PathElement> path() {
                    // Reaches cdnLocations inside the cdnProviders array elements. It relies on
                    // both earlier cdnConfig renames having already run.
                    return UnmodifiableList.of(
                            Json.objectKey("args"), Json.objectKey("cdnConfig"), Json.objectKey("cdnProviders"), Json.allArrayIndices(),
                            Json.objectKey("cdnLocations"), Json.allArrayIndices()
                    );
                }

                @Override
                protected Function<? super JsonElement, ? extends JsonElement> createTransformer() {
                    return new JsonTransformer() {
                        @Override
                        protected JsonElement transform(final JsonObject object) {
                            return Json.renameField(object, "sites", "cdnServers");
                        }
                    };
                }
            }
    );

    @Override
    protected List<? extends Json.PathElement> path() {
        // An empty path hands the whole message to the function below. The nested entries each
        // carry their own path.
        return UnmodifiableList.of();
    }

    @Override
    protected Function<JsonElement, JsonElement> createTransformer() {
        return new Function<JsonElement, JsonElement>() {
            @Override
            public JsonElement apply(@Nullable final JsonElement json) {
                // A null input stops here, before any nested step sees it.
                JsonElement result = Verify.verifyNotNull(json);
                for (final JsonPreprocessor preprocessor : preprocessors) {
                    // Each step gets the previous step's output. This repeats what
                    // JsonPreprocessor.apply does for one preprocessor: it transforms at path()
                    // with a freshly created transformer.
                    result = Json.transform(result, preprocessor.path(), preprocessor.createTransformer());
                }
                return result;
            }
        };
    }
}
