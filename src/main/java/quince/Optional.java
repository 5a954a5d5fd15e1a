/*
 * Wraps a reference that is either present or absent, with absent stored as null and shared
 * through one ABSENT instance. The factories choose between the two, the accessors read or replace
 * the value, and equality, hashing and deserialization all treat every absent instance as the
 * same.
 */
package quince;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * An immutable object that may contain a non-null reference, as Guava's Optional.
 */
public final class Optional<T> implements Serializable {
    private static final long serialVersionUID = 0L;
    /**
     * Shared absent instance; absent() casts it to any type, since it holds no value.
     */
    private static final Optional<Object> ABSENT = new Optional<>(null);

    @Nullable
    private final T reference;

    private Optional(@Nullable T reference) {
        this.reference = reference;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> absent() {
        return (Optional<T>) ABSENT;
    }

    public static <T> Optional<T> of(T reference) {
        return new Optional<>(Preconditions.checkNotNull(reference));
    }

    public static <T> Optional<T> fromNullable(@Nullable T nullableReference) {
        // Null maps to the shared absent instance; anything else is wrapped directly.
        return (nullableReference == null) ? Optional.<T>absent() : new Optional<>(nullableReference);
    }

    public boolean isPresent() {
        return reference != null;
    }

    /** @throws IllegalStateException if absent */
    public T get() {
        Preconditions.checkState(reference != null, "Optional.get() cannot be called on an absent value");
        return reference;
    }

    public T or(T defaultValue) {
        Preconditions.checkNotNull(defaultValue, "use Optional.orNull() instead of Optional.or(null)");
        return (reference != null) ? reference : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public Optional<T> or(Optional<? extends T> secondChoice) {
        Preconditions.checkNotNull(secondChoice);
        // Returns this when present, so a present value wins over the second choice even if that
        // is present too.
        return (reference != null) ? this : (Optional<T>) secondChoice;
    }

    @Nullable
    public T orNull() {
        return reference;
    }

    /**
     * Applies the function to the present value; absent stays absent.
     *
     * @throws NullPointerException if the function returns null
     */
    public <V> Optional<V> transform(Function<? super T, V> function) {
        Preconditions.checkNotNull(function);
        if (reference == null) {
            return absent();
        }
        return new Optional<>(Preconditions.checkNotNull(function.apply(reference),
                "the Function passed to Optional.transform() must not return null."));
    }

    @Override
    public boolean equals(@Nullable Object object) {
        return object instanceof Optional && Objects.equal(reference, ((Optional<?>) object).reference);
    }

    @Override
    public int hashCode() {
        // Absent hashes to a fixed value; a present value adds a fixed offset to its reference's
        // hash.
        return (reference == null) ? 0x79a31aac : 0x598df91c + reference.hashCode();
    }

    @Override
    public String toString() {
        return (reference == null) ? "Optional.absent()" : "Optional.of(" + reference + ")";
    }

    /**
     * Deserialization makes a new object, so returning ABSENT for a null reference keeps the
     * absent instance unique.
     */
    private Object readResolve() {
        return (reference == null) ? ABSENT : this;
    }
}
