/*
 * Unwraps an Optional to its value or null, and wraps a value that may be null back into an
 * Optional, absent for null.
 */
package tv.velbedex.converters;

import com.google.common.base.Converter;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class OptionalConverter<T> extends Converter<Optional<T>, T> {

	@Override
	protected T doForward(Optional<T> optional) {
		Preconditions.checkNotNull(optional);
		return optional.orNull();
	}

	@Override
	protected Optional<T> doBackward(T value) {
		return Optional.fromNullable(value);
	}

}
