package altarel.util;

import altarel.probe.android.BooleanRecordItem;
import altarel.probe.android.DoubleRecordItem;
import altarel.probe.android.IntRecordItem;
import altarel.probe.android.LongRecordItem;
import altarel.probe.android.StringRecordItem;
import altarel.probe.android.UnhandledRecordItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Extracts the list of record items from an object.
 */
public class RecordItemExtractor {
  /**
   * Extracts all the items that have to be recorded.
   * @param object The object to be analyzed.
   * @return The list of all the items which has to be recorded.
   */
  public static List<RecordItem<?>> extract(final Object object) {
    // Uses the runtime class, so fields inherited from superclasses are not included. A null
    // object throws NullPointerException here.
    return extract(object.getClass(), object);
  }

  /**
   * Extracts all the items that have to be recorded.
   * @param clazz The Class of the objects to be analyzed.
   * @param object The object to be analyzed.
   * @return The list of all the items which has to be recorded.
   */
  public static List<RecordItem<?>> extract(final Class<?> clazz, final Object object) {
    final ArrayList<RecordItem<?>> result = new ArrayList<RecordItem<?>>();

    // getDeclaredFields includes private and static fields but not inherited ones, in no
    // guaranteed order. Every field yields exactly one item; none are skipped.
    for (final Field field : clazz.getDeclaredFields()) {
      result.add(extract(object, field));
    }

    return result;
  }

  /**
   * Extracts an item that has to be recorded.
   * @param recordObject The object which hold the field itself.
   * @param field The <code>Field</code> to be analyzed.
   * @return The item which has to be recorded. Fields of unsupported types are returned as an
   *          <code>UnhandledRecordItem</code>.
   */
  private static RecordItem<?> extract(final Object recordObject, final Field field) {
    final Class<?> clazz = field.getType();

    final RecordItem<?> recordItem;

    // Only primitive types match these checks, so boxed fields such as Integer or Boolean become
    // UnhandledRecordItem. Any other type not listed falls to the last branch.
    if (clazz == Boolean.TYPE) {
      recordItem = new BooleanRecordItem(recordObject, field);
    } else if (clazz == Integer.TYPE) {
      recordItem = new IntRecordItem(recordObject, field);
    } else if (clazz == Long.TYPE) {
      recordItem = new LongRecordItem(recordObject, field);
    } else if (clazz == Double.TYPE) {
      recordItem = new DoubleRecordItem(recordObject, field);
    } else if (clazz == String.class) {
      recordItem = new StringRecordItem(recordObject, field);
    } else {
      recordItem = new UnhandledRecordItem(recordObject, field);
    }

    return recordItem;
  }
}
