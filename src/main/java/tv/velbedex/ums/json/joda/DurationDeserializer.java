/*
 * Reads a JSON number of seconds, which may have a fraction, as a Joda Duration.
 */
package tv.velbedex.ums.json.joda;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.joda.time.Duration;

public class DurationDeserializer implements JsonDeserializer<Duration> {

    @Override
    public Duration deserialize(
            final JsonElement json,
            final Type typeOfT,
            final JsonDeserializationContext context
    ) throws JsonParseException {
        // The product is truncated toward zero by the cast. For example, 1.25 gives 1250 ms, and
        // 0.0015 gives 1 ms.
        return Duration.millis((long) (json.getAsDouble() * 1000));
    }

}
