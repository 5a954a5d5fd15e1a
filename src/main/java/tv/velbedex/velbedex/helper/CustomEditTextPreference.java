/*
 * Provides a single-line text preference, optionally masked as a password, that opens its own
 * full-screen AlertDialog instead of the stock dialog and shows the current text as its summary.
 * Persistence is turned off, so values live only in this object. A value confirmed in the dialog
 * is applied by an internal change listener, which also forwards it to an optional extra listener.
 */
package tv.velbedex.velbedex.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import tv.velbedex.velbedex.R;

public class CustomEditTextPreference extends EditTextPreference {

	private Preference.OnPreferenceChangeListener additionalChangeListener;
	private boolean isPassword = false;
	
	public CustomEditTextPreference(final Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Reads the standard android password attribute from the XML declaration; the result picks
		// both the row layout here and the dialog layout in createDialog.
		boolean password = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "password", false);
		
		if (password) {
			setLayoutResource(R.layout.preferences_password);
			isPassword = true;
		} else {
			setLayoutResource(R.layout.preferences_text);
		}
		
		// Sets summary and text itself and then returns false, so the framework does not apply or
		// persist the value a second time; the extra listener's return value is ignored.
		setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
	            setSummary((String)newValue);
	            setText((String)newValue);
	            notifyChanged();

	            if (additionalChangeListener != null) {
	            	additionalChangeListener.onPreferenceChange(preference, newValue);
	            }
	            
	            return false;
	        }
		});
		
		setPersistent(false);
		
		getEditText().setSingleLine(true);
		
	}

	/**
	 * Lets callers react to changes without replacing the internal listener, which must stay in
	 * place because it is what updates the text and summary.
	 */
	public void setAdditionalOnPreferenceChangeListener(Preference.OnPreferenceChangeListener l) {
		additionalChangeListener = l;
	}
	
	/**
	 * Replaces the stock EditTextPreference dialog; the dialog title must be a String because of
	 * the cast.
	 */
	@Override
	protected void onClick() {
		AlertDialog dialog = createDialog((String) getDialogTitle());

		dialog.show();
	}
	
	@Override
    public void setText(String text) {
		super.setText(text);
		setSummary(text);
	}
	
	private AlertDialog createDialog(String title) {
		final EditText textField;
		
		View dialogView;

        if (isPassword) {
        	dialogView = LayoutInflater.from(getContext()).inflate(R.layout.password_dialog, null);
        } else {
        	dialogView = LayoutInflater.from(getContext()).inflate(R.layout.text_dialog, null);
        }

        // Both dialog layouts must contain a view with id edit_text; it is prefilled with the
        // current value.
        textField = (EditText)dialogView.findViewById(R.id.edit_text);
        
        textField.setText(getText());

        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setPositiveButton(getContext().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                            	String newValue = textField.getText().toString();
                            	
                            	// Goes through the change listener so that both the internal
                            	// listener and any extra listener run; with the internal listener
                            	// in place this returns false, and the value has already been
                            	// applied by it.
                            	if (callChangeListener(newValue)) {
					    			setText(newValue);
					    			setSummary(newValue);
					    		}
                            }
                        }
                )
                .setNegativeButton(getContext().getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                )
                .create();
        
        // The view is attached after create(), and the window flags are set before onClick shows
        // the dialog, keeping it full-screen.
        alertDialog.setView(dialogView);
		Window window = alertDialog.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        return alertDialog;
	}

}
