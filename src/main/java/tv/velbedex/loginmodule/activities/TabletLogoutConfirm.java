/*
 * Shows a logout confirmation dialog. Tapping Logout locks the dialog, registers this fragment
 * with the session for login-status changes and clears the session. The dialog closes, with a
 * toast, only once the session reports NotLoggedIn; Cancel simply dismisses it.
 */
package tv.velbedex.loginmodule.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import tv.velbedex.android.Assert;
import tv.velbedex.android.Utils;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.loginmodule.LoginStatus;
import tv.velbedex.loginmodule.OnLoginStatusChangedListener;
import tv.velbedex.loginmodule.VelbedexSession;
import tv.velbedex.velbedex.VelbedexApp;

public final class TabletLogoutConfirm extends DialogFragment implements OnLoginStatusChangedListener {

    private AlertDialog alertDialog;
    private VelbedexSession session;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);  
        // The session is fetched on attach, so it is set before Logout can run. The activity's
        // Application must be a VelbedexApp or the cast fails.
        session = ((VelbedexApp)activity.getApplication()).getSession();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	alertDialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.tbl_logoutdlg_title)
            .setMessage(R.string.tbl_logoutdlg_textview_message)
            .setPositiveButton(R.string.tbl_logoutdlg_button_logout, null)
            .setNegativeButton(R.string.tbl_logoutdlg_button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dismiss();
                }
            })
            .create();
        // The positive button gets its own click handler once shown, so the dialog is not closed on tap.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Logout();
                    }
                });
            }
        });

        return alertDialog;
    }

    /**
     * Registering the listener before clearSession means a status change raised during
     * clearSession itself is still received. Disabling both buttons and cancelling stops a second
     * logout or an early close while the request runs. The assertion requires the user to be
     * logged in at this point.
     */
    protected void Logout() {
        session.addOnLoginStatusChangedListener(this);
        alertDialog.setCancelable(false);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        Assert.assertTrue(session.getLoginStatus() == LoginStatus.LoggedIn);
        session.clearSession();
    }

    @Override
    public void onLoginStatusChanged(LoginStatus loginStatus, String sessionId) {
        // Any other status is ignored, so the dialog stays open and locked.
        if (loginStatus == LoginStatus.NotLoggedIn) {
            session.removeOnLoginStatusChangedListener(this);
            Activity activity = getActivity();
            // The fragment may already be detached when the callback arrives. In that case the
            // toast is skipped, but the dialog is still dismissed.
            if (activity != null) {
                Context context = activity.getApplicationContext();
                Utils.displayToast(context, R.string.tbl_you_have_logged_out);
            }
            dismiss();
        }
    }

}
