package tv.velbedex.ums.json.preprocessor;

import com.google.gson.JsonElement;

import java.util.List;

import quince.Function;

import tv.velbedex.json.Json;

public abstract class JsonPreprocessor {

    /**
     * Runs createTransformer() on whatever path() selects from the message. Subclasses supply both.
     */
    public final JsonElement apply(final JsonElement json) {
        return Json.transform(json, path(), createTransformer());
    }

    protected abstract List<? extends Json.PathElement> path();

    protected abstract Function<? super JsonElement, ? extends JsonElement> createTransformer();

}
