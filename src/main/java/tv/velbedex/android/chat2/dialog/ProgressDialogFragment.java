package tv.velbedex.android.chat2.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * A spinner without buttons, shown while a request is on its way. It is found again by its class
 * name as tag, so the caller can close it.
 */
public class ProgressDialogFragment extends DialogFragment {

    public static void showDialog(FragmentManager fragmentManager) {
        new ProgressDialogFragment().show(fragmentManager, ProgressDialogFragment.class.getSimpleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return dialog;
    }
}
