/*
 * Binds a boolean config item to a checkbox: ticking the box writes the new state into the item
 * through update, and the item's change notification comes back to set the box and the
 * default/changed status icon. finishSetup runs last in the constructor, so the first
 * notification, which sets the starting checked state, finds the checkbox already inflated and
 * listening.
 */
package altarel.config;

import android.util.Log;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;

final class BooleanConfigEditor extends ConfigEditor<Boolean> {

  private final CheckBox checkBox;

  BooleanConfigEditor(LayoutInflater inflater, ConfigItem<Boolean> configItem) {
    super(inflater, configItem);

    checkBox = (CheckBox) inflater.inflate(R.layout.config_item_editor_checkbox, null);
    editorContainer.addView(checkBox);
    checkBox.setOnCheckedChangeListener(onCheckedChangeListener);

    finishSetup();
  }

  /**
   * Field initialisers run right after the super call and before the rest of the constructor body,
   * so this listener is already set when the constructor attaches it to the checkbox.
   */
  private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      Log.e(BooleanConfigEditor.class.getSimpleName(), String.format("[name=%s] onCheckedChanged: isChecked=%s", getConfigItemName(), isChecked));
      update(isChecked);
    }
  };

  @Override
  public void onConfigItemChanged(Boolean newValue, boolean isDefault) {
    Log.e(BooleanConfigEditor.class.getSimpleName(), String.format("[name=%s] onConfigItemChanged: newValue=%s isDefault=%s", getConfigItemName(), newValue, isDefault));
    super.onConfigItemChanged(newValue, isDefault);

    Log.e(BooleanConfigEditor.class.getSimpleName(), String.format("[name=%s] onConfigItemChanged: updating checkBox", getConfigItemName()));
    // setChecked only calls the listener when the state actually changes, so echoing the user's
    // own tick back here does not start another update.
    checkBox.setChecked(newValue);
  }
}
