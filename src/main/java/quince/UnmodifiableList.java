package quince;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Factories for unmodifiable lists, close to Guava's ImmutableList: elements must not be null,
 * and the result is a copy, never a view.
 */
public final class UnmodifiableList {

    /**
     * Returns a list of the given elements. An explicit array argument is taken as the elements,
     * so {@code of(new X[]{a, b})} is the list {@code [a, b]}.
     */
    @SafeVarargs
    public static <E> List<E> of(E... elements) {
        List<E> copy = new ArrayList<>();
        for (E element : elements) {
            copy.add(element);
        }
        return build(copy);
    }

    public static <E> List<E> copyOf(E[] elements) {
        return copyOf(Arrays.asList(elements));
    }

    public static <E> List<E> copyOf(Collection<? extends E> elements) {
        return build(new ArrayList<E>(elements));
    }

    public static <E> List<E> copyOf(Iterable<? extends E> elements) {
        return copyOf(elements.iterator());
    }

    public static <E> List<E> copyOf(Iterator<? extends E> elements) {
        List<E> list = new ArrayList<>();
        while (elements.hasNext()) {
            list.add(elements.next());
        }
        return build(list);
    }

    /** Returns an unmodifiable copy of {@code list} in reverse order. */
    public static <E> List<E> reverse(List<E> list) {
        List<E> reversed = new ArrayList<>(list);
        Collections.reverse(reversed);
        return build(reversed);
    }

    public static <E> Builder<E> builder() {
        return new Builder<>();
    }

    public static final class Builder<E> {
        private final List<E> elements = new ArrayList<>();

        public Builder() {
        }

        public Builder<E> add(E element) {
            elements.add(Preconditions.checkNotNull(element));
            return this;
        }

        public Builder<E> addAll(Iterable<? extends E> elements) {
            for (E element : elements) {
                add(element);
            }
            return this;
        }

        public List<E> build() {
            return copyOf(elements);
        }
    }

    /** Takes ownership of {@code list}, which must not be shared. */
    private static <E> List<E> build(List<E> list) {
        for (E element : list) {
            Preconditions.checkNotNull(element);
        }
        return list.isEmpty() ? Collections.<E>emptyList() : Collections.unmodifiableList(list);
    }

    private UnmodifiableList() {
    }
}
