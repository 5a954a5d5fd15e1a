package altarel.probe.android;

import altarel.util.DataType;
import altarel.util.RecordItem;

import java.lang.reflect.Field;

/**
 * An item that must be uploaded but can not be processed.
 */
public final class UnhandledRecordItem extends RecordItem<Object> {

  /**
   * Get the String which is the type of this item in this case.
   * @param field The object's field.
   * @param object The object which contains the item.
   * @return The string which is the type of this item in this case.
   */
  private static Object getObject(final Field field, final Object object) {
    // Only the field's declared type is read, never its value, so the object argument has no
    // effect here. Class.toString gives e.g. "type:int" or "type:class java.util.Date".
    try {
      return String.format("type:%s", field.getType());
    } catch (final IllegalArgumentException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * Creates an Unhandled item.
   * @param object The object which contains the item.
   * @param field The object's field.
   */
  public UnhandledRecordItem(final Object object, final Field field) {
    // The stored value is a description of the type rather than the field's content.
    super(object, field, DataType.Unhandled, getObject(field, object));
  }
}
