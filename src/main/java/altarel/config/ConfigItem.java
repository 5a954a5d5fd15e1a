/*
 * Holds one config field's name, type, default and working value, and tells a single listener
 * about each value change together with whether it now equals the default. Editors register
 * through setOnConfigItemChangedListener, which notifies at once so the editor can show the
 * starting value. After that, every setCurrentValue notifies, even when the value is the same as
 * before.
 */
package altarel.config;

import android.util.Log;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import altarel.util.DataType;
import altarel.util.RecordItem;

class ConfigItem<T> {
  interface OnConfigItemChangedListener<T> {
    void onConfigItemChanged(T newValue, boolean isDefault);
  }

  final String name;
  final DataType type;
  final T defaultValue;
  private T currentValue;
  private OnConfigItemChangedListener<T> listener;

  ConfigItem(RecordItem<T> defaultRecordItem, RecordItem<T> currentRecordItem) {
    this(currentRecordItem.getName(), currentRecordItem.getType(), defaultRecordItem.getValue(), currentRecordItem.getValue());

    // The checks follow the delegating call because Java requires this(...) to come first; a name
    // or type mismatch throws IllegalArgumentException.
    Preconditions.checkArgument(Objects.equal(currentRecordItem.getName(), defaultRecordItem.getName()));
    Preconditions.checkArgument(Objects.equal(currentRecordItem.getType(), defaultRecordItem.getType()));
  }

  ConfigItem(String name, DataType type, T defaultValue, T currentValue) {
    this.name = name;
    this.type = type;
    this.defaultValue = defaultValue;
    this.currentValue = currentValue;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("name", name).add("type", type).add("defaultValue", defaultValue).add("currentValue", currentValue).toString();
  }

  void setOnConfigItemChangedListener(OnConfigItemChangedListener<T> listener) {
    // Replaces any earlier listener, so only the last editor registered hears changes.
    this.listener = listener;

    notifyListener();
  }

  T getCurrentValue() {
    return currentValue;
  }

  void setCurrentValue(T newValue) {
    Log.e(ConfigItem.class.getSimpleName(), String.format("[name=%s] setCurrentValue: newValue=%s", name, newValue));
    currentValue = newValue;

    notifyListener();
  }

  boolean isDefault() {
    // Null-safe equality: default 5 and current 5 give true, default 5 and current 6 give false,
    // and two nulls count as default.
    return Objects.equal(defaultValue, currentValue);
  }

  private void notifyListener() {
    if (listener != null) {
      Log.e(ConfigItem.class.getSimpleName(), String.format("[name=%s] notifying listener: currentValue=%s isDefault=%s", name, currentValue, isDefault()));
      listener.onConfigItemChanged(currentValue, isDefault());
    }

  }
}
