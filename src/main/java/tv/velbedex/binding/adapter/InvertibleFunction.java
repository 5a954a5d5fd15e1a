package tv.velbedex.binding.adapter;

import quince.Function;

/**
 * A function that also gives the function mapping its results back, as used by the two-way
 * adapters.
 */
public interface InvertibleFunction<T, R> extends Function<T, R> {

    InvertibleFunction<R, T> inverse();

}
