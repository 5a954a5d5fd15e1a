/*
 * Checks that LeaveAppConfirmDialog, shown through its static showDialog with a link intent,
 * displays the leave-app message. It also checks that the link's activity starts only once the
 * positive button is pressed. The host is a plain FragmentActivity that is themed before setup.
 * The main looper is idled after showing and after the click so the queued fragment and click work
 * has run before each check.
 */
package tv.velbedex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import tv.velbedex.common.dialog.LeaveAppConfirmDialog;

@RunWith(RobolectricTestRunner.class)
public class LeaveAppConfirmDialogTest {

    private FragmentActivity startActivity() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme goes on the activity before setup so it is in place when the dialog's views
        // are inflated; the support AlertDialog relies on AppCompat theme attributes.
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        return controller.setup().get();
    }

    private static AlertDialog shownDialog(FragmentActivity activity) {
        // Showing a DialogFragment commits a transaction that runs on the main looper; idling lets
        // the fragment attach and create its dialog before the lookup by its simple class name
        // tag.
        ShadowLooper.idleMainLooper();
        LeaveAppConfirmDialog fragment = (LeaveAppConfirmDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(LeaveAppConfirmDialog.class.getSimpleName());
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void okStartsTheExternalLinkOnlyAfterConfirmation() {
        FragmentActivity activity = startActivity();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/page"));

        LeaveAppConfirmDialog.showDialog(activity.getSupportFragmentManager(), link);
        AlertDialog dialog = shownDialog(activity);

        assertEquals(activity.getString(tv.velbedex.velbedex.R.string.ve_leave_app_confirm_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Nothing has been started yet, which proves that merely showing the dialog does not open
        // the link.
        assertNull(shadowOf(activity).getNextStartedActivity());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Only the data URI is compared, since the started intent is looked at through the shadow
        // rather than as the same object.
        assertEquals(link.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
