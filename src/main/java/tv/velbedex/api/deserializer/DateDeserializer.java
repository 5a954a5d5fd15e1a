/*
 * Gson hook that turns a JSON number of epoch seconds into a Date.
 */
package tv.velbedex.api.deserializer;

import com.google.gson.JsonParseException;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.Date;

import javax.annotation.Nullable;

public class DateDeserializer implements JsonDeserializer<Date>
{
    @Override
    @Nullable
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        // the value is given in seconds
        return (json != null) ? new Date(json.getAsJsonPrimitive().getAsLong() * 1000L) : null;
    }

}
