package quince;

import javax.annotation.Nullable;

/**
 * Determines an output value based on an input value.
 */
public interface Function<F, T> {
    @Nullable
    T apply(@Nullable F input);
}
