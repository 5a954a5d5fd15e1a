/*
 * Shows search results for the query carried by the launching intent, with one page per requested
 * content type: Live gives a shows page and Recent a videos page. The query and the content set
 * are read from the intent before the base class builds its pages, and the title shows the query
 * in quotes. A new search intent on the running screen updates the shared state and reloads every
 * attached list fragment, found by its tag.
 */
package tv.velbedex.velbedex;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import tv.velbedex.channel.Channel;
import tv.velbedex.list.PhoneListFragmentBase;
import tv.velbedex.list.PhoneListFragmentLive;
import tv.velbedex.list.PhoneListFragmentRecorded;
import tv.velbedex.utils.Search;

public class PhoneSearchScreen extends PhoneTabbedChannelListActivity
{
    private EnumSet<Search.ContentToSearch> contentToSearch;
    
    /**
     * Tags of attached list fragments, used by onNewIntent to find them again through the fragment
     * manager.
     */
    private List<String> fragmentList = new ArrayList<String>();
    
    /**
     * The content set is stored under the same bundle key that the base onSearchRequested uses. A
     * null set adds no app-data bundle at all, leaving Search.extractInfo to decide the content.
     */
    public static Intent createIntent(Context context, String searchQuery,EnumSet<Search.ContentToSearch> contentToSearch)
    {
        Intent intent = new Intent(context, PhoneSearchScreen.class);
        intent.putExtra(SearchManager.QUERY, searchQuery);
        if (contentToSearch != null) {
            Bundle appData = new Bundle();
            appData.putSerializable("SearchOnlyUpcomingItems", contentToSearch);
            intent.putExtra(SearchManager.APP_DATA, appData);
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, because the base onCreate builds the pages through
        // createFragmentDescriptors, which reads contentToSearch.
        this.extractSearchInfo(this.getIntent());
        super.onCreate(savedInstanceState);
        this.updateTitle();
    }

    @Override
    protected List<UFragPagerAdapter.FragmentDescriptor<? extends PhoneListFragmentBase<? extends Channel>>> createFragmentDescriptors()
    {
        // With both Live and Recent there are two pages and tabs; with only one of them there is a
        // single page and no tabs.
        final List<UFragPagerAdapter.FragmentDescriptor<? extends PhoneListFragmentBase<? extends Channel>>> fragments = new ArrayList<UFragPagerAdapter.FragmentDescriptor<? extends PhoneListFragmentBase<? extends Channel>>>(3);
        boolean live = this.contentToSearch.contains(Search.ContentToSearch.Live);
        if ( live)
            fragments.add(new UFragPagerAdapter.FragmentDescriptor<PhoneListFragmentLive>(this.getString(R.string.shows_title), PhoneListFragmentLive.class));
        
        if (this.contentToSearch.contains(Search.ContentToSearch.Recent))
            fragments.add(new UFragPagerAdapter.FragmentDescriptor<PhoneListFragmentRecorded>(this.getString(R.string.videos_title), PhoneListFragmentRecorded.class));

        return Collections.unmodifiableList(new ArrayList<UFragPagerAdapter.FragmentDescriptor<? extends PhoneListFragmentBase<? extends Channel>>>(fragments));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new query is stored in state before the loop below reapplies it to each fragment.
        this.extractSearchInfo(intent);
        this.updateTitle();
        for (String f : fragmentList) {
            tv.velbedex.list.PhoneListFragmentBase fragment = (tv.velbedex.list.PhoneListFragmentBase) getSupportFragmentManager().findFragmentByTag(f);
            // Only fragments that already have an adapter are reloaded here; the base
            // onAttachFragment gives the current state to fragments that have none yet.
            if (fragment.hasAdapter()) {

                fragment.setSearchParameters(state.filterType, state.category, state.searchTag, true);
                fragment.reloadData(fragment.getSearchParameters());
            }
            updateRefreshIcon();
        }

    }
    
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if(fragment instanceof PhoneListFragmentBase) {
            // The base call above has already registered the fragment and applied search
            // parameters; this only records its tag for onNewIntent.
            fragmentList.add(fragment.getTag());
        }
    }
    @Override
    protected String title() {
       // Wraps the query in double quotes, so a tag of news shows as "news" and a null tag shows
       // as an empty pair of quotes.
       return String.format("\"%s\"",(state.searchTag == null)?"":state.searchTag);
    };
    
    private void extractSearchInfo(Intent intent) {
        Search.SearchInfo info = Search.extractInfo(getApplicationContext(), intent);
        // Written into the shared base state, so every later setSearchParameters call uses this
        // query.
        this.state.searchTag = info.getSearchTag();
        this.contentToSearch = info.getContentToSearch();
    }

    @Override
    protected EnumSet<Search.ContentToSearch> getContentToSearch() {
        return this.contentToSearch;
    }
}
