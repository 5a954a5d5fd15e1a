/*
 * Shows a confirmation dialog that offers to launch a given Intent. Callers build a
 * DialogDataBundle and pass it to showDialog, which creates the fragment through newInstance. The
 * bundle is flattened into the fragment arguments with toBundle and rebuilt in onCreateDialog, so
 * the title, message, Intent and flag survive recreation of the fragment. The OK button starts the
 * Intent, and both buttons finish the host activity unless canStayOnScreen is set.
 */
package tv.velbedex.velbedex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import quince.Verify;

import tv.velbedex.velbedex.R;

public class OpenInOtherAppDialog extends DialogFragment {

    private static final String DIALOG_TAG = "OpenInAnotherApplicationDialogFragment";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The data is rebuilt from the arguments on every creation, including after a
        // configuration change, rather than kept in fields.
        final DialogDataBundle actionBundle = new DialogDataBundle(getArguments());
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A null title or message just leaves that part out of the dialog.
        if (actionBundle.title != null) {
            builder.setTitle(actionBundle.title);
        }

        if (actionBundle.message != null) {
            builder.setMessage(actionBundle.message);
        }

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When the caller does not allow the screen to stay, Cancel leaves the host
                // activity as well as closing the dialog.
                if (!actionBundle.canStayOnScreen)  {
                    getActivity().finish();
                }
            }
        });

        builder.setPositiveButton(R.string.tbl_market_button_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If no activity can handle the Intent, startActivity throws and the finish below
                // is not reached.
                startActivity(actionBundle.action);
                if (!actionBundle.canStayOnScreen)  {
                    getActivity().finish();
                }
            }
        });

        return builder.create();
    }

    public static void showDialog(DialogDataBundle actionBundle, FragmentManager fm) {
        // Looking up by tag first keeps a second dialog from stacking on one that is already
        // showing; in that case the new bundle is ignored.
        OpenInOtherAppDialog dialog = (OpenInOtherAppDialog) fm.findFragmentByTag(DIALOG_TAG);

        if (dialog == null) {
            dialog = OpenInOtherAppDialog.newInstance(actionBundle);
            dialog.show(fm, DIALOG_TAG);
        }
    }

    protected static OpenInOtherAppDialog newInstance(DialogDataBundle actionBundle) {
        final OpenInOtherAppDialog fragment = new OpenInOtherAppDialog();
        final Bundle arguments = actionBundle.toBundle();
        fragment.setArguments(arguments);
        // The dialog is not cancelable, so back presses and outside touches do nothing and the
        // user must pick one of the two buttons.
        fragment.setCancelable(false);

        return fragment;
    }

    public static final class DialogDataBundle {
        private static final String TITLE_KEY = "DialogDataBundleTitleKey";
        private static final String MESSAGE_KEY = "DialogDataBundleMessageKey";
        private static final String INTENT_KEY = "DialogDataBundleIntentKey";
        private static final String CAN_STAY_ON_SCREEN_KEY = "DialogDataBundleCanStayOnScreenKey";

        final String title;
        final String message;
        final Intent action;
        final boolean canStayOnScreen;

        public DialogDataBundle(String title, String message, Intent action, boolean canStayOnScreen) {
            this.title = title;
            this.message = message;
            this.action = action;
            this.canStayOnScreen = canStayOnScreen;
        }

        /**
         * Reads what toBundle wrote. The Intent is required, and verifyNotNull fails on a missing
         * one. A missing flag defaults to true, so the activity stays.
         */
        DialogDataBundle(Bundle arguments) {
            title = arguments.getString(TITLE_KEY);
            message = arguments.getString(MESSAGE_KEY);
            action = Verify.verifyNotNull((Intent) arguments.getParcelable(INTENT_KEY));
            canStayOnScreen = arguments.getBoolean(CAN_STAY_ON_SCREEN_KEY, true);
        }

        final Bundle toBundle() {
            final Bundle arguments = new Bundle();
            arguments.putString(TITLE_KEY, title);
            arguments.putString(MESSAGE_KEY, message);
            arguments.putParcelable(INTENT_KEY, action);
            arguments.putBoolean(CAN_STAY_ON_SCREEN_KEY, canStayOnScreen);

            return arguments;
        }
    }
}
