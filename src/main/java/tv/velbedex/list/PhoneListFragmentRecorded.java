/*
 * List of recorded channels, loaded with parameters ordered by most popular over the month. The
 * follow and unfollow quick actions do nothing, and the empty text depends on whether loading was
 * started.
 */
package tv.velbedex.list;

import tv.velbedex.channel.RecordedChannel;
import tv.velbedex.library.player.data.FilterType;
import tv.velbedex.library.player.data.ListOrder;
import tv.velbedex.list.searchparams.RecordedSearchParameters;
import tv.velbedex.velbedex.R;

public class PhoneListFragmentRecorded extends PhoneListFragmentBase<RecordedChannel> {
    @Override
    public RecordedSearchParameters getDetailedSearchParameters(FilterType filter, Category category, String searchText) {
        RecordedSearchParameters p = new RecordedSearchParameters();
        p.category = category;
        p.filter = filter;
        p.searchText= searchText;
        // The order is fixed here, so every search from this tab uses it whatever the filter.
        p.setOrder(ListOrder.Recorded.MOST_POPULAR_MONTH);
        
        
        
        return p;
    }
    
    @Override
    protected boolean isLoginSensitive() {
        return true;
    }
    
    @Override
    protected String getEmptyString() {
        return isStarted ? getString(R.string.list_latest_empty) : getString(R.string.end_of_list);
    }
    
    @Override
    public void onFollowQuickAction() {
    }

    @Override
    public void onUnfollowQuickAction() {
    }
}
