package altarel.probe.android;

import altarel.util.DataType;
import altarel.util.RecordItem;

import java.lang.reflect.Field;

/**
 * An item of type <code>Boolean</code>.
 */
public final class BooleanRecordItem extends RecordItem<Boolean> {

  /**
   * Creates a Boolean item.
   * @param object The object which contains the item.
   * @param field The object's field.
   */
  public BooleanRecordItem(final Object object, final Field field) {
    super(object, field, DataType.Boolean, (Boolean) getFieldValue(object, field));
  }
}
