/*
 * Gson deserializer that reads a JSON string in year-month-day hour:minute:second form and returns
 * a Joda DateTime in the zone Java resolves for the ID PST.
 */
package tv.velbedex.ums.json.joda;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * JSON deserializer for Joda's DateTime.
 */
public class DateTimeDeserializer implements JsonDeserializer<DateTime> {
    private final DateTimeZone pst = DateTimeZone.forTimeZone(TimeZone.getTimeZone("PST"));
    /**
     * Joda formatters are immutable, so this one field serves every call.
     */
    private final DateTimeFormatter formatter = DateTimeFormat.forPattern("YYYY-MM-dd HH:mm:ss").withZone(pst);

    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // getAsString fails on objects and arrays, and text that does not match the pattern makes
        // parseDateTime throw IllegalArgumentException.
        return formatter.parseDateTime(json.getAsString());
    }
}
