package quince.property;

/**
 * A value that can be read and observed. A subscriber is notified on each change of the value.
 */
public interface Property<T> {
    /** The current value, or null while none has been set. */
    T get();

    void subscribe(Subscriber<T> subscriber);

    void unsubscribe(Subscriber<T> subscriber);
}
