/*
 * Wraps a fixed value as a Supplier.
 */
package quince;

import javax.annotation.Nullable;

public final class Suppliers {

    /** Returns a supplier that always supplies {@code instance}. */
    public static <T> Supplier<T> ofInstance(@Nullable final T instance) {
        // The anonymous supplier keeps the captured instance, which may be null, and returns that
        // same reference on every get.
        return new Supplier<T>() {
            @Override
            public T get() {
                return instance;
            }

            @Override
            public String toString() {
                return "Suppliers.ofInstance(" + instance + ")";
            }
        };
    }

    private Suppliers() {
    }
}
