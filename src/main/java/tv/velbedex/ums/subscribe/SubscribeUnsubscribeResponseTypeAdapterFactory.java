/*
 * Gson factory that gives UnsubscribeResponse and SubscribeResponse a shared adapter renaming two
 * keys between the Java fields and the wire format: subChannelId with subchannelId, and
 * errorReason with reason. Each adapter leaves the actual field mapping to the adapter Gson would
 * choose without this factory and only rewrites the JSON object around it. The two concrete
 * adapter classes only fix the type parameter of the common base.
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

class SubscribeUnsubscribeResponseTypeAdapterFactory implements TypeAdapterFactory {

    @SuppressWarnings({"RedundantCast", "unchecked"})
    @Override
    @Nullable
    public <T> TypeAdapter<T> create( Gson gson, TypeToken<T> type ) {
        TypeAdapter<T> adapter = null;
        // UnsubscribeResponse is tested before SubscribeResponse, so a type assignable to both
        // gets the unsubscribe adapter; any other type gets null and Gson moves on to the next
        // factory.
        if ( UnsubscribeResponse.class.isAssignableFrom( type.getRawType() ) ) {
            TypeAdapter<UnsubscribeResponse> msgAdapter = gson.getDelegateAdapter( this, TypeToken.get( UnsubscribeResponse.class ) );
            TypeAdapter<JsonElement> elementAdapter = gson.getAdapter( JsonElement.class );
            adapter = (TypeAdapter<T>) new UnsubscribeResponseTypeAdapter( msgAdapter, elementAdapter );
        } else if ( SubscribeResponse.class.isAssignableFrom( type.getRawType() ) ) {
            TypeAdapter<SubscribeResponse> msgAdapter = gson.getDelegateAdapter( this, TypeToken.get( SubscribeResponse.class ) );
            TypeAdapter<JsonElement> elementAdapter = gson.getAdapter( JsonElement.class );
            adapter = (TypeAdapter<T>) new SubscribeResponseTypeAdapter( msgAdapter, elementAdapter );
        }
        return adapter;
    }

    static abstract class SubscribeResponseTypeAdapterBase<T> extends TypeAdapter<T> {

        final TypeAdapter<T> delegateAdapter;
        private final TypeAdapter<JsonElement> elementAdapter;

        private SubscribeResponseTypeAdapterBase( TypeAdapter<T> delegateAdapter, TypeAdapter<JsonElement> elementAdapter ) {
            this.delegateAdapter = delegateAdapter;
            this.elementAdapter = elementAdapter;
        }

        @Override
        public void write( JsonWriter out, T value ) throws IOException {
            // Example: a response whose errorReason holds "denied" is written under the key
            // reason, and its subChannelId under subchannelId.
            JsonObject object = delegateAdapter.toJsonTree( value ).getAsJsonObject();
            object = Json.renameField( object, "subChannelId", "subchannelId" );
            object = Json.renameField( object, "errorReason", "reason" );
            elementAdapter.write( out, Json.jsonArray( object ) );
        }

        @Override
        public T read( JsonReader in ) throws IOException {
            // Reading requires an object, because getAsJsonObject throws IllegalStateException
            // otherwise; for example {"success":false,"requestId":3,"reason":"denied"} reaches the
            // delegate with the key errorReason.
            JsonElement tree = elementAdapter.read( in );
            JsonObject object = tree.getAsJsonObject();
            object = Json.renameField( object, "subchannelId", "subChannelId" );
            object = Json.renameField( object, "reason", "errorReason" );
            return delegateAdapter.fromJsonTree( object );
        }
    }

    static final class UnsubscribeResponseTypeAdapter extends SubscribeResponseTypeAdapterBase<UnsubscribeResponse> {
        private UnsubscribeResponseTypeAdapter( TypeAdapter<UnsubscribeResponse> delegateAdapter, TypeAdapter<JsonElement> elementAdapter ) {
            super( delegateAdapter, elementAdapter );
        }
    }

    static final class SubscribeResponseTypeAdapter extends SubscribeResponseTypeAdapterBase<SubscribeResponse> {
        private SubscribeResponseTypeAdapter( TypeAdapter<SubscribeResponse> delegateAdapter, TypeAdapter<JsonElement> elementAdapter ) {
            super( delegateAdapter, elementAdapter );
        }
    }
}
