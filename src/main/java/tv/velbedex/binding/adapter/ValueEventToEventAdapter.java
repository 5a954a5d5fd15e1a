/*
 * Turns a ValueEvent into a plain Event: fire sends a value supplied by the subclass to the
 * source, and listening comes from RValueEventToREventAdapter.
 */
package tv.velbedex.binding.adapter;

import tv.velbedex.binding.Event;
import tv.velbedex.binding.ReadonlyEvent;
import tv.velbedex.binding.ValueEvent;

public abstract class ValueEventToEventAdapter<T, R extends ValueEvent<T>> extends RValueEventToREventAdapter<T, R> implements Event {

    public static <T> ReadonlyEvent create(ValueEvent<T> event, final T defaultValue) {
        return new ValueEventToEventAdapter<T, ValueEvent<T>>(event) {
            @Override protected final T produceValue() {
                return defaultValue;
            }
        };
    }

    protected ValueEventToEventAdapter(R event) {
        super(event);
    }

    /**
     * Asked anew on each fire; the create factory returns the same defaultValue every time.
     */
    protected abstract T produceValue();

    @Override public void fire() {
        event.fire(produceValue());
    }

}
