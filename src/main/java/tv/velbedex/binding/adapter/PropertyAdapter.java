/*
 * Two-way view of a Property through an InvertibleFunction. Reads and change notifications come
 * converted from the read-only base class, while writes are inverted and stored in the source
 * property.
 */
package tv.velbedex.binding.adapter;

import tv.velbedex.binding.Property;

public abstract class PropertyAdapter<T, R, P extends Property<T>> extends ReadonlyPropertyAdapter<T, R, P> implements Property<R> {

    public static <T, R> Property<R> create(Property<T> property, final InvertibleFunction<T, R> function) {
        return new PropertyAdapter<T, R, Property<T>>(property) {

            // The inverse is computed once per adapter rather than on every set.
            private final InvertibleFunction<R, T> inverseFunction = function.inverse();

            @Override protected final R convert(T t) {
                return function.apply(t);
            }

            @Override protected final T inverseConvert(R r) {
                return inverseFunction.apply(r);
            }

        };
    }

    protected PropertyAdapter(P property) {
        super(property);
    }

    /**
     * Nothing is stored on the derived side here; listeners hear of the value only if the source
     * property reports the change to the base class's subscription.
     */
    @Override public void set(R t) {
        property.set(inverseConvert(t));
    }

    protected abstract T inverseConvert(R r);

}
