/*
 * Reads a content-access object in which the accessMode field decides the element type of the
 * accessList field. The mode is read first, then the list is deserialized as stream-access entries
 * of the matching kind, and both are passed to ContentAccess.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

import tv.velbedex.ums.InboundUmsMessage;

public class ContentAccessDeserializer implements JsonDeserializer<InboundUmsMessage.ContentAccess> {

    @Override
    public InboundUmsMessage.ContentAccess deserialize(final JsonElement json,
                                                       final Type type,
                                                       final JsonDeserializationContext context)
            throws JsonParseException {

        final JsonObject object = json.getAsJsonObject();

        final InboundUmsMessage.AccessMode accessMode =
                context.deserialize(object.get("accessMode"), InboundUmsMessage.AccessMode.class);

        final Type accessListType;
        // A missing accessMode deserializes to null, and switching on a null enum throws
        // NullPointerException rather than JsonParseException.
        switch (accessMode) {
            case DIRECT:
                // Each anonymous TypeToken captures the full generic list type, so the context
                // applies the registered stream-access deserializer to every element instead of
                // reading untyped maps.
                accessListType = new TypeToken<List<InboundUmsMessage.StreamAccessDirect>>() {}.getType();
                break;
            case INSERT:
                accessListType = new TypeToken<List<InboundUmsMessage.StreamAccessInsert>>() {}.getType();
                break;
            case APPEND:
                accessListType = new TypeToken<List<InboundUmsMessage.StreamAccessAppend>>() {}.getType();
                break;
            default:
                throw new IllegalStateException(
                        String.format(Locale.US, "AccessMode: %s is not supported currently.", accessMode.name()));
        }

        // The raw List holds whichever stream-access subtype the mode selected, and ContentAccess
        // receives it unchecked.
        final List accessList =
                context.deserialize(object.get("accessList"), accessListType);

        return new InboundUmsMessage.ContentAccess(accessList, accessMode);
    }
}
