/*
 * Shows a confirmation dialog before starting an intent that leaves the app. The intent is kept in
 * the fragment arguments, so it survives the fragment being recreated. OK starts the intent and
 * Cancel only dismisses the dialog.
 */
package tv.velbedex.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import tv.velbedex.velbedex.R;

public class LeaveAppConfirmDialog extends DialogFragment {
	private static final String LAUNCH_INTENT_KEY = "LeaveAppConfirmDialog.LaunchIntentKey";

	private static final String DIALOG_TAG = LeaveAppConfirmDialog.class.getSimpleName();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getArguments is non-null only when the dialog was created through showDialog, which
		// always sets the arguments.
		final Intent launchIntent = getArguments().getParcelable(LAUNCH_INTENT_KEY);

		return new AlertDialog.Builder(getContext())
				.setMessage(R.string.ve_leave_app_confirm_msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(launchIntent);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	public static void showDialog(FragmentManager fm, Intent intent) {
		// A fragment already registered under the tag means a dialog is showing or pending. In
		// that case the request is ignored, along with its new intent, so dialogs never stack.
		LeaveAppConfirmDialog oldDialog = (LeaveAppConfirmDialog) fm.findFragmentByTag(DIALOG_TAG);

		if (oldDialog == null) {
			LeaveAppConfirmDialog dialog = new LeaveAppConfirmDialog();

			Bundle args = new Bundle();
			args.putParcelable(LAUNCH_INTENT_KEY, intent);
			dialog.setArguments(args);

			dialog.show(fm, DIALOG_TAG);
		}
	}
}
