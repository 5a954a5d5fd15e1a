/*
 * Reads a JSON integer as a Joda Years period. For example, 18 becomes Years.years(18).
 */
package tv.velbedex.ums.json.joda;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.joda.time.Years;

public class YearsDeserializer implements JsonDeserializer<Years> {

    @Override
    public Years deserialize(
            final JsonElement json,
            final Type typeOfT,
            final JsonDeserializationContext context
    ) throws JsonParseException {
        return Years.years(json.getAsInt());
    }

}
