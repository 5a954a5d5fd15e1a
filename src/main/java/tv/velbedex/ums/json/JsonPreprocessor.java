package tv.velbedex.ums.json;

import com.google.gson.JsonElement;

import java.util.List;

import quince.Function;

import tv.velbedex.json.Json;

/**
 * JSON response preprocessor
 */
abstract class JsonPreprocessor {
    /**
     * Apply preprocessor.
     * @param json Input JSON.
     * @return Result JSON.
     */
    public final JsonElement apply(final JsonElement json) {
        // path() and createTransformer() are called anew on every apply, so a transformer is never
        // shared between calls.
        return Json.transform(json, path(), createTransformer());
    }

    /** Determine path to replace. */
    protected abstract List<? extends Json.PathElement> path();

    /** Create JSON-to-JSON transformer. */
    protected abstract Function<? super JsonElement,? extends JsonElement> createTransformer();
}
