/*
 * Converts Guava Optional values to and from JSON arrays: a present value becomes a one-element
 * array and an absent one an empty array. Both directions read the element type from the first
 * type argument of the Optional, so the Type passed in must be a ParameterizedType.
 */
package tv.velbedex.utils.gson;

import com.google.common.base.Optional;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

@SuppressWarnings({"unchecked", "rawtypes" })
public class GsonOptionalAdapter implements JsonDeserializer<Optional<?>>, JsonSerializer<Optional<?>>
{
	@Override
	public Optional<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
	{
		JsonArray array = json.getAsJsonArray();
		// Elements after the first are ignored, and an empty array gives absent.
		if (array.size() > 0)
		{
			JsonElement obj = array.get(0);
			Object deserialize = context.deserialize(obj, ((ParameterizedType) typeOfT).getActualTypeArguments()[0]);
			// fromNullable turns a null result into absent instead of throwing.
			return Optional.fromNullable(deserialize);
		}
		return Optional.absent();
	}

	@Override
	public JsonElement serialize(Optional<?> src, Type typeOfSrc, JsonSerializationContext context)
	{
		JsonArray jsonArray = new JsonArray();
		if (src.isPresent())
		{
			JsonElement serialize = context.serialize(src.get(), ((ParameterizedType) typeOfSrc).getActualTypeArguments()[0]);
			jsonArray.add(serialize);
		}
		return jsonArray;
	}
}
