/*
 * Observable value that is never null. set stores a changed value and notifies subscribers, and
 * each new subscriber is sent the current value at once.
 */
package tv.velbedex.binding;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import quince.Objects;
import quince.Preconditions;

public final class SimpleProperty<T> extends ListenerContainer<T, ChangeListener<T>> implements Property<T> {

    private final PropertyNotificationSender<T> sender;
    /**
     * Volatile so that get can read it without taking the object lock that set holds.
     */
    private volatile T value;

    public static <T> SimpleProperty<T> create(T initialValue) {
        return new SimpleProperty<T>(initialValue);
    }

    private SimpleProperty(T initialValue) {
        this(initialValue, new PropertyNotificationSender<T>());
    }

    private SimpleProperty(T initialValue, PropertyNotificationSender<T> sender ) {
        super(sender);
        this.sender = sender;
        this.value = Preconditions.checkNotNull( initialValue ) ;
    }

    @Override
    public final synchronized ListenerHandle subscribe(ChangeListener<T> listener, @Nullable Executor executor) {
        ListenerHandle p = super.subscribe(listener, executor);
        // Sent under the same object lock as set, so no set can run between registering the
        // listener and sending it the current value.
        Notifier.sendNotification(listener, executor, sender, value);
        return p;
    }

    @Override
    public final synchronized void set( final T value ) {
        Preconditions.checkNotNull( value );
        // Setting an equal value fires nothing; for example, setting "a" while the property
        // already holds "a" leaves the listeners silent.
        if ( !Objects.equal(this.value, value) ) {
            this.value = value;
            fireNotification( value );
        }
    }

    @Override
    public final T get() {
        return value;
    }

}
