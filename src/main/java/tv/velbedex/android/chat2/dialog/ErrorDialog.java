/*
 * Shows a dialog whose title and message come from two string resource ids. showDialog stores the
 * ids in the arguments and onCreateDialog reads them back, so a recreated dialog shows the same
 * texts.
 */
package tv.velbedex.android.chat2.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

/**
 * Shows one error text under a title, with an OK button that only closes it.
 */
public class ErrorDialog extends DialogFragment {

    private static final String KEY_CONTENT = "content";
    private static final String KEY_TITLE = "title";

    public static void showDialog(FragmentManager fragmentManager, int contentResId, int titleResId) {
        Bundle args = new Bundle();
        args.putInt(KEY_CONTENT, contentResId);
        args.putInt(KEY_TITLE, titleResId);
        ErrorDialog dialog = new ErrorDialog();
        dialog.setArguments(args);
        dialog.show(fragmentManager, ErrorDialog.class.getSimpleName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null listener on the OK button means the click only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(KEY_TITLE))
                .setMessage(getArguments().getInt(KEY_CONTENT))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
