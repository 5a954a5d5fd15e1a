/*
 * Exposes a ReadonlyProperty's changes as a ReadonlyValueEvent. Each change after the first
 * callback is re-fired on a private SimpleValueEvent that subscribers join. The property reaches
 * the adapter only through a weak reference, and finalize drops the subscription once the adapter
 * is collected.
 */
package tv.velbedex.binding.adapter;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

import tv.velbedex.binding.ChangeListener;
import tv.velbedex.binding.ListenerHandle;
import tv.velbedex.binding.ReadonlyProperty;
import tv.velbedex.binding.ReadonlyValueEvent;
import tv.velbedex.binding.SimpleValueEvent;
import tv.velbedex.binding.ValueEvent;
import tv.velbedex.binding.ValueEventListener;

public class RPropertyToRValueEventAdapter<T, R extends ReadonlyProperty<T>> implements ReadonlyValueEvent<T>{

    protected final R property;
    private final ValueEvent<T> valueEvent;
    private final ListenerHandle listenerHandle;

    public static <T> ReadonlyValueEvent<T> create(ReadonlyProperty<T> property) {
        return new RPropertyToRValueEventAdapter<T, ReadonlyProperty<T>>(property);
    }

    protected RPropertyToRValueEventAdapter(R property) {
        this.property = property;
        this.valueEvent = SimpleValueEvent.create();
        this.listenerHandle = property.subscribe(weakListener(this));
    }

    private static <T> ChangeListener<T> weakListener(RPropertyToRValueEventAdapter<T, ?> adapter) {
        final WeakReference<RPropertyToRValueEventAdapter<T, ?>> adapterRef =
                new WeakReference<RPropertyToRValueEventAdapter<T, ?>>(adapter);
        return new ChangeListener<T>() {
            // The first onChange is dropped whatever it carries, so a value the property reports
            // on subscribing is not fired as an event; with callbacks 3 and then 5, only 5 is
            // fired.
            private boolean firstCallback = true;
            @Override public void onChange(T value) {
                RPropertyToRValueEventAdapter<T, ?> target = adapterRef.get();
                // The flag is cleared before the target is checked, so the first callback is
                // consumed even when the adapter has already been collected.
                if (firstCallback) {
                    firstCallback = false;
                } else if (target != null) {
                    target.valueEvent.fire(value);
                }
            }
        };
    }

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
