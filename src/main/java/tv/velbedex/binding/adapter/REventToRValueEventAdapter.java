/*
 * Turns a payload-free ReadonlyEvent into a ReadonlyValueEvent. Each source firing asks the
 * subclass for a value and fires it on a private SimpleValueEvent, which is what subscribers
 * actually join. The source holds only a weakly referenced listener, so it does not keep the
 * adapter alive. Once the adapter is collected the listener does nothing, and finalize removes the
 * subscription.
 */
package tv.velbedex.binding.adapter;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

import quince.Supplier;
import quince.Suppliers;

import tv.velbedex.binding.EventListener;
import tv.velbedex.binding.ListenerHandle;
import tv.velbedex.binding.ReadonlyEvent;
import tv.velbedex.binding.ReadonlyValueEvent;
import tv.velbedex.binding.SimpleValueEvent;
import tv.velbedex.binding.ValueEvent;
import tv.velbedex.binding.ValueEventListener;

public abstract class REventToRValueEventAdapter<T, R extends ReadonlyEvent> implements ReadonlyValueEvent<T> {

    protected final R event;
    private final ValueEvent<T> valueEvent;
    private final ListenerHandle listenerHandle;

    /**
     * The same value object is delivered on every firing.
     */
    public static <T> ReadonlyValueEvent<T> create(ReadonlyEvent event, final T value) {
        return create(event, Suppliers.ofInstance(value));
    }

    public static <T> ReadonlyValueEvent<T> create(ReadonlyEvent event, final Supplier<T> valueSupplier) {
        return new REventToRValueEventAdapter<T, ReadonlyEvent>(event) {
            // The supplier is called again on each firing, so successive events may carry
            // different values.
            @Override protected final T produceValue() {
                return valueSupplier.get();
            }
        };
    }

    protected REventToRValueEventAdapter(R event) {
        this.event = event;
        this.valueEvent = SimpleValueEvent.create();
        // valueEvent is assigned before subscribing because the listener reads it through the
        // adapter.
        this.listenerHandle = event.subscribe(weakListener(this));
    }

    /**
     * Static, so the anonymous listener captures no hidden reference to the adapter; a strong
     * reference would let the source keep the adapter reachable and finalize would never
     * unsubscribe.
     */
    private static <T> EventListener weakListener(REventToRValueEventAdapter<T, ?> adapter) {
        final WeakReference<REventToRValueEventAdapter<T, ?>> adapterRef =
                new WeakReference<REventToRValueEventAdapter<T, ?>>(adapter);
        return new EventListener() {
            @Override public void onEvent() {
                REventToRValueEventAdapter<T, ?> target = adapterRef.get();
                if (target != null) {
                    target.valueEvent.fire(target.produceValue());
                }
            }
        };
    }

    protected abstract T produceValue();

    @Override public ListenerHandle subscribe(ValueEventListener<T> valueEventListener) {
        return valueEvent.subscribe(valueEventListener);
    }

    @Override public ListenerHandle subscribe(ValueEventListener<T> valueEventListener, Executor executor) {
        return valueEvent.subscribe(valueEventListener, executor);
    }

    @Override protected void finalize() throws Throwable {
        try {
            listenerHandle.unsubscribe();
        } finally {
            super.finalize();
        }
    }

}
