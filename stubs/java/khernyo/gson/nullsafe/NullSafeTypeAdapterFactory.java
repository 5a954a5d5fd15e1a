/*
 * Stand-in for the outside library "gson-nullsafe" (package khernyo.gson.nullsafe), which no
 * registry serves. For classes annotated @NullSafeNullable or @NullSafeOptional it checks each
 * object Gson reads: a missing quince.Optional field of a @NullSafeOptional class becomes
 * Optional.absent(), a missing field annotated @Nullable stays null, and any other missing field
 * fails the read with a JsonParseException.
 */
package khernyo.gson.nullsafe;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import quince.Optional;

public final class NullSafeTypeAdapterFactory implements TypeAdapterFactory {

	@Override
	public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> typeToken) {
		final Class<? super T> rawType = typeToken.getRawType();
		final boolean optional = rawType.isAnnotationPresent(NullSafeOptional.class);
		if (!optional && !rawType.isAnnotationPresent(NullSafeNullable.class)) {
			return null;
		}
		final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, typeToken);
		final List<Field> fields = new ArrayList<>();
		for (Class<?> c = rawType; c != null && c != Object.class; c = c.getSuperclass()) {
			for (final Field field : c.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return new TypeAdapter<T>() {
			@Override
			public void write(final JsonWriter out, final T value) throws IOException {
				delegate.write(out, value);
			}

			@Override
			public T read(final JsonReader in) throws IOException {
				final T value = delegate.read(in);
				if (value != null) {
					for (final Field field : fields) {
						check(value, field, optional);
					}
				}
				return value;
			}
		};
	}

	private static void check(final Object value, final Field field, final boolean optional) {
		try {
			if (field.get(value) != null) {
				return;
			}
			if (optional && field.getType() == Optional.class) {
				field.set(value, Optional.absent());
				return;
			}
			for (final Annotation annotation : field.getAnnotations()) {
				if (annotation.annotationType().getSimpleName().equals("Nullable")) {
					return;
				}
			}
		} catch (IllegalAccessException e) {
			throw new JsonParseException(e);
		}
		throw new JsonParseException("Missing field " + field.getName() + " in "
				+ field.getDeclaringClass().getName());
	}
}
