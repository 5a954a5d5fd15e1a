/*
 * Process-wide holder of a default and a current config, persisted to private SharedPreferences as
 * Base64 text of Java serialization. init must run before getInstance; it builds the store, loads
 * the saved current config when the stored flag says so, and publishes the store. Every config
 * handed in or out passes through clone, a serialize/deserialize round trip, so callers never
 * share the store's objects. update replaces the current config, stores it only when some field
 * differs from the default, and passes a copy to the listener.
 */
package altarel.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import altarel.util.RecordItem;
import altarel.util.RecordItemExtractor;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

import tv.velbedex.utils.Base64;

public final class ConfigStore<ConfigT extends Serializable> {

  private static final String PREF_NAME = ConfigStore.class.getName();

  private static ConfigStore<?> instance;

  @SuppressWarnings("unchecked")
  public static <ConfigT extends Serializable> ConfigStore<ConfigT> getInstance() {
    synchronized (ConfigStore.class) {
      // Throws IllegalStateException when init has not yet run.
      Preconditions.checkState(instance != null);

      return (ConfigStore<ConfigT>) instance;
    }
  }

  /**
   * Sets up the process-wide store over the PREF_NAME preferences. The config saved by an earlier
   * update is the current one; without one the current config is the default.
   */
  @SuppressWarnings("unchecked")
  public static <ConfigT extends Serializable> ConfigStore<ConfigT> init(Context context, ConfigT defaultConfig, OnConfigChangedListener<ConfigT> listener) {
    final ConfigStore<ConfigT> store = new ConfigStore<ConfigT>();
    store.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    // A copy is kept, so later changes to the caller's object do not reach the stored default.
    store.defaultConfig = store.clone(defaultConfig);
    store.listener = listener;
    // A missing flag counts as true, so with nothing saved the default is used; CONFIG_BASE64 is
    // read only when the flag is false.
    final String saved = store.preferences.getBoolean("USE_DEFAULT_CONFIG", true) ? null : store.preferences.getString("CONFIG_BASE64", null);
    store.currentConfig = saved == null ? store.clone(defaultConfig) : (ConfigT) SerializationUtils.deserialize(Base64.decode(saved));
    // Publishing under the same class lock that getInstance takes makes the finished store visible
    // to other threads.
    synchronized (ConfigStore.class) {
      instance = store;
    }
    return store;
  }

  /**
   * Renders one field as name=value for the log line.
   */
  private static final Function<RecordItem<?>, String> recordItemToString = new Function<RecordItem<?>, String>() {

    @Override
    public String apply(RecordItem<?> item) {
      return String.format("%s=%s", item.getName(), item.getValue());
    }
  };

  private ConfigT defaultConfig;
  private ConfigT currentConfig;

  private SharedPreferences preferences;

  public static interface OnConfigChangedListener<ConfigT> {
    void onConfigChanged(ConfigT config);
  }

  private OnConfigChangedListener<ConfigT> listener;

  /**
   * Compares each default field with the same-named current field and stops at the first
   * difference; Iterables.find throws NoSuchElementException if a name is missing. With default
   * {a=1, b=2} and current {a=1, b=3}, b sets changed, the flag becomes false and both blobs are
   * written; with no difference the flag is true and the blobs are removed.
   */
  private void saveConfig(final ConfigT currentConfig) {
    boolean changed = false;
    final List<RecordItem<?>> defaultRecords = RecordItemExtractor.extract(defaultConfig);
    final List<RecordItem<?>> currentRecords = RecordItemExtractor.extract(currentConfig);
    for (final RecordItem<?> defaultRecordItem : defaultRecords) {
      final RecordItem<?> currentRecordItem = Iterables.find(currentRecords, new Predicate<RecordItem<?>>() {

        @Override
        public boolean apply(RecordItem<?> input) {
          return Objects.equal(defaultRecordItem.getName(), input.getName());
        }
      });

      if (!Objects.equal(currentRecordItem.getValue(), defaultRecordItem.getValue())) {
        changed = true;
        break;
      }
    }

    final SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("USE_DEFAULT_CONFIG", !changed);
    if (changed) {
      editor.putString("DEFAULT_CONFIG_BASE64", Base64.encodeToString(SerializationUtils.serialize(defaultConfig), false));
      editor.putString("CONFIG_BASE64", Base64.encodeToString(SerializationUtils.serialize(currentConfig), false));
    } else {
      editor.remove("DEFAULT_CONFIG_BASE64");
      editor.remove("CONFIG_BASE64");
    }
    // commit writes synchronously, so the preferences are updated before update goes on to notify
    // the listener.
    editor.commit();
  }

  public void update(ConfigT currentConfig) {
    // The classes must match exactly, so an instance of a subclass of the default's class is
    // rejected with IllegalArgumentException.
    Preconditions.checkArgument(currentConfig.getClass() == defaultConfig.getClass());

    // The stored copy is what gets saved, and it is saved before the listener is notified.
    this.currentConfig = clone(currentConfig);

    logConfig("Config updated", currentConfig);

    saveConfig(this.currentConfig);

    notityListener();
  }

  private void logConfig(final String msg, ConfigT currentConfig) {
    Log.w(ConfigStore.class.getSimpleName(), configToString(msg, currentConfig));
  }

  private String configToString(final String msg, ConfigT currentConfig) {
    // Gives e.g. "Config updated: Settings { a=1, b=true }".
    return String.format("%s: %s { %s }", msg, currentConfig.getClass().getSimpleName(), Joiner.on(", ").join(Iterables.transform(RecordItemExtractor.extract(currentConfig), recordItemToString)));
  }

  public ConfigT getDefaultConfig() {
    return clone(defaultConfig);
  }

  public ConfigT getCurrentConfig() {
    return clone(currentConfig);
  }

  private void notityListener() {
    if (listener != null) {
      // The listener gets its own copy, so changing it leaves the store's current config intact.
      listener.onConfigChanged(clone(currentConfig));
    }
  }

  @SuppressWarnings("unchecked")
  private <T extends Serializable> T clone(T obj) {
    // The round trip makes a deep copy and needs the whole object graph to be Serializable, else
    // commons-lang3 throws SerializationException.
    return (T) SerializationUtils.deserialize(SerializationUtils.serialize(obj));
  }

}
