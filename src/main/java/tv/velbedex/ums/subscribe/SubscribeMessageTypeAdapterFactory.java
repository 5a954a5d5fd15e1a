/*
 * Gson factory that gives SubscribeMessage an adapter translating between the field name
 * subChannelId and the wire key subchannelId. Writing serializes through the delegate adapter,
 * renames the key and passes the result of Json.jsonArray to the JSON element adapter. Reading
 * reads a JSON element, requires it to be an object, renames the key back and lets the delegate
 * build the message.
 */
package tv.velbedex.ums.subscribe;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import javax.annotation.Nullable;

import tv.velbedex.json.Json;

class SubscribeMessageTypeAdapterFactory implements TypeAdapterFactory {

    @SuppressWarnings({"RedundantCast", "unchecked"})
    @Override
    @Nullable
    public <T> TypeAdapter<T> create( Gson gson, TypeToken<T> type ) {
        TypeAdapter<T> adapter = null;
        // Returning null for any other type tells Gson to try the next factory.
        if ( SubscribeMessage.class.isAssignableFrom( type.getRawType() ) ) {
            // The delegate is the adapter Gson would pick if this factory were skipped, so this
            // factory does not end up wrapping its own adapter.
            TypeAdapter<SubscribeMessage> msgAdapter = gson.getDelegateAdapter( this, TypeToken.get( SubscribeMessage.class ) );
            TypeAdapter<JsonElement> elementAdapter = gson.getAdapter( JsonElement.class );
            adapter = (TypeAdapter<T>) new SubscribeMessageTypeAdapter( msgAdapter, elementAdapter );
        }
        return adapter;
    }

    static final class SubscribeMessageTypeAdapter extends TypeAdapter<SubscribeMessage> {

        final TypeAdapter<SubscribeMessage> delegateAdapter;
        private final TypeAdapter<JsonElement> elementAdapter;

        private SubscribeMessageTypeAdapter( TypeAdapter<SubscribeMessage> delegateAdapter, TypeAdapter<JsonElement> elementAdapter ) {
            this.delegateAdapter = delegateAdapter;
            this.elementAdapter = elementAdapter;
        }

        @Override
        public final void write( JsonWriter out, SubscribeMessage value ) throws IOException {
            JsonObject object = delegateAdapter.toJsonTree( value ).getAsJsonObject();
            object = Json.renameField( object, "subChannelId", "subchannelId" );
            elementAdapter.write( out, Json.jsonArray( object ) );
        }

        @Override
        public final SubscribeMessage read( JsonReader in ) throws IOException {
            JsonElement tree = elementAdapter.read( in );
            // getAsJsonObject throws IllegalStateException when the element is not an object, so
            // the arguments must reach this adapter as an object; for example {"subchannelId":7}
            // yields a message whose subChannelId is 7.
            JsonObject object = tree.getAsJsonObject();
            object = Json.renameField( object, "subchannelId", "subChannelId" );
            return delegateAdapter.fromJsonTree( object );
        }
    }
}
