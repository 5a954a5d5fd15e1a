/*
 * Maps each value of a ReadonlyValueEvent through a conversion and re-fires the result on a
 * private SimpleValueEvent that subscribers join. The source holds only a weakly referenced
 * listener, so once the adapter is unreachable it stops forwarding, and finalize unsubscribes it
 * from the source.
 */
package tv.velbedex.binding.adapter;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

import quince.Function;

import tv.velbedex.binding.ListenerHandle;
import tv.velbedex.binding.ReadonlyValueEvent;
import tv.velbedex.binding.SimpleValueEvent;
import tv.velbedex.binding.ValueEvent;
import tv.velbedex.binding.ValueEventListener;

public abstract class ReadonlyValueEventAdapter<T, R, P extends ReadonlyValueEvent<T>> implements ReadonlyValueEvent<R> {

    protected final P event;
    private final ValueEvent<R> derivedEvent;
    private final ListenerHandle listenerHandle;

    public static <T, R> ReadonlyValueEvent<R> create(ReadonlyValueEvent<T> event, final Function<T, R> function) {
        return new ReadonlyValueEventAdapter<T, R, ReadonlyValueEvent<T>>(event) {
            @Override protected final R convert(T t) {
                return function.apply(t);
            }
        };
    }

    protected ReadonlyValueEventAdapter(P event) {
        this.event = event;
        this.derivedEvent = SimpleValueEvent.create();
        this.listenerHandle = event.subscribe(weakListener(this));
    }

    /**
     * Static, so the listener holds no implicit outer reference; the adapter is reached only
     * through adapterRef, and a cleared reference turns onEvent into a no-op.
     */
    private static <T, R> ValueEventListener<T> weakListener(ReadonlyValueEventAdapter<T, R, ?> adapter) {
        final WeakReference<ReadonlyValueEventAdapter<T, R, ?>> adapterRef =
                new WeakReference<ReadonlyValueEventAdapter<T, R, ?>>(adapter);
        return new ValueEventListener<T>() {
            @Override public void onEvent(T t) {
                ReadonlyValueEventAdapter<T, R, ?> target = adapterRef.get();
                if (target != null) {
                    // convert runs once per source firing, and its single result goes to every
                    // subscriber; with convert x to x*2, a source value of 4 is delivered as 8.
                    target.derivedEvent.fire(target.convert(t));
                }
            }
        };
    }

    protected abstract R convert(T t);

    @Override public ListenerHandle subscribe(ValueEventListener<R> listener) {
        return derivedEvent.subscribe(listener);
    }

    @Override public ListenerHandle subscribe(ValueEventListener<R> listener, Executor executor) {
        return derivedEvent.subscribe(listener, executor);
    }

    @Override protected void finalize() throws Throwable {
        try {
            listenerHandle.unsubscribe();
        } finally {
            super.finalize();
        }
    }

}
