/*
 * Checks that QuickToolbarActivity places its popup window from the source_rect extra. The
 * window's y attribute follows the rect's bottom when the activity is created, and again when a
 * later intent arrives.
 */
package tv.velbedex.qt;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.velbedex.library.player.data.LiveChannel;

/**
 * The quick toolbar of a channel: the popup stands at the rect of the item it was opened for.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickToolbarActivityTest {

    /**
     * Builds the launch intent for a LiveChannel with id 1001. Only the second and fourth entries
     * of source_rect vary, so each call changes only the rect's vertical edges.
     */
    private static Intent open(int top, int bottom) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickToolbarActivity.class);
        intent.putExtra("channel", new LiveChannel(1001));
        intent.putExtra("source_rect", new int[] {0, top, 100, bottom});
        return intent;
    }

    @Test
    public void aLaterIntentMovesThePopupToItsRect() {
        QuickToolbarActivity activity = Robolectric.buildActivity(QuickToolbarActivity.class, open(10, 40)).create().get();
        assertEquals(40 - 9, activity.getWindow().getAttributes().y);

        // onNewIntent is called on the running activity, so the same window's attributes must be
        // updated in place. Here bottom 90 gives y 81.
        activity.onNewIntent(open(60, 90));
        assertEquals(90 - 9, activity.getWindow().getAttributes().y);
    }
}
