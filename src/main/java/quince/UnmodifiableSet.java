package quince;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Factories for unmodifiable sets, close to Guava's ImmutableSet: elements must not be null,
 * duplicates are dropped, iteration follows first insertion order, and the result is a copy.
 */
public final class UnmodifiableSet {

    /**
     * Returns a set of the given elements. An explicit array argument is taken as the elements,
     * so {@code of(new X[]{a, b})} is the set {@code [a, b]}.
     */
    @SafeVarargs
    public static <E> Set<E> of(E... elements) {
        Set<E> copy = new LinkedHashSet<>();
        for (E element : elements) {
            copy.add(element);
        }
        return build(copy);
    }

    public static <E> Set<E> copyOf(E[] elements) {
        return copyOf(Arrays.asList(elements));
    }

    public static <E> Set<E> copyOf(Collection<? extends E> elements) {
        return build(new LinkedHashSet<E>(elements));
    }

    public static <E> Set<E> copyOf(Iterator<? extends E> elements) {
        Set<E> set = new LinkedHashSet<>();
        while (elements.hasNext()) {
            set.add(elements.next());
        }
        return build(set);
    }

    public static final class Builder<E> {
        private final Set<E> elements = new LinkedHashSet<>();

        public Builder() {
        }

        public Builder<E> add(E element) {
            elements.add(Preconditions.checkNotNull(element));
            return this;
        }

        public Set<E> build() {
            return copyOf(elements);
        }
    }

    /** Takes ownership of {@code set}, which must not be shared. */
    private static <E> Set<E> build(Set<E> set) {
        for (E element : set) {
            Preconditions.checkNotNull(element);
        }
        return set.isEmpty() ? Collections.<E>emptySet() : Collections.unmodifiableSet(set);
    }

    private UnmodifiableSet() {
    }
}
