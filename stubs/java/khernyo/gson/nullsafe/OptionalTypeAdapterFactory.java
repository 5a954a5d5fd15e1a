/*
 * Stand-in for the outside library "gson-nullsafe" (package khernyo.gson.nullsafe), which no
 * registry serves. Reads and writes quince.Optional<T>: JSON null is Optional.absent(), any other
 * value is Optional.of(value read as T).
 */
package khernyo.gson.nullsafe;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import quince.Optional;

public final class OptionalTypeAdapterFactory implements TypeAdapterFactory {

	@Override
	@SuppressWarnings("unchecked")
	public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> typeToken) {
		if (typeToken.getRawType() != Optional.class) {
			return null;
		}
		final Type type = typeToken.getType();
		final Type valueType = type instanceof ParameterizedType
				? ((ParameterizedType) type).getActualTypeArguments()[0]
				: Object.class;
		return (TypeAdapter<T>) new OptionalAdapter<>(gson.getAdapter(TypeToken.get(valueType)));
	}

	private static final class OptionalAdapter<V> extends TypeAdapter<Optional<V>> {

		private final TypeAdapter<V> valueAdapter;

		OptionalAdapter(final TypeAdapter<V> valueAdapter) {
			this.valueAdapter = valueAdapter;
		}

		@Override
		public void write(final JsonWriter out, final Optional<V> value) throws IOException {
			if (value == null || !value.isPresent()) {
				out.nullValue();
			} else {
				valueAdapter.write(out, value.get());
			}
		}

		@Override
		public Optional<V> read(final JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return Optional.absent();
			}
			return Optional.fromNullable(valueAdapter.read(in));
		}
	}
}
