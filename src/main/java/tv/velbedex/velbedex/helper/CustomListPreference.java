/*
 * Provides a list preference that shows its current value as the summary and offers a
 * single-choice AlertDialog built in createDialog, with the opening handed to the hosting
 * PhoneSettings context. Changes pass through an internal change listener that sets value and
 * summary and forwards them to an optional extra listener. The preference itself does not persist
 * the value.
 */
package tv.velbedex.velbedex.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Window;
import android.view.WindowManager;

import tv.velbedex.android.Utils;
import tv.velbedex.velbedex.PhoneSettings;
import tv.velbedex.velbedex.R;

public class CustomListPreference extends ListPreference {

	Preference.OnPreferenceChangeListener additionalChangeListener;

	public CustomListPreference(Context context) {
		super(context);
	}
	public CustomListPreference(final Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setLayoutResource(R.layout.preferences_select);

		setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
	            // The summary text passes through Utils.escapeFormatString both here and in
	            // setValue.
	            setSummary(Utils.escapeFormatString((String)newValue));
	            setValue((String) newValue);
	            notifyChanged();

	            if (additionalChangeListener != null) {
	            	additionalChangeListener.onPreferenceChange(preference, newValue);
	            }
	            
	            // return true to persist the state.
	            return true;
	        }
		});
		
		setPersistent(false);
		
	}

	@Override
	public void setValue(String newValue) {
		super.setValue(newValue);
		setSummary(Utils.escapeFormatString(newValue));
	}
	
	/**
	 * Looks the summary text up among the entry values, so the selection is found only while the
	 * summary equals an entry value; otherwise the result is -1.
	 */
	public int getSelectedListItemIndex() {

		return findIndexOfValue(getSummary().toString());

	}

	public void setAdditionalOnPreferenceChangeListener(Preference.OnPreferenceChangeListener l) {
		additionalChangeListener = l;
	}
	
	/**
	 * The context must be a PhoneSettings instance, or the cast throws ClassCastException; opening
	 * the dialog is delegated to it.
	 */
	@Override
	protected void onClick() {
		((PhoneSettings) getContext()).showOptionDialog(this);
	}
	
	public AlertDialog createDialog() {
		final String selectedValue = getValue();
        // Entry values are compared by their string form.
        final CharSequence[] entryValues = getEntryValues();
        // Stays -1 when the current value is null or matches no entry, which leaves no item
        // checked; for example, values a, b, c with current value b give index 1.
        int index = -1;
        int i = 0;
        for (CharSequence entryValue : entryValues) {
        	if (entryValue.toString().equals(selectedValue )) {
        		index = i;
        		break;
        	}
        	i++;
        }
        
		AlertDialog alertDialog = new AlertDialog.Builder(getContext())
	    	.setTitle(getTitle())
	    	.setSingleChoiceItems(getEntries(), index, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
			    	AlertDialog alertDialog = (AlertDialog) dialog;
			    	// Entry values must be Strings for this cast. The internal listener returns
			    	// true, so setValue runs a second time with the same value before the dialog
			    	// is dismissed.
			    	String selectedValue = (String) CustomListPreference.this.getEntryValues()[which];
			    	
				    if (callChangeListener(selectedValue )) {
						setValue(selectedValue );
					}

				    alertDialog.dismiss();
				}
			})
			.setNegativeButton(getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
		    })
			.create();
		
		// The full-screen flags are set on the created dialog's window before it is returned for
		// showing.
		Window window = alertDialog.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    
	    return alertDialog;
	}
	
}
