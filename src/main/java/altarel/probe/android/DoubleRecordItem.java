package altarel.probe.android;

import altarel.util.DataType;
import altarel.util.RecordItem;

import java.lang.reflect.Field;

/**
 * An item of type <code>Double</code>.
 */
public final class DoubleRecordItem extends RecordItem<Double> {

  /**
   * Creates a Double item.
   * @param object The object which contains the item.
   * @param field The object's field.
   */
  public DoubleRecordItem(final Object object, final Field field) {
    super(object, field, DataType.Double, (Double) getFieldValue(object, field));
  }
}
