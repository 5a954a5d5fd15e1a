/*
 * Edits a long item with Long.valueOf; text such as "" or "-" fails to parse and leaves the value
 * unchanged.
 */
package altarel.config;

import android.view.LayoutInflater;

final class LongConfigEditor extends FixnumConfigEditor<Long> {
  LongConfigEditor(LayoutInflater inflater, ConfigItem<Long> configItem) {
    super(inflater, configItem);

    finishSetup();
  }

  @Override
  Long convert(String text) {
    return Long.valueOf(text);
  }
}
