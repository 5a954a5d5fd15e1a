package quince.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import quince.Preconditions;

public final class Futures {

    /**
     * Calls {@code callback} when {@code future} is done: onSuccess with its value, or onFailure
     * with the failure cause (a {@link java.util.concurrent.CancellationException} if it was
     * cancelled). The callback runs on the thread that completes the future, or on the calling
     * thread if the future is already done.
     */
    public static <V> void addCallback(final ListenableFuture<V> future,
            final FutureCallback<? super V> callback) {
        Preconditions.checkNotNull(callback);
        future.addListener(new Runnable() {
            @Override
            public void run() {
                final V value;
                try {
                    value = getDone(future);
                } catch (ExecutionException e) {
                    callback.onFailure(e.getCause());
                    return;
                } catch (RuntimeException | Error e) {
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess(value);
            }
        }, MoreExecutors.directExecutor());
    }

    private static <V> V getDone(Future<V> future) throws ExecutionException {
        Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return future.get();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private Futures() {
    }
}
