/*
 * Two-way form of ReadonlyValueEventAdapter. Values from the source arrive converted. Firing this
 * adapter inverts the value and fires it on the source, so it reaches subscribers by way of the
 * source, converted again.
 */
package tv.velbedex.binding.adapter;

import tv.velbedex.binding.ValueEvent;

public abstract class ValueEventAdapter<T, R, P extends ValueEvent<T>> extends ReadonlyValueEventAdapter<T, R, P>  implements ValueEvent<R> {

    public static <T, R> ValueEvent<R> create(ValueEvent<T> event, final InvertibleFunction<T, R> function) {
        return new ValueEventAdapter<T, R, ValueEvent<T>>(event) {
            // The inverse is computed once per adapter, not on every fire.
            private final InvertibleFunction<R, T> inverseFunction = function.inverse();
            @Override protected final R convert(T t) {
                return function.apply(t);
            }
            @Override protected final T inverseConvert(R r) {
                return inverseFunction.apply(r);
            }
        };
    }

    protected ValueEventAdapter(P event) {
        super(event);
    }

    @Override public void fire(R r) {
        event.fire(inverseConvert(r));
    }

    protected abstract T inverseConvert(R r);

}
