/*
 * Base for Gson factories that convert values of one class after they are read. For any type
 * assignable to that class it wraps the adapter Gson would otherwise use, passes writes through
 * unchanged and sends each read result through readConvert. Subclasses name the class in the
 * constructor and supply the conversion.
 */
package tv.velbedex.ums.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import javax.annotation.Nullable;

abstract class ReadConverterTypeAdapterFactory<T> implements TypeAdapterFactory {

    private final Class<T> classToConvert;

    ReadConverterTypeAdapterFactory(final Class<T> classToConvert) {
        this.classToConvert = classToConvert;
    }

    @Override
    public <R> TypeAdapter<R> create(final Gson gson, final TypeToken<R> type) {
        return classToConvert.isAssignableFrom(type.getRawType()) ? createTypeAdapter(gson, type) : null;
    }

    private <R> TypeAdapter<R> createTypeAdapter(final Gson gson, final TypeToken<R> type) {
        // Skipping this factory stops the wrapper from finding itself again, which would otherwise
        // recurse without end.
        final TypeAdapter<R> delegate = gson.getDelegateAdapter(this, type);
        return new TypeAdapter<R>() {
            @Override
            public void write(final JsonWriter out, final R value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            @SuppressWarnings("unchecked")
            public R read(final JsonReader in) throws IOException {
                // readConvert may receive null, for example when the delegate reads a JSON null,
                // so implementations must accept it.
                return readConvert((T) delegate.read(in));
            }
        };
    }

    protected abstract @Nullable <R> R readConvert(@Nullable T fromDelegate);
}
