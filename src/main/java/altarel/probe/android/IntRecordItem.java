package altarel.probe.android;

import altarel.util.DataType;
import altarel.util.RecordItem;

import java.lang.reflect.Field;

/**
 * An item of type <code>Integer</code>.
 */
public final class IntRecordItem extends RecordItem<Integer> {

  /**
   * Creates an Integer item.
   * @param object The object which contains the item.
   * @param field The object's field.
   */
  public IntRecordItem(final Object object, final Field field) {
    super(object, field, DataType.Integer, (Integer) getFieldValue(object, field));
  }
}
