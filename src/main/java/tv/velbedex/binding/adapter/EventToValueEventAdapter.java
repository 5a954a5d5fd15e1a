/*
 * Turns a plain Event into a ValueEvent: subscribers receive a value each time the source fires,
 * and firing the adapter fires the source with no argument.
 */
package tv.velbedex.binding.adapter;

import tv.velbedex.binding.Event;
import tv.velbedex.binding.ValueEvent;

public abstract class EventToValueEventAdapter<T, R extends Event> extends REventToRValueEventAdapter<T, R> implements ValueEvent<T> {

    public static <T> ValueEvent<T> create(Event event, final T defaultValue) {
        return new EventToValueEventAdapter<T, Event>(event) {
            @Override protected T produceValue() {
                return defaultValue;
            }
        };
    }

    protected EventToValueEventAdapter(R event) {
        super(event);
    }

    /**
     * The argument is dropped; listeners get produceValue() instead, through the base class's
     * subscription to the source.
     */
    @Override public void fire(T t) {
        event.fire();
    }

}
