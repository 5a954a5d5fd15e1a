/*
 * A dialog fragment that wraps a BirthdayPickerDialog and turns its OK or Cancel button into a
 * call on a result listener, which is looked up at click time from the target fragment or else the
 * activity. OK builds a midnight Calendar from the picked year, month and day before handing it
 * on.
 */
package tv.velbedex.objects.playerfragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.Calendar;

import javax.annotation.Nullable;

import tv.velbedex.android.BirthdayPickerDialog;
import tv.velbedex.velbedex.R;

/**
 * Asks for the viewer's birth date for age-locked content. The picked date, or the cancel, goes to
 * the target fragment, which implements BirthdayDialogResultListener.
 */
public class BirthdayDialog extends DialogFragment {

	private static final String DIALOG_TAG = BirthdayDialog.class.getSimpleName();

	public interface BirthdayDialogResultListener {
		void onBirthdayEntered(Calendar birthDate);

		void onBirthdayCanceled();
	}

	/**
	 * A second call while a dialog with this tag is attached does nothing, so its resultTarget is
	 * dropped; the request code 0 is never read by the dialog.
	 */
	public static void showDialog(final FragmentManager fm, final Fragment resultTarget) {
		// Only one birthday dialog is shown at a time.
		if (fm.findFragmentByTag(DIALOG_TAG) == null) {
			final BirthdayDialog dialog = new BirthdayDialog();
			dialog.setTargetFragment(resultTarget, 0);
			dialog.show(fm, DIALOG_TAG);
		}
	}

	/**
	 * There is no onCancel override, so without the non-cancelable flag a back press would close
	 * the picker without telling any listener.
	 */
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// The picker ends only through its OK or Cancel button.
		setCancelable(false);
		return BirthdayPickerDialog.create(getContext(), R.string.ve_birthday_dialog_title,
				new BirthdayPickerDialog.OnBirthdayPickerDialogResult() {
					@Override
					public void onOkClick(final int year, final int month, final int day) {
						final BirthdayDialogResultListener listener = resultListener();
						if (listener != null) {
							final Calendar birthDate = Calendar.getInstance();
							// clear() zeroes every field, so the result is midnight of the picked
							// day rather than carrying the current time; set takes the month as
							// given, and Calendar counts 0 as January.
							birthDate.clear();
							birthDate.set(year, month, day);
							listener.onBirthdayEntered(birthDate);
						}
					}

					@Override
					public void onCancelClick() {
						final BirthdayDialogResultListener listener = resultListener();
						if (listener != null) {
							listener.onBirthdayCanceled();
						}
					}
				});
	}

	/**
	 * The target fragment wins over the activity; when neither implements the interface this is
	 * null and the click reports nothing.
	 */
	@Nullable
	private BirthdayDialogResultListener resultListener() {
		if (getTargetFragment() instanceof BirthdayDialogResultListener) {
			return (BirthdayDialogResultListener) getTargetFragment();
		}
		return getActivity() instanceof BirthdayDialogResultListener ? (BirthdayDialogResultListener) getActivity() : null;
	}
}
