/*
 * Logged in as carol, the test follows a channel from a live search, watches AttendedProvider's
 * cache change, refreshes the favourites screen, and then gives up an attended event and the
 * follow through the pages' quick actions. The cached helper reads one row of the provider cache,
 * and quickAction opens a row's popup menu and clicks an entry. The finally block puts carol's
 * server data back under the store's lock and logs out, so a failure part way through does not
 * leave changed seed data for other tests.
 */
package tv.velbedex.velbedex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tv.velbedex.chat.ChatTesting.until;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.AbsListView;

import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.Store;

import tv.velbedex.chat.ChatTesting;
import tv.velbedex.channel.Channel;
import tv.velbedex.contentcache.ProviderConsts;
import tv.velbedex.list.PhoneListFragmentLive;
import tv.velbedex.list.fragments.SearchParamListFragmentCompat;
import tv.velbedex.loginmodule.activities.ServerState;
import tv.velbedex.utils.Search;

/**
 * Followed channels and events: following, attending and their undoing through the lists' quick
 * actions, the joined and attended cache of AttendedProvider, and the favourites screen's pages.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneFavouritesScreenTest {

    private static int cached(String table, long id) {
        Uri uri = Uri.parse("content://" + ProviderConsts.AUTHORITY + "/" + table + "/" + id);
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, ProviderConsts.ContentType.valueOf(table).getColumns(), null, null, null)) {
            // When there is no row the result is -1, which differs from the 0 and 1 the test waits
            // for.
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("value")) : -1;
        }
    }

    /** Taps the menu button of the list's row of that title, then the popup's item of that text. */
    private static void quickAction(Fragment list, String row, int action) {
        // Rows are matched on either the title or the channel title. The first match gets a
        // freshly built row view, and its menu button is clicked.
        AbsListView view = ContentScreens.listView(list.getView());
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Channel c = (Channel) view.getAdapter().getItem(i);
            if (row.equals(c.title) || row.equals(c.channelTitle)) {
                view.getAdapter().getView(i, null, view).findViewById(R.id.media_item_context_menu).performClick();
                break;
            }
        }
        // The popup is found as the latest popup window the application shadow recorded.
        AbsListView menu = ContentScreens.listView(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // There is no break here, so every menu entry whose title equals the action's string
            // is clicked.
            if (list.getString(action).equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                menu.performItemClick(null, i, 0);
            }
        }
    }

    @Test
    public void followedChannelShowsInFavouritesUntilUnfollowed() throws Exception {
        ChatTesting.login("carol", "carol123");
        PhoneFavouritesScreen screen = Robolectric.buildActivity(PhoneFavouritesScreen.class).setup().get();
        // The pages keep the fragment manager's order: index 0 is the shows page and index 1 is
        // the events page.
        List<SearchParamListFragmentCompat> pages = screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SearchParamListFragmentCompat).map(f -> (SearchParamListFragmentCompat) f)
                .collect(Collectors.toList());
        try {
            // The search looks only for live content matching "sports".
            PhoneSearchScreen search = Robolectric.buildActivity(PhoneSearchScreen.class, PhoneSearchScreen.createIntent(
                    RuntimeEnvironment.getApplication(), "sports", EnumSet.of(Search.ContentToSearch.Live))).setup().get();
            PhoneListFragmentLive live = ContentScreens.fragment(search, PhoneListFragmentLive.class);
            // The returned items are not used; the call is made so that the search list has loaded
            // before quickAction reads its adapter.
            ContentScreens.items(live, 1);
            quickAction(live, "Morning Sports", R.string.quick_action_follow);
            // Channel 1005 is the followed Morning Sports; its joined value becomes 1 once the
            // follow is cached.
            until(() -> cached("joined", 1005) == 1);

            // After a refresh: the channel on the shows page, its upcoming cup final on the events
            // page, beside those of carol's other follows; the cake week she attends is given up.
            shadowOf(screen).clickMenuItem(R.id.menu_refresh);
            // Both pages are compared as exact ordered lists: the shows page by channel title and
            // the events page by item title.
            assertEquals(List.of("Alice Cooks", "Bob Plays Games", "Morning Sports"), ContentScreens.items(pages.get(0), 3).stream().map(c -> c.channelTitle).collect(Collectors.toList()));
            assertEquals(List.of("Cake week", "Cup final preview", "24h speed run marathon"), ContentScreens.items(pages.get(1), 3).stream().map(c -> c.title).collect(Collectors.toList()));
            quickAction(pages.get(1), "Cake week", R.string.quick_action_unattend);
            // Event 7001 is the cake week; after the unattend its attended value drops to 0.
            until(() -> cached("attended", 7001) == 0);
            quickAction(pages.get(0), "Morning Sports", R.string.quick_action_unfollow);
            until(() -> cached("joined", 1005) == 0);
        } finally {
            Store.User carol = ServerState.store().userByName("carol");
            // The changes are made while holding the store's lock, so a request handled at the
            // same moment never sees them half done.
            synchronized (ServerState.store()) {
                carol.following.remove(1005L);
                carol.attending.add(7001L);
            }
            ChatTesting.logout();
        }
    }
}
