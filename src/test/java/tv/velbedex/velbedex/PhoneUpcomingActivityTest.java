/*
 * Robolectric test of PhoneUpcomingActivity as the logged-in user dave. It reads the titles of the
 * featured page and of the all-events page. Then it taps one event twice and, after each tap,
 * checks both the Channel object's isFollowed flag and the row that AttendedProvider caches for
 * that event. The attended helper queries that content provider directly, so the cache is checked
 * without going through any screen.
 */
package tv.velbedex.velbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.velbedex.chat.ChatTesting.until;

import android.database.Cursor;
import android.net.Uri;
import android.widget.AbsListView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.velbedex.chat.ChatTesting;
import tv.velbedex.activity.PhoneUpcomingActivity;
import tv.velbedex.channel.Channel;
import tv.velbedex.contentcache.ProviderConsts;
import tv.velbedex.list.PhoneListFragmentUpcoming;
import tv.velbedex.list.PhoneListFragmentUpcomingFeatured;

/**
 * Upcoming events: the featured and all pages, and attending an event with a tap on it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneUpcomingActivityTest {

    /** The attended cache of AttendedProvider for the event: 1 attending, 0 not, -1 no row. */
    static int attended(long eventId) {
        Uri uri = Uri.parse("content://" + ProviderConsts.AUTHORITY + "/attended/" + eventId);
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, ProviderConsts.ContentType.attended.getColumns(), null, null, null)) {
            // -1 tells "no cached row" apart from 0, which is a stored "not attending".
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("value")) : -1;
        }
    }

    @Test
    public void featuredAndAllEventsAndATapAttends() throws Exception {
        ChatTesting.login("dave", "dave1234");
        try {
            PhoneUpcomingActivity screen = Robolectric.buildActivity(PhoneUpcomingActivity.class,
                    PhoneUpcomingActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
            // Featured: the featured events only.
            List<String> featured = ContentScreens.items(ContentScreens.fragment(screen, PhoneListFragmentUpcomingFeatured.class), 3)
                    .stream().map(c -> c.title).collect(Collectors.toList());
            assertTrue(featured.toString(), featured.containsAll(List.of("Cake week", "24h speed run marathon", "Town hall questions")));
            assertFalse(featured.toString(), featured.contains("Cup final preview"));

            PhoneListFragmentUpcoming all = null;
            // The match is on the exact class, not instanceof, so a fragment of any other class is
            // skipped. If several match, the last one wins; if none match, all stays null.
            for (android.support.v4.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f.getClass() == PhoneListFragmentUpcoming.class) all = (PhoneListFragmentUpcoming) f;
            }
            List<Channel> events = ContentScreens.items(all, 4);
            // indexOf gives -1 when the title is missing, and then get throws.
            int cupFinal = events.stream().map(c -> c.title).collect(Collectors.toList()).indexOf("Cup final preview");
            Channel event = events.get(cupFinal);
            AbsListView list = ContentScreens.listView(all.getView());

            // A tap follows the event, a second one unfollows it again.
            list.performItemClick(null, cupFinal, 0);
            until(() -> event.isFollowed);
            // 7003 is the event id passed to attended; after the first tap its cached value is 1.
            assertEquals(1, attended(7003));
            list.performItemClick(null, cupFinal, 0);
            // The same position is tapped again; this clears the flag and sets the cache to 0, not
            // removing the row, since -1 would fail the next check.
            until(() -> !event.isFollowed);
            assertEquals(0, attended(7003));
        } finally {
            // Logout is in finally, so a failed assertion does not leave dave logged in for later
            // tests.
            ChatTesting.logout();
        }
    }
}
