/*
 * Base for whole-number editors: limits the text field to digits with an optional sign, leaving
 * parsing and finishSetup to subclasses.
 */
package altarel.config;

import android.text.InputType;
import android.view.LayoutInflater;

abstract class FixnumConfigEditor<T extends Number> extends NumberConfigEditor<T> {

  FixnumConfigEditor(LayoutInflater inflater, ConfigItem<T> configItem) {
    super(inflater, configItem);

    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
  }

}
