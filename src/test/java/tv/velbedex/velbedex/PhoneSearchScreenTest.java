/*
 * Robolectric tests that build PhoneSearchScreen for the query "cooking" and read what its list
 * fragments hold. The first test collects the titles on the live and recorded pages, then asks
 * VelbedexSuggestionProvider for suggestions. The second logs in as carol, goes from a live row's
 * quick actions to PhoneVideoDetails, and unfollows there. It checks the change on the server,
 * then on the row once the result comes back. Its finally block follows the channel again, so
 * carol's follows are as they were for the next run.
 */
package tv.velbedex.velbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.velbedex.chat.ChatTesting.until;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.EnumSet;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.velbedex.chat.ChatTesting;
import tv.velbedex.channel.Channel;
import tv.velbedex.channel.LiveChannel;
import tv.velbedex.list.PhoneListFragmentLive;
import tv.velbedex.list.PhoneListFragmentRecorded;
import tv.velbedex.utils.Search;
import tv.velbedex.velbedex.provider.VelbedexSuggestionProvider;
import tv.velbedex.ve.remoteservice.LocalServer;

/**
 * Search: the live and recorded result pages for a query, the query kept as a recent search, and
 * the details screen of a result row.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneSearchScreenTest {

    @Test
    public void liveAndRecordedResultsAndTheRecentSearch() throws Exception {
        LocalServer.url();
        // The flags choose which pages are searched; Recent is given here, and the suggestion
        // check below depends on the query being kept as a recent search.
        PhoneSearchScreen screen = Robolectric.buildActivity(PhoneSearchScreen.class, PhoneSearchScreen.createIntent(
                RuntimeEnvironment.getApplication(), "cooking", EnumSet.of(Search.ContentToSearch.Live, Search.ContentToSearch.Recent)))
                .setup().get();

        // The live page's rows are matched by channelTitle, the recorded page's rows further down
        // by title.
        List<String> live = ContentScreens.items(ContentScreens.fragment(screen, PhoneListFragmentLive.class), 1)
                .stream().map(c -> c.channelTitle).collect(Collectors.toList());
        // The whole list is the failure message, so a failing run shows every title that came
        // back.
        assertTrue(live.toString(), live.contains("Alice Cooks"));
        assertFalse(live.toString(), live.contains("Bob Plays Games"));
        List<String> recorded = ContentScreens.items(ContentScreens.fragment(screen, PhoneListFragmentRecorded.class), 2)
                .stream().map(c -> c.title).collect(Collectors.toList());
        assertTrue(recorded.toString(), recorded.containsAll(List.of("Sourdough from scratch", "Tomato soup")));
        assertFalse(recorded.toString(), recorded.contains("Budget meeting"));

        // The search box offers the query again.
        Uri suggestions = Uri.parse("content://" + VelbedexSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // The prefix "cook" goes in as the selection argument; only the first row is read, so
        // "cooking" must be the best suggestion for that prefix.
        try (Cursor cursor = screen.getContentResolver().query(suggestions, null, null, new String[] {"cook"}, null)) {
            cursor.moveToFirst();
            assertEquals("cooking", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
        }
    }

    @Test
    public void detailsOfALiveRowUnfollowsItsChannel() throws Exception {
        // carol follows Alice Cooks and Bob Plays Games.
        ChatTesting.login("carol", "carol123");
        // Only Live is searched, so the live page is the one that gets rows.
        PhoneSearchScreen screen = Robolectric.buildActivity(PhoneSearchScreen.class, PhoneSearchScreen.createIntent(
                RuntimeEnvironment.getApplication(), "cooking", EnumSet.of(Search.ContentToSearch.Live))).setup().get();
        PhoneListFragmentLive live = ContentScreens.fragment(screen, PhoneListFragmentLive.class);
        // get() throws if "Alice Cooks" is not among the rows, which fails the test at this point.
        Channel row = ContentScreens.items(live, 1).stream().filter(c -> c.channelTitle.equals("Alice Cooks")).findFirst().get();
        // The row's quick actions, then Details.
        live.onQuickActionsClick(new ImageView(screen), row);
        live.onDetailsQuickAction();
        // The details screen is started for a result and not right away, so the test waits until a
        // started request is recorded.
        until(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        // Delivered as the system delivers it: marshalled, so the screen has its own copy of the row.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Writing the intent to a Parcel and reading it back gives PhoneVideoDetails a separate
        // Channel object. Only the returned result can then change row, which is what the
        // isFollowed check below proves.
        Parcel parcel = Parcel.obtain();
        request.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PhoneVideoDetails details = Robolectric.buildActivity(PhoneVideoDetails.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
        Supplier<String> follow = () -> shadowOf(details).getOptionsMenu().findItem(PhoneVideoDetails.FOLLOW).getTitle().toString();
        try {
            assertEquals("Alice Cooks", details.getTitle().toString());
            until(() -> row.description.contentEquals(((TextView) details.findViewById(R.id.description_content)).getText()));
            // carol already follows the channel, so the menu item offers Unfollow.
            assertEquals("Unfollow", follow.get());
            shadowOf(details).clickMenuItem(PhoneVideoDetails.FOLLOW);
            until(() -> follow.get().equals("Follow"));
            // carol followed two channels; after the unfollow the server lists one.
            assertEquals(1, DI.getComponent().remoteClient().listFollowedChannels(1, 100).execute().body().total);
            // Back on the list, the row's quick actions offer Follow.
            shadowOf(screen).receiveResult(request, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
            // receiveResult hands the details screen's result code and intent to the search
            // screen, which updates the row it holds.
            assertFalse(row.isFollowed);
        } finally {
            // A new LiveChannel with the row's id is followed again, so the next run starts with
            // carol following both channels.
            LiveChannel unfollowed = new LiveChannel(row.id, "", "", "", true, 0, "", 0L, false);
            DI.getComponent().contentFollower().follow(unfollowed);
            // The follow is asynchronous; the test waits until it has set the flag on this object
            // before logging out.
            until(() -> unfollowed.isFollowed);
            ChatTesting.logout();
        }
    }
}
