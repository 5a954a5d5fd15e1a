package quince.property;

/**
 * Receives the new value of a {@link Property}.
 */
public interface Subscriber<T> {
    void onPropertyChanged(T newValue);
}
