package tv.velbedex.binding;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Function;

import tv.velbedex.binding.adapter.REventToRValueEventAdapter;
import tv.velbedex.binding.adapter.RPropertyToRValueEventAdapter;
import tv.velbedex.binding.adapter.ReadonlyPropertyAdapter;
import tv.velbedex.binding.adapter.ReadonlyValueEventAdapter;
import tv.velbedex.binding.adapter.ReadonlyValueEventMerger;

public class BindingUtil {

  public static final String CHECK_UNSUBSCRIBE_KEY = "tv.velbedex.binding.ListenerContainer.checkUnsubscribe";
  private final static Logger logger = LoggerFactory.getLogger(BindingUtil.class);

  /**
   * Creates dataset inspector ValueEvent that fires when any Event or Property of the specified dataset changes (e.g. in
   * android a window). DataInspector can be useful to determine if the dataset should be redrawn.
   * 
   * @param dataset
   *          The class holding Events/Properties
   * @return DataInspector that fires when any Event or Property of the dataset changes.
   */
  public static final ReadonlyValueEvent<String> createDatasetInspector(Object dataset) {
    final MutableValueEventMerger<String, ReadonlyValueEvent<String>> merger = new MutableValueEventMerger<String, ReadonlyValueEvent<String>>();

    for (Field field : dataset.getClass().getFields()) {
      try {
        // the inspector itself is never inspected
        if (field.get(dataset) == merger) {
          continue;
        }

        if (Event.class.isAssignableFrom(field.getType())) {
          merger.add(REventToRValueEventAdapter.create((Event) field.get(dataset), field.getName()));
        } else if (ValueEvent.class.isAssignableFrom(field.getType())) {
          @SuppressWarnings("unchecked")
          final ReadonlyValueEvent<String> wrapper = ReadonlyValueEventAdapter
              .create((ValueEvent<Object>) field.get(dataset), new ConverterWithFieldName(field, "/"));
          merger.add(wrapper);
        } else if (Property.class.isAssignableFrom(field.getType())) {
          @SuppressWarnings("unchecked")
          final ReadonlyValueEvent<String> wrapper = RPropertyToRValueEventAdapter.create(ReadonlyPropertyAdapter
              .create((Property<Object>) field.get(dataset), new ConverterWithFieldName(field, "=")));
          merger.add(wrapper);
        }
      } catch (IllegalArgumentException e) {
        // field is skipped
      } catch (IllegalAccessException e) {
        // field is skipped
      }
    }

    return merger;
  }

  static final class MutableValueEventMerger<T, R extends ReadonlyValueEvent<T>> extends ReadonlyValueEventMerger<T, R> {

    private final ArrayList<R> eventArray;

    private MutableValueEventMerger() {
      this(new ArrayList<R>());
    }

    private MutableValueEventMerger(ArrayList<R> eventArray) {
      super(eventArray);
      this.eventArray = eventArray;
    }

    private void add(R e) {
      eventArray.add(e);
    }

  }

  static final class ConverterWithFieldName implements Function<Object, String> {
    private final Field field;
    private final String separator;

    private ConverterWithFieldName(Field field, String separator) {
      this.field = field;
      this.separator = separator;
    }

    @Override
    public final String apply(Object a) {
      return String.format("", field.getName(), separator, a);
    }
  }
}
