/*
 * Number editors accept text only when convert succeeds: "12" passes, while "12a" or "" throws
 * NumberFormatException and is refused.
 */
package altarel.config;

import android.view.LayoutInflater;

abstract class NumberConfigEditor<T extends Number> extends StringLikeConfigEditor<T> {

  NumberConfigEditor(LayoutInflater inflater, ConfigItem<T> configItem) {
    super(inflater, configItem);
  }

  @Override
  boolean canParse(String s) {
    boolean parsed = false;
    try {
      convert(s);
      parsed = true;
    } catch (NumberFormatException e) {
      // not a valid number
    }
    return parsed;
  }

}
