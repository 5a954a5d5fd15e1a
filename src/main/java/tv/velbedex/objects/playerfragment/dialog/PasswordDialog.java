package tv.velbedex.objects.playerfragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import tv.velbedex.velbedex.R;

/**
 * Asks for the password of a password-locked content. The player's lock (target fragment) and the
 * content info's lock (activity) share one dialog, so the result goes to the target fragment when
 * one was given and to the activity, each that implements PasswordDialogResultListener.
 * Cancelling, by button or back key, reports onPasswordCanceled.
 */
public class PasswordDialog extends DialogFragment {

	private static final String DIALOG_TAG = PasswordDialog.class.getSimpleName();

	public interface PasswordDialogResultListener {
		void onPasswordEntered(String password);

		void onPasswordCanceled();
	}

	public static void showDialog(final FragmentManager fm) {
		showDialog(fm, null);
	}

	public static void showDialog(final FragmentManager fm, @Nullable final Fragment resultTarget) {
		// Only one password dialog is shown at a time; a second request while one is attached is
		// ignored, unless its dialog was already dismissed (the fragment's removal comes later).
		final PasswordDialog shown = (PasswordDialog) fm.findFragmentByTag(DIALOG_TAG);
		if (shown == null || shown.getDialog() != null && !shown.getDialog().isShowing()) {
			final PasswordDialog dialog = new PasswordDialog();
			if (resultTarget != null) {
				dialog.setTargetFragment(resultTarget, 0);
			}
			dialog.show(fm, DIALOG_TAG);
		}
	}

	public static void dismissIfShowing(final FragmentManager fm) {
		final PasswordDialog dialog = (PasswordDialog) fm.findFragmentByTag(DIALOG_TAG);
		if (dialog != null) {
			dialog.dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final EditText passwordField = new EditText(getContext());
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordField.setHint(R.string.ve_password_dialog_hint);

		return new AlertDialog.Builder(getContext())
				.setTitle(R.string.ve_password_dialog_title)
				.setView(passwordField)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						for (final PasswordDialogResultListener listener : resultListeners()) {
							listener.onPasswordEntered(passwordField.getText().toString());
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						onCancel(dialog);
					}
				})
				.create();
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		super.onCancel(dialog);
		for (final PasswordDialogResultListener listener : resultListeners()) {
			listener.onPasswordCanceled();
		}
	}

	private List<PasswordDialogResultListener> resultListeners() {
		final List<PasswordDialogResultListener> listeners = new ArrayList<>();
		if (getTargetFragment() instanceof PasswordDialogResultListener) {
			listeners.add((PasswordDialogResultListener) getTargetFragment());
		}
		if (getActivity() instanceof PasswordDialogResultListener) {
			listeners.add((PasswordDialogResultListener) getActivity());
		}
		return listeners;
	}
}
