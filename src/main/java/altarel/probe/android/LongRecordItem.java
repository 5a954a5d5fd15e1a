package altarel.probe.android;

import altarel.util.DataType;
import altarel.util.RecordItem;

import java.lang.reflect.Field;

/**
 * An item of type <code>Long</code>.
 */
public final class LongRecordItem extends RecordItem<Long> {

  /**
   * Creates a Long item.
   * @param object The object which contains the item.
   * @param field The object's field.
   */
  public LongRecordItem(final Object object, final Field field) {
    super(object, field, DataType.Long, (Long) getFieldValue(object, field));
  }
}
