/*
 * Dispatches a JSON element by its runtime kind to an overridable hook, so a subclass overrides
 * only the kinds it needs. By default, arrays, objects and JsonNull are returned as the same
 * instance, while booleans, numbers and strings are rebuilt as new primitives holding the same
 * value.
 */
package tv.velbedex.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Locale;

import javax.annotation.Nullable;

import quince.Function;

public abstract class JsonTransformer implements Function<JsonElement, JsonElement> {
    protected JsonElement transform(JsonArray array) {
        return array;
    }

    protected JsonElement transform(JsonNull jsonNull) {
        return jsonNull;
    }

    protected JsonElement transform(JsonObject object) {
        return object;
    }

    protected JsonElement transform(String s) {
        return new JsonPrimitive(s);
    }

    protected JsonElement transform(Number value) {
        return new JsonPrimitive(value);
    }

    protected JsonElement transform(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public final JsonElement apply(@Nullable JsonElement json) {
        if (json == null) {
            return null;
        } else if (json instanceof JsonArray) {
            return transform(json.getAsJsonArray());
        } else if (json instanceof JsonNull) {
            if (json instanceof JsonNull) {
                return transform((JsonNull) json);
            } else
                throw new IllegalStateException("Not a JSON Null: " + json);
        } else if (json instanceof JsonObject) {
            return transform(json.getAsJsonObject());
        } else {
            if (json instanceof JsonPrimitive) {
                JsonPrimitive primitive = json.getAsJsonPrimitive();
                if (primitive.isBoolean()) {
                    return transform(primitive.getAsBoolean());
                }
                if (primitive.isNumber()) {
                    return transform(primitive.getAsNumber());
                }
                if (primitive.isString()) {
                    return transform(primitive.getAsString());
                }
            }
            throw new IllegalStateException(String.format(Locale.US, "Encountered unknown json value: %s", json instanceof JsonPrimitive));
        }
    }
}
