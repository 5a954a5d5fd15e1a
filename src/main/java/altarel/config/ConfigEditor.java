/*
 * Base for one row of the config editor: it inflates a row holding the item's name, a status icon
 * and a container that each subclass fills with its input widget. Edits flow from the widget
 * through update into the ConfigItem, which calls back onConfigItemChanged, and the base reacts by
 * switching the icon. Subclasses must call finishSetup at the end of their own constructor, after
 * their widget exists, because registering as listener triggers an immediate notification.
 */
package altarel.config;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

abstract class ConfigEditor<T> implements ConfigItem.OnConfigItemChangedListener<T> {

  private final ConfigItem<T> configItem;

  private final ViewGroup root;
  private final ImageView status;
  final FrameLayout editorContainer;

  ConfigEditor(LayoutInflater inflater, ConfigItem<T> configItem) {
    this.configItem = configItem;

    root = (ViewGroup) inflater.inflate(R.layout.config_item, null);
    status = (ImageView) root.findViewById(R.id.status);
    editorContainer = (FrameLayout) root.findViewById(R.id.item_editor_container);

    final TextView nameTextView = (TextView)root.findViewById(R.id.item_name);
    nameTextView.setText(configItem.name);
  }

  @Override
  public void onConfigItemChanged(T newValue, boolean isDefault) {
    Log.e(ConfigEditor.class.getSimpleName(), String.format("[name=%s] onConfigItemChanged: newValue=%s isDefault=%s", getConfigItemName(), newValue, isDefault));
    // The online icon means the value equals the item's default, and the busy icon means it
    // differs.
    status.setImageResource(isDefault ? android.R.drawable.presence_online : android.R.drawable.presence_busy);
  }

  final void finishSetup() {
    configItem.setOnConfigItemChangedListener(this);
  }

  final View getView() {
    return root;
  }

  final String getConfigItemName() {
    return configItem.name;
  }

  final T getCurrentValue() {
    return configItem.getCurrentValue();
  }

  /**
   * With erasure this cast checks nothing, so the caller must pass a value of the item's own type.
   */
  @SuppressWarnings("unchecked")
  final void updateGenericsHack(Object newValue) {
    update((T) newValue);
  }

  final void update(T newValue) {
    Log.e(ConfigEditor.class.getSimpleName(), String.format("[name=%s] update: newValue=%s", getConfigItemName(), newValue));
    // The item stores the value and then notifies this editor, so the widget and status icon
    // refresh from the same call.
    configItem.setCurrentValue(newValue);
  }
}
