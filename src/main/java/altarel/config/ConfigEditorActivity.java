/*
 * Screen that lists one editor row per field of the stored config and applies them. onCreate wires
 * the save and reset buttons and takes the shared ConfigStore, which must already be initialised.
 * onResume rebuilds every editor from fresh copies of the current and default configs, so each
 * resume drops unsaved edits. Editors hold their values only in their ConfigItems: save copies
 * those values by field name into a copy of the current config and hands it to the store, while
 * reset pushes each default field into its editor without saving.
 */
package altarel.config;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import altarel.util.DataType;
import altarel.util.RecordItem;
import altarel.util.RecordItemExtractor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfigEditorActivity extends Activity {

  private List<ConfigEditor<?>> configEditors;
  private ViewGroup editorsContainer;

  private ConfigStore<Serializable> configStore;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.config_editor);

    final Button saveAndCloseButton = (Button)findViewById(R.id.button_save_and_close);
    saveAndCloseButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        saveAndClose();
      }

    });

    final Button resetButton = (Button)findViewById(R.id.button_reset);
    resetButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        reset();
      }

    });

    editorsContainer = (ViewGroup)findViewById(R.id.editors);

    // getInstance throws IllegalStateException if ConfigStore.init has not run in this process.
    configStore = ConfigStore.getInstance();
  }

  @Override
  protected void onResume() {
    super.onResume();

    configEditors = createConfigEditors();
    // Old rows are removed before the new editors' views are added, so the list never shows
    // duplicate rows.
    editorsContainer.removeAllViews();
    for (ConfigEditor<?> configEditor : configEditors) {
      editorsContainer.addView(configEditor.getView());
    }
  }

  private void saveAndClose() {
    // The store hands out a copy, so fields are written into this private object and reach the
    // store only through update.
    final Serializable currentConfig = configStore.getCurrentConfig();

    final Map<String, RecordItem<?>> currentRecordItems = extractRecordItems(currentConfig);

    for (ConfigEditor<?> configEditor : configEditors) {
      // The editor's name selects the record item whose field is written with the editor's working
      // value.
      currentRecordItems.get(configEditor.getConfigItemName()).updateField(currentConfig, configEditor.getCurrentValue());
    }

    // update copies, persists and notifies the store's listener before finish closes the screen.
    configStore.update(currentConfig);

    finish();
  }

  private void reset() {
    final Serializable defaultConfig = configStore.getDefaultConfig();
    final Map<String, RecordItem<?>> currentRecordItems = extractRecordItems(defaultConfig);

    for (ConfigEditor<?> configEditor : configEditors) {
      // RecordItem<?> hides the value's type, so it goes through updateGenericsHack; each row's
      // widget and status icon refresh, but the store stays untouched until save.
      configEditor.updateGenericsHack(currentRecordItems.get(configEditor.getConfigItemName()).getValue());
    }
  }

  private final Function<RecordItem<?>, String> recordItemName = new Function<RecordItem<?>, String>() {

    @Override
    public String apply(RecordItem<?> input) {
      return input.getName();
    }
  };

  private Map<String, RecordItem<?>> extractRecordItems(Object configObject) {
    // Keys the items by name; Guava's uniqueIndex throws IllegalArgumentException on a repeated
    // name. For fields a and b the result is {a: item a, b: item b}.
    return Maps.uniqueIndex(RecordItemExtractor.extract(configObject), recordItemName);
  }

  private List<ConfigEditor<?>> createConfigEditors() {
    final List<ConfigItem<?>> configItems = createConfigItems(configStore.getCurrentConfig(), configStore.getDefaultConfig());

    final LayoutInflater inflater = LayoutInflater.from(this);

    final List<ConfigEditor<?>> configEditors = ImmutableList.copyOf(Iterables.transform(configItems, new Function<ConfigItem<?>, ConfigEditor<?>>() {

      @Override
      public ConfigEditor<?> apply(ConfigItem<?> configItem) {
        return createConfigEditor(inflater, configItem);
      }

    }));

    return configEditors;
  }

  private List<ConfigItem<?>> createConfigItems(Serializable currentConfig, Serializable defaultConfig) {
    // Rows follow the order of the current config's items, and each default is looked up by name.
    final List<RecordItem<?>> currentRecordItems = RecordItemExtractor.extract(currentConfig);
    final Map<String, RecordItem<?>> defaultRecordItems = extractRecordItems(defaultConfig);

    final List<ConfigItem<?>> result = new ArrayList<ConfigItem<?>>(currentRecordItems.size());
    for (RecordItem<?> item : currentRecordItems) {
      result.add(createConfigItem(defaultRecordItems, item));
    }

    return result;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private ConfigItem<?> createConfigItem(Map<String, RecordItem<?>> defaultRecordItems, RecordItem<?> item) {
    // Raw types are needed because the two wildcards cannot be proved equal here; the ConfigItem
    // constructor checks that names and types match.
    final RecordItem<?> defaultRecordItem = defaultRecordItems.get(item.getName());
    return new ConfigItem(defaultRecordItem, item);
  }

  @SuppressWarnings("unchecked")
  private static ConfigEditor<?> createConfigEditor(LayoutInflater inflater, ConfigItem<?> configItem) {
    // The item's DataType picks the editor class and justifies the cast, e.g. a Long field gets a
    // LongConfigEditor; any other type gets a read-only text row.
    final DataType type = configItem.type;

    final ConfigEditor<?> configEditor;
    switch (type) {
    case Boolean:
      configEditor = new BooleanConfigEditor(inflater, (ConfigItem<Boolean>)configItem);
      break;
    case Integer:
      configEditor = new IntegerConfigEditor(inflater, (ConfigItem<Integer>)configItem);
      break;
    case Long:
      configEditor = new LongConfigEditor(inflater, (ConfigItem<Long>)configItem);
      break;
    case Double:
      configEditor = new DoubleConfigEditor(inflater, (ConfigItem<Double>)configItem);
      break;
    case String:
      configEditor = new StringConfigEditor(inflater, (ConfigItem<String>)configItem);
      break;
    default:
      Log.e(ConfigEditorActivity.class.getSimpleName(), String.format("Unhandled config item: %s", configItem));
      configEditor = new UnhandledConfigEditor(inflater, (ConfigItem<Object>)configItem);
      break;
    }

    return configEditor;
  }
}
