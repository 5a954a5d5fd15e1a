/*
 * Starts Launcher, follows the intent it starts to PhoneDashboard, accepts the license dialog and
 * finishes the dashboard. It then starts a second dashboard with the same intent and expects no
 * license dialog. The acceptance has to be kept outside the first activity, because the second
 * start finds it.
 */
package tv.velbedex.velbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * On the first start the dashboard asks for the license agreement; once accepted, a later start
 * does not ask again.
 */
@RunWith(RobolectricTestRunner.class)
public class SLADialogTest {

    private static AlertDialog slaDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && "License agreement".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void firstStartAsksAndAnAcceptedAgreementIsNotAskedAgain() {
        Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        Intent first = shadowOf(launcher).getNextStartedActivity();
        PhoneDashboard dashboard = Robolectric.buildActivity(PhoneDashboard.class, first).setup().get();

        AlertDialog sla = slaDialog();
        // Not cancelable: back or an outside touch cannot dismiss it, so only a button answers it.
        assertEquals(false, shadowOf(sla).isCancelable());
        sla.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, so acceptance is recorded before the
        // dashboard finishes.
        ShadowLooper.idleMainLooper();
        dashboard.finish();

        // Clears the shown dialogs, so the first start's dialog cannot be found by the second
        // lookup.
        ShadowDialog.reset();
        Robolectric.buildActivity(PhoneDashboard.class, first).setup();
        assertNull(slaDialog());
    }
}
