/*
 * Gson hook that turns a JSON string into a DescriptionLink.Type, leaving the text-to-constant
 * mapping to DescriptionLink.Type.from.
 */
package tv.velbedex.api.deserializer;

import com.google.gson.JsonParseException;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import tv.velbedex.api.data.DescriptionLink;

public class DescriptionLinkTypeDeserializer implements JsonDeserializer<DescriptionLink.Type>
{
    @Override
    public DescriptionLink.Type deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        return DescriptionLink.Type.from(json.getAsString());
    }

}
