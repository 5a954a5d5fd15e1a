/*
 * List of live channels, with parameters built from the filter, category and text alone, without
 * setting an order. The follow and unfollow quick actions go to the shared content follower for
 * the channel whose popup was opened, and the empty text depends on whether loading was started.
 */
package tv.velbedex.list;

import tv.velbedex.channel.LiveChannel;
import tv.velbedex.contentcache.ContentFollower;
import tv.velbedex.library.player.data.FilterType;
import tv.velbedex.list.searchparams.LiveSearchParameters;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

public class PhoneListFragmentLive extends PhoneListFragmentBase<LiveChannel> {

    /**
     * Fetched from the dependency component when the fragment is constructed and used for both
     * follow actions.
     */
    private final ContentFollower follower = DI.getComponent().contentFollower();

    @Override
    public LiveSearchParameters getDetailedSearchParameters(FilterType filter, Category category, String searchText) {
        LiveSearchParameters p = new LiveSearchParameters();
        p.category = category;
        p.filter = filter;
        p.searchText = searchText;
        return p;
    }
    
    @Override
    protected boolean isLoginSensitive() {
        return true;
    }
    
    @Override
    protected String getEmptyString() {
        return isStarted ? getString(R.string.list_live_empty) : getString(R.string.end_of_list);
    }
    
    @Override
    public void onFollowQuickAction() {
        follower.follow(qaChannel);
    }

    @Override
    public void onUnfollowQuickAction() {
        follower.unfollow(qaChannel);
    }
}
