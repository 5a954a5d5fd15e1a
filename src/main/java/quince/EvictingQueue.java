package quince;

import java.util.AbstractQueue;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * A queue that holds at most {@code maxSize} elements; adding to a full queue first removes the
 * head. Not thread safe. Null elements are rejected.
 */
public final class EvictingQueue<E> extends AbstractQueue<E> {
    private final ArrayDeque<E> delegate;
    private final int maxSize;

    public static <E> EvictingQueue<E> create(int maxSize) {
        return new EvictingQueue<>(maxSize);
    }

    private EvictingQueue(int maxSize) {
        Preconditions.checkArgument(maxSize >= 0, "maxSize (%s) must >= 0", maxSize);
        this.delegate = new ArrayDeque<>(maxSize);
        this.maxSize = maxSize;
    }

    @Override
    public boolean offer(E e) {
        Preconditions.checkNotNull(e);
        if (maxSize == 0) {
            return true;
        }
        if (delegate.size() == maxSize) {
            delegate.remove();
        }
        delegate.add(e);
        return true;
    }

    @Override
    public E poll() {
        return delegate.poll();
    }

    @Override
    public E peek() {
        return delegate.peek();
    }

    @Override
    public Iterator<E> iterator() {
        return delegate.iterator();
    }

    @Override
    public int size() {
        return delegate.size();
    }
}
