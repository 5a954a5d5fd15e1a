/*
 * Turns a value event into a plain event. A weakly held listener on the source fires an internal
 * SimpleEvent, and subscribers attach to that internal event. The source reaches the adapter only
 * through a WeakReference, so the adapter can be collected while the source is still alive.
 * Finalize then unsubscribes the source listener.
 */
package tv.velbedex.binding.adapter;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import tv.velbedex.binding.Event;
import tv.velbedex.binding.EventListener;
import tv.velbedex.binding.ListenerHandle;
import tv.velbedex.binding.ReadonlyEvent;
import tv.velbedex.binding.ReadonlyValueEvent;
import tv.velbedex.binding.SimpleEvent;
import tv.velbedex.binding.ValueEventListener;

/**
 * Read-only plain event that fires each time the source value event fires. The values are dropped.
 */
public class RValueEventToREventAdapter<T, R extends ReadonlyValueEvent<T>> implements ReadonlyEvent {

    /**
     * Protected so that subclasses can reach the source event.
     */
    protected final R event;
    private final Event plainEvent;
    private final ListenerHandle listenerHandle;

    protected RValueEventToREventAdapter(R event) {
        this.event = event;
        // Must exist before subscribing, because the listener fires into it.
        this.plainEvent = SimpleEvent.create();
        this.listenerHandle = event.subscribe(weakListener(this));
    }

    /**
     * This method is static, so the returned listener captures only the weak reference and never
     * the adapter itself. Once the adapter is gone, firings of the source are ignored.
     */
    private static <T> ValueEventListener<T> weakListener(RValueEventToREventAdapter<T, ?> adapter) {
        final WeakReference<RValueEventToREventAdapter<T, ?>> adapterRef =
                new WeakReference<RValueEventToREventAdapter<T, ?>>(adapter);
        return new ValueEventListener<T>() {
            @Override public void onEvent(T value) {
                RValueEventToREventAdapter<T, ?> target = adapterRef.get();
                if (target != null) {
                    target.plainEvent.fire();
                }
            }
        };
    }

    @Override public ListenerHandle subscribe(EventListener eventListener) {
        // Subscribers never touch the source event; they get only the plain firings of the
        // internal event.
        return plainEvent.subscribe(eventListener);
    }

    @Override public ListenerHandle subscribe(EventListener eventListener, @Nullable Executor executor) {
        return plainEvent.subscribe(eventListener, executor);
    }

    /**
     * Unsubscribes from the source when finalized. super.finalize runs even if that throws.
     */
    @Override protected void finalize() throws Throwable {
        try {
            listenerHandle.unsubscribe();
        } finally {
            super.finalize();
        }
    }

}
