/*
 * Gson hook that turns a JSON string value into a Component by passing the element's string form
 * to Component.from, so the mapping from text to Component lives entirely in Component.
 */
package tv.velbedex.api.deserializer;

import com.google.gson.JsonParseException;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import tv.velbedex.api.data.Component;

public class ComponentDeserializer implements JsonDeserializer<Component>
{
    @Override
    public Component deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        return Component.from(json.getAsString());
    }

}
