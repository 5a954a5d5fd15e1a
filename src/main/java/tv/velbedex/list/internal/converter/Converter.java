/*
 * Generic one-way mapping from an input type to an output type; each converter here implements it.
 */
package tv.velbedex.list.internal.converter;

public interface Converter<I, O> {

  O convert(I input);
}
