package altarel.util;

import java.lang.reflect.Field;

/**
 * One field of a recorded object: its name, data type and the value it held when extracted.
 */
public abstract class RecordItem<T> {
  private final Field field;
  private final String name;
  private final DataType type;
  private final T value;

  /**
   * @param object The object which contains the item.
   * @param field The object's field.
   * @param type The data type of the item.
   * @param value The field's value in the object.
   */
  protected RecordItem(final Object object, final Field field, final DataType type, final T value) {
    this.field = field;
    this.name = field.getName();
    this.type = type;
    this.value = value;
  }

  /**
   * Reads the field of the object, private fields included.
   */
  protected static Object getFieldValue(final Object object, final Field field) {
    try {
      field.setAccessible(true);
      return field.get(object);
    } catch (final IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  public String getName() {
    return name;
  }

  public DataType getType() {
    return type;
  }

  public T getValue() {
    return value;
  }

  /**
   * Writes a new value into this item's field of the given object, which must be of the class the
   * item was extracted from.
   */
  public void updateField(final Object object, final Object newValue) {
    try {
      field.setAccessible(true);
      field.set(object, newValue);
    } catch (final IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }
}
