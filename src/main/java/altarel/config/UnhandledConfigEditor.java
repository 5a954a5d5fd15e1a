/*
 * Fallback row for field types with no dedicated editor: it shows the value as read-only text via
 * String.valueOf, so null appears as "null", and it never calls update, so the value stays as
 * loaded.
 */
package altarel.config;

import android.view.LayoutInflater;
import android.widget.TextView;

final class UnhandledConfigEditor extends ConfigEditor<Object> {

  private TextView textView;

  UnhandledConfigEditor(LayoutInflater inflater, ConfigItem<Object> configItem) {
    super(inflater, configItem);

    textView = (TextView)inflater.inflate(R.layout.config_item_editor_textview_error, null);
    editorContainer.addView(textView);

    finishSetup();
  }

  @Override
  public void onConfigItemChanged(Object newValue, boolean isDefault) {
    super.onConfigItemChanged(newValue, isDefault);

    textView.setText(String.valueOf(newValue));
  }
}
