/*
 * Lets Gson read any concrete ModuleInfo implementation by calling its single public constructor.
 * The JSON is first deserialized as that constructor's one parameter type, and the result is
 * passed to the constructor. create claims every type assignable to ModuleInfo, refuses ModuleInfo
 * itself, and finds the constructor by reflection when the adapter is built. The adapters it
 * returns cannot write.
 */
package tv.velbedex.ums.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.Locale;

import quince.Objects;
import quince.Preconditions;

import tv.velbedex.ums.InboundUmsMessage;

class ModuleInfoDeserializerFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {

        final Class<InboundUmsMessage.ModuleInfo> assignableFrom = InboundUmsMessage.ModuleInfo.class;
        final Class<? super T> rawType = type.getRawType();

        final TypeAdapter<T> result;
        if (assignableFrom.isAssignableFrom(rawType)) {
            // Asking for the ModuleInfo type itself is refused with an IllegalArgumentException
            // from checkArgument, thrown out of the adapter lookup rather than as a parse error,
            // because a concrete class is needed to find a constructor.
            Preconditions.checkArgument(!Objects.equal(rawType, InboundUmsMessage.ModuleInfo.class),
                    "Parsing as ModuleInfo is not possible. You must choose a class which implements ModuleInfo.");
            result = createTypeAdapter(gson, rawType);
        } else {
            result = null;
        }
        return result;
    }

    private <T> TypeAdapter<T> createTypeAdapter(final Gson gson, final Class<? super T> rawType) {
        final Constructor<?> constructor = getSingleParameterConstructor(rawType);
        // The generic parameter type keeps its type arguments, so a constructor taking, say, a
        // List of strings is read with full element typing.
        final Type constructorParamType = constructor.getGenericParameterTypes()[0];
        return new ModuleInfoTypeAdapter<>(gson, constructorParamType, constructor);
    }

    static class ModuleInfoTypeAdapter<T> extends TypeAdapter<T> {
        private final Gson gson;
        private final Type constructorParamType;
        private final Constructor<?> constructor;

        public ModuleInfoTypeAdapter(final Gson gson,
                                     final Type constructorParamType,
                                     final Constructor<?> constructor) {
            this.gson = gson;
            this.constructorParamType = constructorParamType;
            this.constructor = constructor;
        }

        @Override
        public void write(final JsonWriter out, final T value) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        @SuppressWarnings("unchecked")
        public T read(final JsonReader in) throws IOException {
            Object argument;
            // The argument is read with the same Gson, so the parameter type can use any adapter
            // registered on it. This single call consumes the value from the stream.
            argument = ModuleInfoTypeAdapter.this.gson.fromJson(in, this.constructorParamType);
            return (T) invoke(this.constructor, argument);
        }

        /**
         * Constructor failures become AssertionError, not JsonParseException, and an exception
         * thrown inside the constructor arrives wrapped in InvocationTargetException.
         * JsonUmsMessageFormat.decode catches only Exception, so such an error reaches its caller.
         */
        private <U> U invoke(final Constructor<U> c, final Object... args) {
            try {
                return c.newInstance(args);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new AssertionError(String.format(Locale.US, "Unable to use constructor: %s", c), e);
            }
        }
    }

    private Constructor<?> getSingleParameterConstructor(final Class<?> clazz) {
        final Constructor<?>[] constructors = clazz.getConstructors();
        // getConstructors returns only public constructors, so a class with one public constructor
        // and any number of non-public ones passes. Two public constructors, or one taking zero or
        // two parameters, fail with IllegalArgumentException.
        Preconditions.checkArgument(constructors.length == 1 && constructors[0].getGenericParameterTypes().length == 1,
                clazz.getName() + " must have exactly one constructor with exactly one parameter.");
        return constructors[0];
    }
}
