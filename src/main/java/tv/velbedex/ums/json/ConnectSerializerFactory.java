/*
 * Gson factory that writes a Connect message, or any subclass of it, as the tree Gson would
 * otherwise produce, wrapped by Json.jsonArray. For every other type create returns null, so Gson
 * asks the next factory instead. Connect messages can only be written through this adapter, not
 * read.
 */
package tv.velbedex.ums.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import javax.annotation.Nullable;

import tv.velbedex.json.Json;
import tv.velbedex.ums.OutboundUmsMessage;

class ConnectSerializerFactory implements TypeAdapterFactory {
    @Override
    @Nullable
    public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
        TypeAdapter<T> result = null;
        if (OutboundUmsMessage.Connect.class.isAssignableFrom(type.getRawType())) {
            // getDelegateAdapter skips this factory, so the delegate is the adapter Gson would use
            // without it. Calling gson.getAdapter here would return this same adapter and recurse
            // on every write.
            final TypeAdapter<OutboundUmsMessage.Connect> delegateAdapter =
                    gson.getDelegateAdapter(this, TypeToken.get(OutboundUmsMessage.Connect.class));
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

            // The cast is unchecked because T is only known to be assignable to Connect, while the
            // adapter accepts any Connect.
            @SuppressWarnings("unchecked")
            final TypeAdapter<T> t = (TypeAdapter<T>) new ConnectTypeAdapter(delegateAdapter, elementAdapter);
            result = t;
        }
        return result;
    }

    static final class ConnectTypeAdapter extends TypeAdapter<OutboundUmsMessage.Connect> {
        final TypeAdapter<OutboundUmsMessage.Connect> delegateAdapter;
        private final TypeAdapter<JsonElement> elementAdapter;

        private ConnectTypeAdapter(final TypeAdapter<OutboundUmsMessage.Connect> delegateAdapter,
                                   final TypeAdapter<JsonElement> elementAdapter) {
            this.delegateAdapter = delegateAdapter;
            this.elementAdapter = elementAdapter;
        }

        @Override
        public final void write(final JsonWriter out, final OutboundUmsMessage.Connect value) throws IOException {
            // The value is first built as a tree so that it can be wrapped before the JsonElement
            // adapter streams it to the writer.
            final JsonElement jsonElement = delegateAdapter.toJsonTree(value);
            final JsonElement tree = Json.jsonArray(jsonElement);
            elementAdapter.write(out, tree);
        }

        @Override
        public final OutboundUmsMessage.Connect read(final JsonReader in) throws IOException {
            // Reading is not supported, and any attempt to read a Connect through this Gson
            // instance throws.
            throw new UnsupportedOperationException();
        }
    }
}
