/*
 * Keeps a tagline text field in sync with up to three displays: an optional preview showing the
 * tagline, a message view showing the tagline placed into a format string, and a length meter. The
 * constructor refreshes these once and then registers itself as the field's text, focus and key
 * listener, so each edit, focus change, Enter or Back key calls update(). When the field is empty,
 * the tagline falls back to a default that setDefaultTagline can replace. A changed flag is raised
 * by edits and setTagline and stays set until resetTaglineChanged is called.
 */
package tv.velbedex.velbedex.broadcast;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

final class TaglineEditController implements TextWatcher, View.OnFocusChangeListener, View.OnKeyListener {

	private final Context context;
	private final EditText taglineEdit;
	private final int maxTaglineLength;
	private final String taglineMessageFormat;
	private final TextView taglineMessageView;

	private final Optional<TextView> taglineView;

	private final TextView taglineMeter;
	private final String taglineMeterFormat;

	/**
	 * Raised by afterTextChanged and setTagline and cleared only by resetTaglineChanged, so the
	 * owner reads it and then resets it.
	 */
	private boolean taglineChanged;
	
	private String defaultTagline;

	public TaglineEditController(final Context context, final EditText taglineEdit, final int maxTaglineLength, final String defaultTagline,
			final String taglineMessageFormat, final TextView taglineMessageView, final Optional<TextView> taglineView) {
		// Passing null for the meter and its format turns the meter off, since update() and
		// clear() skip a null meter.
		this(context, taglineEdit, maxTaglineLength, defaultTagline, taglineMessageFormat, taglineMessageView, taglineView, null, null);
	}

	public TaglineEditController(final Context context, final EditText taglineEdit, final int maxTaglineLength, final String defaultTagline,
			final String taglineMessageFormat, final TextView taglineMessageView, final Optional<TextView> taglineView, final TextView taglineMeter,
			final String taglineMeterFormat) {

		this.context = context;

		this.taglineEdit = taglineEdit;
		this.maxTaglineLength = maxTaglineLength;
		this.defaultTagline = defaultTagline;
		this.taglineMessageFormat = taglineMessageFormat;
		this.taglineMessageView = taglineMessageView;

		this.taglineView = taglineView;

		this.taglineMeter = taglineMeter;
		this.taglineMeterFormat = taglineMeterFormat;

		// Runs before the watcher is attached, so the initial refresh does not raise the changed
		// flag.
		update();

		taglineEdit.addTextChangedListener(this);
		taglineEdit.setOnFocusChangeListener(this);
		taglineEdit.setOnKeyListener(this);
	}
	
	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public void afterTextChanged(final Editable s) {
		update();
		// Any setText on the field also reaches this watcher, including those in setTagline and
		// clear, so they raise the flag too.
		taglineChanged = true;
	}
	
	/**
	 * Hides the soft keyboard tied to the field's window.
	 */
	public void clearFocus() {
		final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(taglineEdit.getWindowToken(), 0);
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		update();
	}

	// removes newlines and hides the soft keyboard
	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		// The key action is not checked, so this runs for both down and up events of a key;
		// returning false lets the field handle the key as usual.
		switch(keyCode) {
		case KeyEvent.KEYCODE_ENTER:
			final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			// Because getTagline falls back to the default, Enter on an empty field writes the
			// default tagline into the field and marks it changed.
			setTagline(Strings.nullToEmpty(getTagline()).replaceAll(System.getProperty("line.separator"), ""));
			// Puts the cursor after the last character of the rewritten text.
			taglineEdit.setSelection(taglineEdit.getText().length());

			update();

			break;
		case KeyEvent.KEYCODE_BACK:
			update();

			break;
		}

		return false;
	}

	/**
	 * The preview and message use getTagline, which includes the default, but the meter counts
	 * only the raw field text: with meter format "%d/%d", an empty field and a maximum of 140 show
	 * "0/140" while the preview shows the default.
	 */
	void update() {
		if(taglineView.isPresent()) {
			taglineView.get().setText(getTagline());
		}

		if(taglineMessageView != null) {
			taglineMessageView.setText(getMessage());
		}

		if(taglineMeter != null) {
			taglineMeter.setText(String.format(taglineMeterFormat, taglineEdit.length(), maxTaglineLength));
		}
	}
	
	boolean taglineChanged() {
		return taglineChanged;
	}
	
	void resetTaglineChanged() {
		taglineChanged = false;
	}
	
	/**
	 * Refreshes right away so the views show the new fallback; the changed flag is left as it was.
	 */
	void setDefaultTagline(final String defaultTagline) {
		this.defaultTagline = defaultTagline;
		update();
	}

	/**
	 * Returns the default, which may be null, when the field is empty.
	 */
	String getTagline() {
		String tagline = taglineEdit.getText().toString();

		if(Strings.isNullOrEmpty(tagline)) {
			tagline = defaultTagline;
		}

		return tagline;
	}
	
	void setTagline(final String tagline) {
		taglineEdit.setText(tagline);
		update();
		taglineChanged = true;
	}

	String getMessage() {
		// With format "Watch: %s", an empty field and default "Live", this gives "Watch: Live".
		return String.format(taglineMessageFormat, getTagline());
	}
	
	void setEnabled(final boolean enabled) {
		taglineEdit.setEnabled(enabled);
	}

	void clear() {
		// Setting the field fires afterTextChanged, which refreshes the views and raises the
		// changed flag; the message and meter are blanked after that, so they end empty while the
		// preview keeps showing the default.
		taglineEdit.setText(null);
		
		if(taglineMessageView != null) {
			taglineMessageView.setText(null);
		}
		
		if(taglineMeter != null) {
			taglineMeter.setText(null);
		}
	}
}
