/*
 * Base for editors that work through a text field. Each user edit that changes the text and that
 * canParse accepts is converted and stored through update; text that cannot be parsed stays on
 * screen while the item keeps its last good value. When the item notifies, the text is rewritten
 * only if it does not already mean the new value.
 */
package altarel.config;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.google.common.base.Objects;

abstract class StringLikeConfigEditor<T> extends ConfigEditor<T> {

  private final TextWatcher textWatcher = new TextWatcher() {

    // Snapshot of the text taken before each edit, so a setText that leaves the string unchanged
    // does not call update.
    private String beforeChange;

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      beforeChange = s.toString();
    }

    @Override
    public void afterTextChanged(Editable s) {
      final String string = s.toString();
      if (!Objects.equal(beforeChange, string)) {
        if (canParse(string)) {
          update(convert(string));
        }
      }
    }
  };

  final EditText editText;

  StringLikeConfigEditor(LayoutInflater inflater, ConfigItem<T> configItem) {
    super(inflater, configItem);

    editText = (EditText) inflater.inflate(R.layout.config_item_editor_edittext, null);
    editorContainer.addView(editText);
    editText.addTextChangedListener(textWatcher);
    // The watcher reacts to this setText, but finishSetup has not run yet, so the resulting update
    // stores the same value without notifying anyone.
    editText.setText(String.valueOf(configItem.getCurrentValue()));
  }

  @Override
  public void onConfigItemChanged(T newValue, boolean isDefault) {
    super.onConfigItemChanged(newValue, isDefault);
    final String s = String.valueOf(newValue);
    // Avoids rewriting the field when the user's own typing produced this value. Typing "7" yields
    // 7, and "7" already parses to that value.
    final String current = editText.getText().toString();
    // With "07" in the field and newValue 7, convert gives 7 and the text is kept; with unparsable
    // "abc" and a reset to 5, the field becomes "5".
    if (!(canParse(current) && Objects.equal(convert(current), newValue))) {
      editText.setText(s);
    }
  }

  abstract boolean canParse(String text);

  abstract T convert(String text);
}
