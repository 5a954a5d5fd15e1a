/*
 * Checks Search.extractInfo, which reads an ACTION_SEARCH intent's query as the search tag and
 * works out the set of content kinds to search. The set comes from the 'SearchOnlyUpcomingItems'
 * entry of the APP_DATA bundle, and every ContentToSearch value is used when no set is given.
 */
package tv.velbedex.utils;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.velbedex.utils.Search.ContentToSearch;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void readsQueryAndContentSetDefaultingToAll() {
        Intent plain = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cats");
        Search.SearchInfo info = Search.extractInfo(RuntimeEnvironment.getApplication(), plain);
        assertEquals("cats", info.getSearchTag());
        // Without APP_DATA, every value of the enum is searched.
        assertEquals(EnumSet.allOf(ContentToSearch.class), info.getContentToSearch());

        // the way a list screen starts the search: the set in APP_DATA
        Bundle appData = new Bundle();
        // The set travels as a Serializable EnumSet under this exact key inside APP_DATA, not as a
        // top-level extra.
        appData.putSerializable("SearchOnlyUpcomingItems", EnumSet.of(ContentToSearch.Upcoming));
        Intent upcoming = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "dogs")
                .putExtra(SearchManager.APP_DATA, appData);
        // A one-element set comes back unchanged, replacing the default of all values.
        assertEquals(EnumSet.of(ContentToSearch.Upcoming),
                Search.extractInfo(RuntimeEnvironment.getApplication(), upcoming).getContentToSearch());
    }
}
