/*
 * Gson hook that turns a JSON string into a TabType by passing the element's string form to
 * TabType.from.
 */
package tv.velbedex.api.deserializer;

import com.google.gson.JsonParseException;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import tv.velbedex.api.data.design.TabType;

public class TabTypeDeserializer implements JsonDeserializer<TabType>
{
    @Override
    public TabType deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        return TabType.from(json.getAsString());
    }

}
