/*
 * Applies one element Converter to each item of a list, returning a new list in the same order.
 */
package tv.velbedex.list.internal.converter;

import java.util.ArrayList;
import java.util.List;

import quince.Preconditions;

public class ListConverter<I,O> {

  private final Converter<I,O> converter;

  public ListConverter(Converter<I,O> converter) {
    this.converter = converter;
  }

  /**
   * A null list is rejected, and an empty list gives an empty result. An exception from the
   * element converter ends the whole conversion.
   */
  public List<O> convert(List<I> list) {
    Preconditions.checkNotNull(list);
    List<O> converted = new ArrayList<O>();

    for (I item : list) {
      converted.add(converter.convert(item));
    }

    return converted;
  }
}
