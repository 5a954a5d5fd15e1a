/*
 * Non-cancelable progress dialog shown while a video is being deleted; showDialog reuses a dialog
 * already attached under its tag, so repeated calls put up only one.
 */
package tv.velbedex.velbedex.screens.details;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexBaseDialogFragment;
import tv.velbedex.velbedex.R;

public class DeleteVideoProgressDialogFragment extends VelbedexBaseDialogFragment {

    private static final String DIALOG_TAG = "DeleteVideoProgressDialogFragmentTag";

    @Override
    public void setState(InstanceState state) {
    }

    @Override
    public InstanceState getState() {
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getText(R.string.delete_video_progress_message));
        return progressDialog;
    }

    public static DeleteVideoProgressDialogFragment showDialog(FragmentManager fm) {
        DeleteVideoProgressDialogFragment dialog = (DeleteVideoProgressDialogFragment)fm.findFragmentByTag(DIALOG_TAG);

        // The tag lookup makes a second call, or a call after the fragment manager restored the
        // dialog, return the existing one instead of stacking another.
        if (dialog == null) {
            dialog = newInstance();
            dialog.show(fm, DIALOG_TAG);
        }

        return dialog;
    }

    protected static DeleteVideoProgressDialogFragment newInstance() {
        DeleteVideoProgressDialogFragment f = new DeleteVideoProgressDialogFragment();

        // Back and outside taps can't close it, so it stays up until code dismisses it.
        f.setCancelable(false);

        return f;
    }
}
