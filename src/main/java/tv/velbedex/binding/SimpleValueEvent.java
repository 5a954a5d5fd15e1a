/*
 * Event carrying a non-null value to each ValueEventListener when fired.
 */
package tv.velbedex.binding;

import quince.Preconditions;

public final class SimpleValueEvent<T> extends ListenerContainer<T, ValueEventListener<T>> implements ValueEvent<T> {

    public static <T> SimpleValueEvent<T> create() {
        return new SimpleValueEvent<T>();
    }

    private SimpleValueEvent() {
        super(new ValueEventNotificationSender<T>());
    }

    @Override
    public final void fire(T t) {
        // A null value is rejected before any listener is called.
        fireNotification(Preconditions.checkNotNull(t));
    }
}
