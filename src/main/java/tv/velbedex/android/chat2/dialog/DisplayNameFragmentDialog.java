/*
 * Shows an AlertDialog with a one-line text field for the chat display name and reports the
 * outcome to a ResultListener. showDialog stores the nick and the optional error in the arguments
 * and hands over the listener. onCreateDialog rebuilds the field from those arguments and, when
 * the listener field is empty after recreation, takes the listener back from the target fragment.
 * OK with a non-empty trimmed name calls onApply. OK with an empty name, the cancel button and
 * cancelling the dialog all end in onCancel through notifyCancel.
 */
package tv.velbedex.android.chat2.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import javax.annotation.Nullable;

import quince.Strings;

import tv.velbedex.android.chat2.R;

/**
 * Asks for the display name used in the chat. The field starts with the given nick; an error
 * text, when given, is shown on the field.
 */
public class DisplayNameFragmentDialog extends DialogFragment {

    /**
     * Argument keys; the arguments Bundle is kept by the fragment across recreation, unlike the
     * listener field.
     */
    private static final String KEY_NICK = "nick";
    private static final String KEY_ERROR = "error";

    public interface ResultListener {
        /**
         * @param newName the trimmed, non-empty name the user entered
         */
        void onApply(String newName);

        void onCancel();
    }

    /**
     * Held only in memory, so after the system recreates the dialog it is null until
     * onCreateDialog reads the target fragment.
     */
    private ResultListener listener;
    private EditText nameInput;

    /**
     * A listener that is a fragment is also kept as target fragment, so a dialog recreated by the
     * system still reports to it.
     */
    public static void showDialog(FragmentManager fragmentManager, String nick, ResultListener listener, @Nullable String error) {
        Bundle args = new Bundle();
        args.putString(KEY_NICK, nick);
        args.putString(KEY_ERROR, error);
        DisplayNameFragmentDialog dialog = new DisplayNameFragmentDialog();
        dialog.setArguments(args);
        dialog.listener = listener;
        if (listener instanceof Fragment) {
            dialog.setTargetFragment((Fragment) listener, 0);
        }
        dialog.show(fragmentManager, DisplayNameFragmentDialog.class.getSimpleName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only a listener that is a fragment implementing ResultListener can be recovered here;
        // any other listener is gone after recreation, and the buttons then report nothing.
        if (listener == null && getTargetFragment() instanceof ResultListener) {
            listener = (ResultListener) getTargetFragment();
        }

        nameInput = new EditText(getActivity());
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        nameInput.setSingleLine(true);
        nameInput.setHint(R.string.chat2_display_name_hint);
        // The nick and the cursor are set only on first creation, when savedInstanceState is null;
        // a recreated dialog does not reset the field from the arguments.
        if (savedInstanceState == null) {
            nameInput.setText(getArguments().getString(KEY_NICK));
            // Puts the cursor after the last character, e.g. the nick "anna" gives selection 4.
            nameInput.setSelection(nameInput.getText().length());
        }
        // The error is read on every creation, so it is shown on the field again after recreation.
        String error = getArguments().getString(KEY_ERROR);
        if (!Strings.isNullOrEmpty(error)) {
            nameInput.setError(error);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.chat2_display_name_title)
                .setView(nameInput)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming applies " bob " as "bob", and a name of only spaces counts as
                        // empty.
                        String newName = nameInput.getText().toString().trim();
                        // An empty name changes nothing, like a cancel.
                        if (newName.isEmpty()) {
                            notifyCancel();
                        } else if (listener != null) {
                            listener.onApply(newName);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyCancel();
                    }
                })
                .create();
    }

    /**
     * Called when the dialog is cancelled rather than closed by a button; it reports through the
     * same notifyCancel as the cancel button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyCancel();
    }

    /**
     * The null check covers a listener that could not be recovered after recreation.
     */
    private void notifyCancel() {
        if (listener != null) {
            listener.onCancel();
        }
    }
}
