package tv.velbedex.velbedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

/**
 * The license agreement the user accepts once. Activities show it as their managed dialog with the
 * id {@link #DIALOG_ID}; the choice is kept in the default preferences.
 */
public final class SLADialog {

    public static final int DIALOG_ID = 3806036;

    private static final String SLA_ACCEPTED_KEY = "SLAAcceptedByUser";

    private SLADialog() {
    }

    public static final class Impl {

        private Impl() {
        }

        public static boolean userMustAcceptSLA(Context context) {
            return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SLA_ACCEPTED_KEY, false);
        }

        public static void showDialog(Activity activity) {
            activity.showDialog(DIALOG_ID);
        }

        public static Dialog createSLADialog(Activity activity) {
            return new AlertDialog.Builder(activity)
                    .setTitle(R.string.sla_title)
                    .setMessage(R.string.sla_message)
                    .create();
        }

        /**
         * Sets the buttons: accept stores the acceptance. When the user must accept, the dialog
         * cannot be cancelled and declining closes the activity.
         */
        public static void prepareOptionsDialog(final Activity activity, Dialog dialog, boolean mustAccept) {
            final AlertDialog alertDialog = (AlertDialog) dialog;
            alertDialog.setCancelable(!mustAccept);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.sla_accept),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                    .putBoolean(SLA_ACCEPTED_KEY, true).apply();
                        }
                    });
            if (mustAccept) {
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.sla_decline),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                activity.finish();
                            }
                        });
            }
        }
    }
}
