/*
 * Passes on, unchanged, only those values of a ReadonlyValueEvent that the subclass's isAllowed
 * accepts. It does this through a private SimpleValueEvent that subscribers join. The source holds
 * the filter only weakly, and finalize unsubscribes from the source.
 */
package tv.velbedex.binding.adapter;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

import quince.Predicate;

import tv.velbedex.binding.ListenerHandle;
import tv.velbedex.binding.ReadonlyValueEvent;
import tv.velbedex.binding.SimpleValueEvent;
import tv.velbedex.binding.ValueEvent;
import tv.velbedex.binding.ValueEventListener;

public abstract class ReadonlyValueEventFilter<T, P extends ReadonlyValueEvent<T>> implements ReadonlyValueEvent<T> {

    protected final P event;
    private final ValueEvent<T> derivedEvent;
    private final ListenerHandle listenerHandle;

    /**
     * The predicate is evaluated for each value at the time it is fired.
     */
    public static <T> ReadonlyValueEvent<T> create(ReadonlyValueEvent<T> event, final Predicate<T> predicate) {
        return new ReadonlyValueEventFilter<T, ReadonlyValueEvent<T>>(event) {
            @Override protected final boolean isAllowed(T t) {
                return predicate.apply(t);
            }
        };
    }

    protected ReadonlyValueEventFilter(P event) {
        this.event = event;
        this.derivedEvent = SimpleValueEvent.create();
        // derivedEvent must be set before subscribing, since the listener fires into it.
        this.listenerHandle = event.subscribe(weakListener(this));
    }

    private static <T> ValueEventListener<T> weakListener(ReadonlyValueEventFilter<T, ?> filter) {
        final WeakReference<ReadonlyValueEventFilter<T, ?>> filterRef =
                new WeakReference<ReadonlyValueEventFilter<T, ?>>(filter);
        return new ValueEventListener<T>() {
            @Override public void onEvent(T t) {
                ReadonlyValueEventFilter<T, ?> target = filterRef.get();
                // The target check comes first, so isAllowed is never called on a collected
                // filter; with a predicate t > 0, source values -1 and then 2 deliver only 2.
                if (target != null && target.isAllowed(t)) {
                    target.derivedEvent.fire(t);
                }
            }
        };
    }

    protected abstract boolean isAllowed(T t);

    @Override public ListenerHandle subscribe(ValueEventListener<T> listener) {
        return derivedEvent.subscribe(listener);
    }

    @Override public ListenerHandle subscribe(ValueEventListener<T> listener, Executor executor) {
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
