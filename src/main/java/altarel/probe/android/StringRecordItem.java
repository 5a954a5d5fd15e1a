package altarel.probe.android;

import altarel.util.DataType;
import altarel.util.RecordItem;

import java.lang.reflect.Field;

/**
 * An item of type <code>String</code>.
 */
public final class StringRecordItem extends RecordItem<String> {

  /**
   * Creates a String item.
   * @param object The object which contains the item.
   * @param field The object's field.
   */
  public StringRecordItem(final Object object, final Field field) {
    super(object, field, DataType.String, (String) getFieldValue(object, field));
  }
}
