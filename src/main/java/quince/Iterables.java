package quince;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class Iterables {

    /**
     * Returns a view of {@code iterable} without its first {@code n} elements; empty when it has
     * fewer than {@code n}. (Guava's skip, with the arguments the other way round.)
     */
    public static <T> Iterable<T> drop(final int n, final Iterable<T> iterable) {
        Preconditions.checkNotNull(iterable);
        Preconditions.checkArgument(n >= 0, "number to drop cannot be negative");
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                Iterator<T> iterator = iterable.iterator();
                for (int i = 0; i < n && iterator.hasNext(); i++) {
                    iterator.next();
                }
                return iterator;
            }
        };
    }

    /**
     * Returns a view pairing the elements of both iterables by position. It stops at the end of
     * the shorter one.
     */
    public static <A, B> Iterable<Pair<A, B>> zip(final Iterable<A> first, final Iterable<B> second) {
        Preconditions.checkNotNull(first);
        Preconditions.checkNotNull(second);
        return new Iterable<Pair<A, B>>() {
            @Override
            public Iterator<Pair<A, B>> iterator() {
                final Iterator<A> firstIterator = first.iterator();
                final Iterator<B> secondIterator = second.iterator();
                return new Iterator<Pair<A, B>>() {
                    @Override
                    public boolean hasNext() {
                        return firstIterator.hasNext() && secondIterator.hasNext();
                    }

                    @Override
                    public Pair<A, B> next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        return Pair.of(firstIterator.next(), secondIterator.next());
                    }
                };
            }
        };
    }

    private Iterables() {
    }
}
