/*
 * Presents a ReadonlyProperty through a one-way conversion. The constructor seeds a private
 * SimpleProperty with the converted current value and subscribes a weakly held listener that
 * stores the converted value on each source change. Subscribers join that private property, while
 * get converts the source value afresh. finalize removes the subscription once the adapter is
 * collected.
 */
package tv.velbedex.binding.adapter;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import quince.Function;

import tv.velbedex.binding.ChangeListener;
import tv.velbedex.binding.ListenerHandle;
import tv.velbedex.binding.Property;
import tv.velbedex.binding.ReadonlyProperty;
import tv.velbedex.binding.SimpleProperty;

public abstract class ReadonlyPropertyAdapter<T, R, P extends ReadonlyProperty<T>> implements ReadonlyProperty<R> {

    protected final P property;
    private final Property<R> derivedProperty;
    private final ListenerHandle listenerHandle;

    public static <T, R> ReadonlyProperty<R> create(ReadonlyProperty<T> property, final Function<T, R> function) {
        return new ReadonlyPropertyAdapter<T, R, ReadonlyProperty<T>>(property) {
            @Override protected final R convert(T t) {
                return function.apply(t);
            }
        };
    }

    protected ReadonlyPropertyAdapter(P property) {
        this.property = property;
        // convert runs here, before a subclass's own field initialisers have run, so an override
        // must not depend on them.
        this.derivedProperty = SimpleProperty.create(convert(property.get()));
        // Subscribing only after derivedProperty is set keeps the listener from meeting a null
        // field if the source notifies at once.
        this.listenerHandle = property.subscribe(weakListener(this));
    }

    private static <T, R> ChangeListener<T> weakListener(ReadonlyPropertyAdapter<T, R, ?> adapter) {
        final WeakReference<ReadonlyPropertyAdapter<T, R, ?>> adapterRef =
                new WeakReference<ReadonlyPropertyAdapter<T, R, ?>>(adapter);
        return new ChangeListener<T>() {
            @Override public void onChange(T t) {
                ReadonlyPropertyAdapter<T, R, ?> target = adapterRef.get();
                if (target != null) {
                    target.derivedProperty.set(target.convert(t));
                }
            }
        };
    }

    protected abstract R convert(T t);

    /**
     * Reads the source rather than derivedProperty, so each call converts again; the result
     * matches what listeners saw only while convert gives equal results for equal inputs.
     */
    @Override public R get() {
        return convert(property.get());
    }

    @Override public ListenerHandle subscribe(ChangeListener<R> changeListener) {
        return derivedProperty.subscribe(changeListener);
    }

    @Override public synchronized ListenerHandle subscribe(ChangeListener<R> changeListener, @Nullable Executor executor) {
        return derivedProperty.subscribe(changeListener, executor);
    }

    @Override protected void finalize() throws Throwable {
        try {
            listenerHandle.unsubscribe();
        } finally {
            super.finalize();
        }
    }

}
