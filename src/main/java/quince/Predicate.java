package quince;

import javax.annotation.Nullable;

/**
 * Determines a true or false value for a given input.
 */
public interface Predicate<T> {
    boolean apply(@Nullable T input);
}
