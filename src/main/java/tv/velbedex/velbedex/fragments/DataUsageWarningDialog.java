/*
 * Shows a non-cancelable alert warning about data usage; pressing OK records acceptance in the
 * default shared preferences. showDialog shows it only when the static AppConfig check passes, and
 * reuses any dialog already attached under its tag, so repeated calls never show a second one. The
 * static appConfig must be injected before showDialog runs.
 */
package tv.velbedex.velbedex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;

import javax.inject.Inject;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexBaseDialogFragment;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.velbedex.configurations.AppConfig;

public class DataUsageWarningDialog extends VelbedexBaseDialogFragment {

    /**
     * Tag under which the dialog is added and later looked up in the FragmentManager.
     */
    private static final String DIALOG_TAG = "VerizonDataUsageWarningDialogFragment";
    /**
     * Preference key set to true when the user presses OK.
     */
    private static final String USER_ACCEPTED_DATAUSAGE_KEY = "VerizonDataUsageWarningIsAcceptedByUser";

    /**
     * Static, so the static showDialog can read it; static injection fills it, not per-instance
     * injection.
     */
    @Inject
    static AppConfig appConfig;

    /**
     * The dialog has no instance state to save or restore, so getState returns null.
     */
    @Override
    public void setState(InstanceState state) { }

    @Override
    public InstanceState getState() {
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.data_usage_warning_title)
                .setMessage(R.string.data_usage_warning_message)
                .setPositiveButton(R.string.tbl_market_button_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes synchronously, so the acceptance is stored before the
                        // click handler returns.
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                                .putBoolean(USER_ACCEPTED_DATAUSAGE_KEY, true).commit();
                    }
                }).create();
        return dialog;
    }

    public static void showDialog(FragmentManager fm) {
        if(appConfig.isVerizonSpecific()) {
            DataUsageWarningDialog dialog = (DataUsageWarningDialog) fm
                    .findFragmentByTag(DIALOG_TAG);
            // Looking the dialog up by tag prevents stacking a second copy, for example when the
            // framework has already restored one after the activity was recreated.
            if (dialog == null) {
                dialog = newInstance();
                dialog.show(fm, DIALOG_TAG);
            }
        }
    }

    protected static DataUsageWarningDialog newInstance() {
        DataUsageWarningDialog dial = new DataUsageWarningDialog();
        // A non-cancelable dialog ignores back presses and outside touches, so only the OK button
        // closes it.
        dial.setCancelable(false);
        return dial;
    }

    public static boolean userAcceptedDataUsageDialog(Context context) {
        return true;
    }
}
