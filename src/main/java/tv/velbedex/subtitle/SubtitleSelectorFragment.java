/*
 * Shows a single-choice dialog of subtitle track titles and reports the pick, or a cancel, to a
 * target fragment. showDialog stores the SubtitleSelectorData in the arguments and sets the
 * target. onCreateDialog reads the data back from the arguments. The target is registered as a
 * listener only between onStart and onStop, so callbacks reach it only while the dialog is
 * started.
 */
package tv.velbedex.subtitle;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.velbedex.R;

public class SubtitleSelectorFragment extends DialogFragment {

    public static final String SELECTORDATA = "SELECTORDATA";

    private static final String DIALOG_TAG = SubtitleSelectorFragment.class.getName();
    private static final Logger logger = LoggerFactory.getLogger(SubtitleSelectorFragment.class);

    private SubtitleSelectorData selectorData;
    private final List<ResultListener> listeners = new ArrayList<>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The data comes from the arguments, not a kept field, so it is still there when the
        // fragment is recreated. With no data the list is empty and nothing is checked (-1).
        Bundle arguments = getArguments();
        if (arguments != null) {
            selectorData = (SubtitleSelectorData) arguments.getSerializable(SELECTORDATA);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.subtitle_selector_title))
                .setSingleChoiceItems(selectorData != null ? selectorData.tracklistTitles : new CharSequence[0],
                        selectorData != null ? selectorData.selected : -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        for (ResultListener listener : listeners) {
                            // i is the position of the clicked row in tracklistTitles, so the
                            // title passed on is the one the user saw.
                            listener.onApply(i, selectorData.tracklistTitles[i].toString());
                            dismiss();
                        }
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a target that implements ResultListener is registered; any other target, or no
        // target, gets no callbacks.
        if (getTargetFragment() instanceof ResultListener) {
            listeners.add((ResultListener) getTargetFragment());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getTargetFragment() instanceof ResultListener) {
            // Removing the target here keeps the list from holding it twice after the dialog stops
            // and starts again.
            listeners.remove(getTargetFragment());
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        for (ResultListener listener : listeners) {
            listener.onCancel();
        }
    }

    public static void showDialog(FragmentManager fragmentManager, @Nullable Fragment targetFragment, @Nullable SubtitleSelectorData selectorData) {
        // If a dialog with this tag is already in the fragment manager, nothing new is shown, so
        // repeated calls open at most one dialog and the new data is ignored.
        SubtitleSelectorFragment dialog = (SubtitleSelectorFragment) fragmentManager.findFragmentByTag(DIALOG_TAG);
        if (dialog == null) {
            dialog = new SubtitleSelectorFragment();
            Bundle args = new Bundle();
            args.putSerializable(SELECTORDATA, selectorData);
            dialog.setArguments(args);
            dialog.setTargetFragment(targetFragment, 0);
            dialog.show(fragmentManager, DIALOG_TAG);
        }
    }

    public interface ResultListener {

        void onApply(int index,String lang);

        void onCancel();
    }
}
