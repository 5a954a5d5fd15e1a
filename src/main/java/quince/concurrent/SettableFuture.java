package quince.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import quince.Preconditions;

/**
 * A {@link ListenableFuture} completed by calling {@link #set} or {@link #setException}. Only the
 * first completion (including {@link #cancel}) takes effect; later ones return false. Listeners
 * run in the order they were added, on the completing thread's call to the executor.
 */
public final class SettableFuture<V> implements ListenableFuture<V> {
    private static final Logger log = Logger.getLogger(SettableFuture.class.getName());

    private enum State { PENDING, SUCCEEDED, FAILED, CANCELLED }

    // Guarded by this.
    private State state = State.PENDING;
    @Nullable
    private V value;
    @Nullable
    private Throwable failure;
    @Nullable
    private List<Runnable> listeners = new ArrayList<>();

    public static <V> SettableFuture<V> create() {
        return new SettableFuture<>();
    }

    private SettableFuture() {
    }

    /** Completes the future with {@code value}, which may be null. */
    public boolean set(@Nullable V value) {
        return complete(State.SUCCEEDED, value, null);
    }

    /** Fails the future; get then throws an ExecutionException with this cause. */
    public boolean setException(Throwable throwable) {
        return complete(State.FAILED, null, Preconditions.checkNotNull(throwable));
    }

    /** Nothing runs in this future, so {@code mayInterruptIfRunning} has no effect. */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return complete(State.CANCELLED, null, null);
    }

    private boolean complete(State newState, @Nullable V newValue, @Nullable Throwable newFailure) {
        final List<Runnable> toRun;
        synchronized (this) {
            if (state != State.PENDING) {
                return false;
            }
            state = newState;
            value = newValue;
            failure = newFailure;
            toRun = listeners;
            listeners = null;
            notifyAll();
        }
        for (Runnable listener : toRun) {
            listener.run();
        }
        return true;
    }

    @Override
    public synchronized boolean isDone() {
        return state != State.PENDING;
    }

    @Override
    public synchronized boolean isCancelled() {
        return state == State.CANCELLED;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        synchronized (this) {
            while (state == State.PENDING) {
                wait();
            }
            return getDoneValue();
        }
    }

    @Override
    public V get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        final long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (this) {
            while (state == State.PENDING) {
                final long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    throw new TimeoutException("Waited " + timeout + " "
                            + unit.toString().toLowerCase(Locale.ROOT) + " for " + this);
                }
                TimeUnit.NANOSECONDS.timedWait(this, remaining);
            }
            return getDoneValue();
        }
    }

    // Requires the lock and a done state.
    private V getDoneValue() throws ExecutionException {
        switch (state) {
            case SUCCEEDED:
                return value;
            case FAILED:
                throw new ExecutionException(failure);
            default:
                throw new CancellationException("Task was cancelled.");
        }
    }

    @Override
    public void addListener(final Runnable listener, final Executor executor) {
        Preconditions.checkNotNull(listener, "Runnable was null.");
        Preconditions.checkNotNull(executor, "Executor was null.");
        final Runnable execution = new Runnable() {
            @Override
            public void run() {
                try {
                    executor.execute(listener);
                } catch (RuntimeException e) {
                    // A throwing listener or a rejecting executor must not stop the others.
                    log.log(Level.SEVERE, "RuntimeException while executing runnable " + listener
                            + " with executor " + executor, e);
                }
            }
        };
        synchronized (this) {
            if (listeners != null) {
                listeners.add(execution);
                return;
            }
        }
        execution.run();
    }
}
