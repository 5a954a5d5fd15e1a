/*
 * Edits a double item in a text field that allows a sign and a decimal point; Double.valueOf also
 * accepts text such as "-1.5" or "1e3".
 */
package altarel.config;

import android.text.InputType;
import android.view.LayoutInflater;

final class DoubleConfigEditor extends NumberConfigEditor<Double> {
  DoubleConfigEditor(LayoutInflater inflater, ConfigItem<Double> configItem) {
    super(inflater, configItem);

    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

    finishSetup();
  }

  @Override
  Double convert(String text) {
    return Double.valueOf(text);
  }
}
