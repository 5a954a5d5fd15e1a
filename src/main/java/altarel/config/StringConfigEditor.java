/*
 * Edits a string item: any text is accepted unchanged, so clearing the field stores "" as the
 * value.
 */
package altarel.config;

import android.view.LayoutInflater;

final class StringConfigEditor extends StringLikeConfigEditor<String> {

  StringConfigEditor(LayoutInflater inflater, ConfigItem<String> configItem) {
    super(inflater, configItem);

    finishSetup();
  }

  @Override
  boolean canParse(String s) {
    return true;
  }

  @Override
  String convert(String text) {
    return text;
  }

}
