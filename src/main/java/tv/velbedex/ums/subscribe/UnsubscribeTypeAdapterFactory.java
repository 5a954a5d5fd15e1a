package tv.velbedex.ums.subscribe;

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

// The field 'subChannelId' is written as 'subchannelId' on the wire and read back from it.
class UnsubscribeTypeAdapterFactory implements TypeAdapterFactory {
	@Override @Nullable
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		// Returns null for every other type, so Gson moves on to its other factories.
		// getDelegateAdapter skips this factory, which prevents the adapter from recursing into
		// itself.
		@SuppressWarnings("unchecked")
		final TypeAdapter<T> ret = Unsubscribe.class.isAssignableFrom(type.getRawType()) ? (TypeAdapter<T>) new UnsubscribeTypeAdapter(gson.getDelegateAdapter(this, TypeToken.get(Unsubscribe.class)), gson.getAdapter(JsonElement.class)) : null;
		return ret;
	}

	static final class UnsubscribeTypeAdapter extends TypeAdapter<Unsubscribe> {
		final TypeAdapter<Unsubscribe> delegateAdapter;
		private final TypeAdapter<JsonElement> elementAdapter;

		private UnsubscribeTypeAdapter(TypeAdapter<Unsubscribe> delegateAdapter, TypeAdapter<JsonElement> elementAdapter) {
			this.delegateAdapter = delegateAdapter;
			this.elementAdapter = elementAdapter;
		}

		@Override
		public final void write(JsonWriter out, Unsubscribe value) throws IOException {
			// The delegate serializes using the Java field name, so the rename happens after
			// serializing. The result is written as a bare object.
			elementAdapter.write(out,
				Json.renameField(delegateAdapter.toJsonTree(value).getAsJsonObject(), "subChannelId", "subchannelId")
			);
		}

		@Override
		public final Unsubscribe read(JsonReader in) throws IOException {
			// The rename happens before delegating, because the delegate only knows the Java field
			// name.
			final JsonElement renamedUnsubscribeJsonTree = Json.renameField(elementAdapter.read(in).getAsJsonObject(), "subchannelId", "subChannelId");
			return delegateAdapter.fromJsonTree(renamedUnsubscribeJsonTree);
		}
	}
}
