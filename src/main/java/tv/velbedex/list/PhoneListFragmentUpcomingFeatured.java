/*
 * Upcoming list restricted to featured channels, shown with its own layout.
 */
package tv.velbedex.list;

import tv.velbedex.library.player.data.FilterType;
import tv.velbedex.list.searchparams.UpcomingSearchParameters;
import tv.velbedex.velbedex.R;

public class PhoneListFragmentUpcomingFeatured extends PhoneListFragmentUpcoming {

    @Override
    public UpcomingSearchParameters getDetailedSearchParameters(FilterType question, Category category, String query) {
        UpcomingSearchParameters params = super.getDetailedSearchParameters(question, category, query);
        // Set after the super call, so the parent's category, filter, search text and order are
        // all kept.
        params.featured = true;
        return params;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.phone_channellist_featued_upcoming;
    }
}
