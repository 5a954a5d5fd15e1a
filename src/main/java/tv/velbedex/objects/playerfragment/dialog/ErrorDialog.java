/*
 * A non-cancelable alert with a fixed title and one OK button. Its message string resource travels
 * in the fragment arguments, so a recreated dialog shows it again. OK looks up a listener, the
 * target fragment first and then the activity, and calls onErrorNotified if one is found.
 */
package tv.velbedex.objects.playerfragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import javax.annotation.Nullable;

import tv.velbedex.velbedex.R;

/**
 * Shows an error message that the user has to acknowledge. OK reports onErrorNotified to the
 * activity, which implements ErrorDialogResultListener; the dialog cannot be cancelled.
 */
public class ErrorDialog extends DialogFragment {

	private static final String DIALOG_TAG = ErrorDialog.class.getSimpleName();
	private static final String MESSAGE_KEY = "ErrorDialog.MessageKey";

	public interface ErrorDialogResultListener {
		void onErrorNotified();
	}

	/**
	 * setCancelable is called before show, so the back key and outside touches never close it.
	 * messageResId must be a string resource id, because setMessage reads it as one.
	 */
	public static void showDialog(final FragmentManager fm, final int messageResId) {
		// Only one error dialog is shown at a time; the first message is kept.
		if (fm.findFragmentByTag(DIALOG_TAG) == null) {
			final ErrorDialog dialog = new ErrorDialog();
			final Bundle args = new Bundle();
			args.putInt(MESSAGE_KEY, messageResId);
			dialog.setArguments(args);
			dialog.setCancelable(false);
			dialog.show(fm, DIALOG_TAG);
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		return new AlertDialog.Builder(getContext())
				.setTitle(R.string.ve_error_dialog_title)
				.setMessage(getArguments().getInt(MESSAGE_KEY))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// The AlertDialog closes itself after this click; when no listener is
						// found, OK only closes the dialog.
						final ErrorDialogResultListener listener = resultListener();
						if (listener != null) {
							listener.onErrorNotified();
						}
					}
				})
				.create();
	}

	@Nullable
	private ErrorDialogResultListener resultListener() {
		if (getTargetFragment() instanceof ErrorDialogResultListener) {
			return (ErrorDialogResultListener) getTargetFragment();
		}
		return getActivity() instanceof ErrorDialogResultListener ? (ErrorDialogResultListener) getActivity() : null;
	}
}
