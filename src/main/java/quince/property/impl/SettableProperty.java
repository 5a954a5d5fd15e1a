/*
 * Holds a single value that subclasses change through set, notifying every subscriber only when
 * the new non-null value differs from the old one by equals. get, set and subscribe all check that
 * the caller runs on the thread that constructed the object. A new subscriber immediately receives
 * the current value when one is set.
 */
package quince.property.impl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import quince.Preconditions;
import quince.UnmodifiableSet;
import quince.Verify;
import quince.property.Property;
import quince.property.Subscriber;

/**
 * Property whose value is set by subclasses; subscribers are notified when the value changes.
 * This class is not thread safe: it must be used from the thread that constructed it.
 * 
 * @see Property
 */
public abstract class SettableProperty<T> implements Property<T> {
    private final Set<Subscriber<T>> subscribers = new HashSet<>();
    private final long threadID;
    private T value;
    private boolean isNotifying;
    
    /**
     * With this constructor the value starts null, so subscribers receive nothing until the first
     * set.
     */
    public SettableProperty() {
        threadID = Thread.currentThread().getId();
    }
    
    public SettableProperty(T value) {
        this();
        Preconditions.checkNotNull(value);
        this.value = value;
    }
    
    @Override
    public T get() {
        verifyThread();
        
        return value;
    }
    
    protected void set(T newValue) {
        verifyThread();
        // Rejects a set made from inside a subscriber callback; the flag is cleared in finally,
        // even when the null check throws.
        Verify.verify(!isNotifying, "can't call set from a property callback.");
        
        isNotifying = true;
        try {
            Preconditions.checkNotNull(newValue);
            if (!newValue.equals(value)) {
                value = newValue;
                
                // Iterates over a copy, so a callback can subscribe or unsubscribe without
                // disturbing the loop.
                for (Subscriber<T> subscriber : UnmodifiableSet.copyOf(subscribers)) {
                    subscriber.onPropertyChanged(newValue);
                }
            }
        } finally {
            isNotifying = false;
        }
    }
    
    private void verifyThread() {
        Verify.verify(
                threadID == Thread.currentThread().getId(),
                "property should be used from the same thread as it constructed");
    }
    
    @Override
    public void subscribe(Subscriber<T> subscriber) {
        verifyThread();
        
        subscribers.add(subscriber);
        if (value != null) {
            subscriber.onPropertyChanged(value);
        }
    }
    
    @Override
    public void unsubscribe(Subscriber<T> subscriber) {
        subscribers.remove(subscriber);
    }
}
