package quince;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Factories for unmodifiable maps, close to Guava's ImmutableMap: keys and values must not be
 * null, iteration follows insertion order, and the result is a copy.
 */
public final class UnmodifiableMap {

    public static <K, V> Map<K, V> of() {
        return Collections.emptyMap();
    }

    public static <K, V> Map<K, V> of(K k1, V v1) {
        return UnmodifiableMap.<K, V>builder().put(k1, v1).build();
    }

    /** @throws IllegalArgumentException if the keys are equal */
    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2) {
        return UnmodifiableMap.<K, V>builder().put(k1, v1).put(k2, v2).build();
    }

    public static <K, V> Map<K, V> copyOf(Map<? extends K, ? extends V> map) {
        Builder<K, V> builder = builder();
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            builder.put(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    /**
     * Applies {@code function} to every value and keeps, under the same key, the values it returns
     * present. Entries mapped to absent are dropped.
     */
    public static <K, V, R> Map<K, R> collectByValue(Map<K, V> map,
            Function<? super V, Optional<R>> function) {
        Preconditions.checkNotNull(function);
        Builder<K, R> builder = builder();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            Optional<R> result = Preconditions.checkNotNull(function.apply(entry.getValue()));
            if (result.isPresent()) {
                builder.put(entry.getKey(), result.get());
            }
        }
        return builder.build();
    }

    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    public static final class Builder<K, V> {
        private final Map<K, V> entries = new LinkedHashMap<>();

        public Builder() {
        }

        /** @throws IllegalArgumentException if the key was already put */
        public Builder<K, V> put(K key, V value) {
            Preconditions.checkNotNull(key, "null key in entry: null=%s", value);
            Preconditions.checkNotNull(value, "null value in entry: %s=null", key);
            Preconditions.checkArgument(!entries.containsKey(key),
                    "Multiple entries with same key: %s=%s and %s=%s", key, value, key, entries.get(key));
            entries.put(key, value);
            return this;
        }

        public Map<K, V> build() {
            return entries.isEmpty()
                    ? Collections.<K, V>emptyMap()
                    : Collections.unmodifiableMap(new LinkedHashMap<>(entries));
        }
    }

    private UnmodifiableMap() {
    }
}
