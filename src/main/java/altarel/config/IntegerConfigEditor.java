/*
 * Edits an int item; Integer.valueOf rejects text beyond the int range, such as "3000000000", so
 * it is not stored.
 */
package altarel.config;

import android.view.LayoutInflater;

final class IntegerConfigEditor extends FixnumConfigEditor<Integer> {
  IntegerConfigEditor(LayoutInflater inflater, ConfigItem<Integer> configItem) {
    super(inflater, configItem);

    finishSetup();
  }

  @Override
  Integer convert(String text) {
    return Integer.valueOf(text);
  }
}
