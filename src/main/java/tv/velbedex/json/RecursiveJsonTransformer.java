/*
 * Overrides the container hooks so that arrays and objects are rebuilt with apply run on every
 * child, which carries leaf overrides to every depth; a subclass with no overrides yields a deep
 * copy.
 */
package tv.velbedex.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public abstract class RecursiveJsonTransformer extends JsonTransformer {
	@Override
	protected JsonElement transform(JsonArray array) {
		JsonArray newInstance = new JsonArray();
		for (JsonElement el : array) {
			newInstance.add(apply(el));
		}
		return newInstance;
	}

	@Override
	protected JsonElement transform(JsonObject object) {
		JsonObject newInstance = new JsonObject();
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			newInstance.add(entry.getKey(), apply(entry.getValue()));
		}
		return newInstance;
	}
}
