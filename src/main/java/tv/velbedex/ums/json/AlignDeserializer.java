/*
 * Turns a JSON number into a logo alignment for Gson. It looks the number up with valueForPosition
 * and fails the parse when no alignment has that position.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Locale;

import quince.Optional;

import tv.velbedex.ums.InboundUmsMessage;

public class AlignDeserializer implements JsonDeserializer<InboundUmsMessage.Logo.Align> {

    @Override
    public InboundUmsMessage.Logo.Align deserialize(final JsonElement json,
                                                    final Type type,
                                                    final JsonDeserializationContext context)
            throws JsonParseException {
        final Optional<InboundUmsMessage.Logo.Align> createJson =
                InboundUmsMessage.Logo.Align.valueForPosition(json.getAsInt());
        // An empty result means the integer matches no known position, and throwing here keeps a
        // null alignment out of the message. Input that is not a number fails earlier, inside
        // getAsInt.
        if (!createJson.isPresent()) {
            throw new JsonParseException(String.format(Locale.US, "invalid logo align position: %s", json));
        }

        return createJson.get();
    }
}
