/*
 * Supplies empty beforeTextChanged and onTextChanged bodies, so subclasses need to implement only
 * afterTextChanged, which stays abstract.
 */
package tv.velbedex.common.view;

import android.text.TextWatcher;

/**
 * A TextWatcher whose subclasses implement only afterTextChanged.
 */
public abstract class AbstractSimpleTextWatcher implements TextWatcher {

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
