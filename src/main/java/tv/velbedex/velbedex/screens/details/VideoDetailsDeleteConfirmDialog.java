/*
 * Yes/No confirmation dialog for deleting a video that reports the answer to a target fragment
 * rather than to the activity. showDialog attaches it under a fixed tag with the target set, and
 * each button calls the target's onActivityResult with CONFIRM_DELETE_REQUEST_CODE and either
 * RESULT_OK or RESULT_CANCELED.
 */
package tv.velbedex.velbedex.screens.details;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexBaseDialogFragment;
import tv.velbedex.velbedex.R;

public class VideoDetailsDeleteConfirmDialog extends VelbedexBaseDialogFragment {

    /**
     * Both buttons send this as the request code, whatever requestCode was passed to showDialog.
     */
    public static final int CONFIRM_DELETE_REQUEST_CODE = 1;

    private static final String DIALOG_TAG = "VideoDetailsDeleteConfirmDialogFragmentTag";

    @Override
    public void setState(InstanceState state) {
    }

    @Override
    public InstanceState getState() {
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(R.string.delete_video_dial_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Goes to the fragment set by setTargetFragment in newInstance; the data
                        // is null, so the target can tell the answer only by the result code.
                        getTargetFragment().onActivityResult(CONFIRM_DELETE_REQUEST_CODE, Activity.RESULT_OK, null);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        getTargetFragment().onActivityResult(CONFIRM_DELETE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
                    }
                });

        return alertDialogBuilder.create();
    }

    public static void showDialog(FragmentManager fm, Fragment target, int requestCode) {
        VideoDetailsDeleteConfirmDialog dialog = (VideoDetailsDeleteConfirmDialog)fm.findFragmentByTag(DIALOG_TAG);

        // A dialog already under the tag is left as it is, so a second call neither shows another
        // dialog nor changes its target.
        if (dialog == null) {
            dialog = newInstance(target, requestCode);
            dialog.show(fm, DIALOG_TAG);

        }
    }

    protected static VideoDetailsDeleteConfirmDialog newInstance(Fragment target, int requestCode) {
        VideoDetailsDeleteConfirmDialog f = new VideoDetailsDeleteConfirmDialog();

        // Not cancelable, so Back or an outside tap can't close it without an answer reaching the
        // target.
        f.setCancelable(false);
        f.setTargetFragment(target, requestCode);

        return f;
    }
}
