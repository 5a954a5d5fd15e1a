package quince.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * A {@link Future} that accepts completion listeners.
 */
public interface ListenableFuture<V> extends Future<V> {
    /**
     * Registers a listener to be run on the given executor once the future is done, or at once if
     * it is already done.
     */
    void addListener(Runnable listener, Executor executor);
}
