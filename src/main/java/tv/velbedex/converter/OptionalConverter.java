/*
 * Converter between Optional and plain nullable values: forward unwraps an Optional to its value
 * or null, and backward wraps a value that may be null.
 */
package tv.velbedex.converter;

import quince.Converter;
import quince.Optional;
import quince.Preconditions;

public class OptionalConverter<T> extends Converter {

    @Override
    @SuppressWarnings("unchecked")
    protected Object doBackward(Object a) {
        return wrap((T) a);
    }

    @Override
    protected Object doForward(Object b) {
        return unwrap((Optional<T>) b);
    }

    protected T unwrap(Optional<T> value) {
        // A null Optional is rejected; an absent Optional unwraps to null.
        Preconditions.checkNotNull(value);
        return value.orNull();
    }

    protected Optional<T> wrap(T value) {
        return Optional.fromNullable(value);
    }


}
