/*
 * Reads a JSON string in year-month-day form as a Joda LocalDate.
 */
package tv.velbedex.ums.json.joda;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LocalDateDeserializer implements JsonDeserializer<LocalDate> {

    /**
     * Joda formatters are immutable, so a single instance can serve every call.
     */
    private final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    @Override
    public LocalDate deserialize(
            final JsonElement json,
            final Type typeOfT,
            final JsonDeserializationContext context
    ) throws JsonParseException {
        // Input that does not match yyyy-MM-dd, such as a value with a time part, makes
        // parseLocalDate throw IllegalArgumentException.
        return formatter.parseLocalDate(json.getAsString());
    }

}
