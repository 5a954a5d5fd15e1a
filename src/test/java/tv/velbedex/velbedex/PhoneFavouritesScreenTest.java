package tv.velbedex.velbedex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tv.velbedex.chat.ChatTesting.until;

import android.database.Cursor;
import android.net.Uri;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.velbedex.chat.ChatTesting;
import tv.velbedex.channel.LiveChannel;
import tv.velbedex.contentcache.ContentFollower;
import tv.velbedex.contentcache.ProviderConsts;
import tv.velbedex.list.fragments.SearchParamListFragmentCompat;

/**
 * Followed channels and events: following through ContentFollower, the joined cache of
 * AttendedProvider, and the favourites screen's pages.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneFavouritesScreenTest {

    private static int cached(String table, long id) {
        Uri uri = Uri.parse("content://" + ProviderConsts.AUTHORITY + "/" + table + "/" + id);
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, ProviderConsts.ContentType.valueOf(table).getColumns(), null, null, null)) {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("value")) : -1;
        }
    }

    @Test
    public void followedChannelShowsInFavouritesUntilUnfollowed() throws Exception {
        ChatTesting.login("dave", "dave1234");
        PhoneFavouritesScreen screen = Robolectric.buildActivity(PhoneFavouritesScreen.class).setup().get();
        List<SearchParamListFragmentCompat> pages = screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SearchParamListFragmentCompat).map(f -> (SearchParamListFragmentCompat) f)
                .collect(Collectors.toList());
        ContentFollower follower = DI.getComponent().contentFollower();
        LiveChannel council = new LiveChannel(1006L, "City Council Live", "", "", false, 0, "", 0L, false);
        try {
            follower.follow(council);
            until(() -> council.isFollowed);
            assertEquals(1, cached("joined", 1006));

            // After a refresh: the channel on the shows page, its upcoming town hall on the events
            // page.
            shadowOf(screen).clickMenuItem(R.id.menu_refresh);
            assertEquals(List.of("City Council Live"), ContentScreens.items(pages.get(0), 1).stream().map(c -> c.channelTitle).collect(Collectors.toList()));
            assertEquals(List.of("Town hall questions"), ContentScreens.items(pages.get(1), 1).stream().map(c -> c.title).collect(Collectors.toList()));
        } finally {
            follower.unfollow(council);
            until(() -> !council.isFollowed);
            ChatTesting.logout();
        }
        assertEquals(0, cached("joined", 1006));
    }
}
