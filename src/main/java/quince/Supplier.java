package quince;

/**
 * Supplies instances of a single type.
 */
public interface Supplier<T> {
    T get();
}
