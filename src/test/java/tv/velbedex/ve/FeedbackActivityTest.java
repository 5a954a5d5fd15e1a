/*
 * Drives the feedback screen against the local server. The screen opens with the email field
 * filled from the intent and refuses a blank message on the field itself. For a real message it
 * disables the submit action while the request runs, then finishes with RESULT_OK once the server
 * accepts it.
 */
package tv.velbedex.ve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.ve.remoteservice.LocalServer;
import tv.velbedex.velbedex.R;

/**
 * Sending feedback about the watched content to the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void emptyMessageIsRefusedAndAWrittenOneIsSent() throws Exception {
        // Ensures the local server is up and the app's clients point at it before the activity is
        // built.
        LocalServer.url();
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, FeedbackActivity.createIntent(
                RuntimeEnvironment.getApplication(), new ContentDescriptor(ContentType.LIVE, 1001), "dave@example.org")).setup().get();
        assertEquals("dave@example.org", ((EditText) activity.findViewById(R.id.email)).getText().toString());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        EditText message = activity.findViewById(R.id.feedback_input);

        // Only white space: an error on the field, nothing is sent.
        message.setText(" \n ");
        toolbar.getMenu().performIdentifierAction(R.id.submit_feedback, 0);
        assertNotNull(message.getError());
        // A refused message leaves the submit action enabled, so the user can edit and try again.
        assertTrue(toolbar.getMenu().findItem(R.id.submit_feedback).isEnabled());

        message.setText("The sound is late.");
        toolbar.getMenu().performIdentifierAction(R.id.submit_feedback, 0);
        // Disabled while the send is in flight, which also blocks a second submit.
        assertFalse(toolbar.getMenu().findItem(R.id.submit_feedback).isEnabled());
        // Polls up to 500 times with 10 ms sleeps, about five seconds, and stops early once the
        // activity is finishing. Idling the main looper on each pass lets the network callback
        // run.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The server took it: the screen closes with OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
