package tv.velbedex.velbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.velbedex.list.PhoneListFragmentLive;
import tv.velbedex.list.PhoneListFragmentRecorded;
import tv.velbedex.utils.Search;
import tv.velbedex.velbedex.provider.VelbedexSuggestionProvider;
import tv.velbedex.ve.remoteservice.LocalServer;

/**
 * Search: the live and recorded result pages for a query, and the query kept as a recent search.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneSearchScreenTest {

    @Test
    public void liveAndRecordedResultsAndTheRecentSearch() throws Exception {
        LocalServer.url();
        PhoneSearchScreen screen = Robolectric.buildActivity(PhoneSearchScreen.class, PhoneSearchScreen.createIntent(
                RuntimeEnvironment.getApplication(), "cooking", EnumSet.of(Search.ContentToSearch.Live, Search.ContentToSearch.Recent)))
                .setup().get();

        List<String> live = ContentScreens.items(ContentScreens.fragment(screen, PhoneListFragmentLive.class), 1)
                .stream().map(c -> c.channelTitle).collect(Collectors.toList());
        assertTrue(live.toString(), live.contains("Alice Cooks"));
        assertFalse(live.toString(), live.contains("Bob Plays Games"));
        List<String> recorded = ContentScreens.items(ContentScreens.fragment(screen, PhoneListFragmentRecorded.class), 2)
                .stream().map(c -> c.title).collect(Collectors.toList());
        assertTrue(recorded.toString(), recorded.containsAll(List.of("Sourdough from scratch", "Tomato soup")));
        assertFalse(recorded.toString(), recorded.contains("Budget meeting"));

        // The search box offers the query again.
        Uri suggestions = Uri.parse("content://" + VelbedexSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        try (Cursor cursor = screen.getContentResolver().query(suggestions, null, null, new String[] {"cook"}, null)) {
            cursor.moveToFirst();
            assertEquals("cooking", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
        }
    }
}
