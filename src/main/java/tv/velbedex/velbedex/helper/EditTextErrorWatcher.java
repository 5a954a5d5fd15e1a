package tv.velbedex.velbedex.helper;

import android.text.Editable;
import android.widget.TextView;

import tv.velbedex.common.view.AbstractSimpleTextWatcher;

/**
 * Clears the error shown on a text field as soon as its text is edited.
 */
public class EditTextErrorWatcher extends AbstractSimpleTextWatcher {

    private final TextView textView;

    public EditTextErrorWatcher(TextView textView) {
        this.textView = textView;
    }

    @Override
    public void afterTextChanged(Editable s) {
        textView.setError(null);
    }
}
