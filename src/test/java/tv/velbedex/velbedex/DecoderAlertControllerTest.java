/*
 * Each inform call passes a flag and two decoder statuses to a DecoderAlertController that drives
 * a BroadcasterAlert, and the alert's text and visibility are checked after every call; the steps
 * run in order from one failing decoder, to the other, to both, to neither, so each call updates
 * the state the previous one left.
 */
package tv.velbedex.velbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tv.velbedex.library.player.DecoderStatus;
import tv.velbedex.velbedex.broadcast.BroadcasterAlert;

/**
 * The tablet event screen's decoder alert: the message follows which decoders fail, and the alert
 * goes away when both recover.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DecoderAlertControllerTest {

	@Test
	public void showsTheMessageOfTheFailingDecodersAndHidesOnRecovery() {
		final BroadcasterAlert alert = new BroadcasterAlert(RuntimeEnvironment.getApplication(), null);
		// The three strings are the messages for each case: an Error in the second argument of
		// inform alone shows the first, an Error in the third alone shows the second, and Errors
		// in both show the third.
		final DecoderAlertController controller = new DecoderAlertController(RuntimeEnvironment.getApplication(), alert, "audio", "video", "both");

		controller.inform(false, DecoderStatus.Error, DecoderStatus.Ok);
		assertTrue(alert.isVisible());
		assertEquals("audio", alert.getText());

		controller.inform(true, DecoderStatus.Ok, DecoderStatus.Error);
		assertEquals("video", alert.getText());

		controller.inform(false, DecoderStatus.Error, DecoderStatus.Error);
		assertEquals("both", alert.getText());

		// With both statuses Ok, the alert is hidden rather than given a message.
		controller.inform(true, DecoderStatus.Ok, DecoderStatus.Ok);
		assertFalse(alert.isVisible());
	}
}
