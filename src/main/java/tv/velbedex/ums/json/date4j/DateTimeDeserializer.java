/*
 * Parses a JSON string into a date4j DateTime and tags it with the America/Los_Angeles zone.
 * Because the same zone is passed as both source and target, the parsed date and time fields stay
 * as they were.
 */
package tv.velbedex.ums.json.date4j;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import hirondelle.date4j.DateTime;

import java.lang.reflect.Type;
import java.util.TimeZone;

public class DateTimeDeserializer implements JsonDeserializer<DateTime> {

    private static final TimeZone TZ_LA = TimeZone.getTimeZone("America/Los_Angeles");

    @Override
    public DateTime deserialize(
            final JsonElement json,
            final Type typeOfT,
            final JsonDeserializationContext context
    ) throws JsonParseException {
        return new DateTime(json.getAsString())
                .changeTimeZone(TZ_LA, TZ_LA);
    }

}
