/*
 * Shows a single-choice list in a dialog fragment and hands the chosen index back to the calling
 * fragment. show stores the items and the starting selection as a serializable params object in
 * the fragment arguments and sets the caller as target. onCreateDialog reads them back to build
 * the AlertDialog. Pressing OK wraps the checked position in a result object, puts it in an Intent
 * and calls the target's onActivityResult directly.
 */
package tv.velbedex.android.client;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import java.io.Serializable;

/**
 * SingleChoiceDialog for simple usage.
 * <p/>
 * Use {@link #show(android.support.v4.app.Fragment, String[], int)} method to display a {@link DialogFragment} containing an AlertDialog.
 * <p/>
 * the implementing {@link Fragment} should override {@link Fragment#onActivityResult(int, int, android.content.Intent)} and
 * call {@link SingleChoiceDialogResult#fromIntent(android.content.Intent)} to get the {@link SingleChoiceDialogResult}
 */
public class SingleChoiceDialogFragment extends DialogFragment {
	public static final int REQUEST_CODE = 13501;
	public static final String TAG = SingleChoiceDialogFragment.class.getSimpleName();

	public static void show(Fragment fragment, String[] items, int currentlySelectedIdx) {
		FragmentManager fm = fragment.getFragmentManager();
		// Only one dialog with this tag can exist at a time; a call while one is showing does
		// nothing, and its items are ignored.
		SingleChoiceDialogFragment singleChoiceDialogFragment = (SingleChoiceDialogFragment) fm.findFragmentByTag(TAG);
		if (singleChoiceDialogFragment != null) {
			return;
		}
		singleChoiceDialogFragment = new SingleChoiceDialogFragment();
		// The data travels in the arguments rather than in fields, so the dialog can be rebuilt
		// after the fragment is recreated.
		singleChoiceDialogFragment.setArguments(SingleChoiceDialogParams.asBundle(items, currentlySelectedIdx));
		singleChoiceDialogFragment.setTargetFragment(fragment, REQUEST_CODE);
		singleChoiceDialogFragment.show(fm, TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		SingleChoiceDialogParams params = SingleChoiceDialogParams.fromArguments(getArguments());
		// The item click listener is null, so picking an item only moves the check mark. Nothing
		// is returned until OK is pressed, and Cancel just closes the dialog.
		return new AlertDialog.Builder(getActivity())
				.setSingleChoiceItems(params.items, params.selectedIndex, null)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This is ListView.INVALID_POSITION (-1) when nothing is checked, for
						// example when the dialog opened with selectedIndex -1 and OK is pressed.
						int selected = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
						SingleChoiceDialogResult result = new SingleChoiceDialogResult(selected);
						// The result code passed is 0, the same value as Activity.RESULT_CANCELED,
						// so the caller must read the choice from the Intent rather than from the
						// code.
						getTargetFragment().onActivityResult(REQUEST_CODE, 0, result.asIntent());
						dialog.dismiss();
					}
				})
				.create();
	}

	/**
	 * Serializable so it can sit in a Bundle under TAG, with the item array carried along inside
	 * it.
	 */
	static class SingleChoiceDialogParams implements Serializable {
		public static final String TAG = SingleChoiceDialogParams.class.getSimpleName();
		String[] items;
		int selectedIndex;

		public SingleChoiceDialogParams(String[] items, int selectedIndex) {
			this.items = items;
			this.selectedIndex = selectedIndex;
		}

		public static Bundle asBundle(String[] items, int selectedIndex) {
			SingleChoiceDialogParams p = new SingleChoiceDialogParams(items, selectedIndex);
			Bundle b = new Bundle();
			b.putSerializable(TAG, p);
			return b;
		}

		public static SingleChoiceDialogParams fromArguments(Bundle bundle) {
			return (SingleChoiceDialogParams) bundle.getSerializable(TAG);
		}
	}

	public static class SingleChoiceDialogResult implements Serializable {

		public final int selectedPosition;

		public SingleChoiceDialogResult(int selectedPosition) {
			this.selectedPosition = selectedPosition;
		}

		public Intent asIntent() {
			Intent i = new Intent();
			// Stored under the class's simple name, which is the key fromIntent reads back.
			i.putExtra(SingleChoiceDialogResult.class.getSimpleName(), this);
			return i;
		}

		public static SingleChoiceDialogResult fromIntent(Intent intent) {
			return (SingleChoiceDialogResult) intent.getSerializableExtra(SingleChoiceDialogResult.class.getSimpleName());
		}
	}
}
