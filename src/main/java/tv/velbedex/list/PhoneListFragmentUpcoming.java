/*
 * Lists upcoming channels sorted by most attending and lets the user follow or unfollow them. A
 * tap while logged out stores the channel and opens the login screen for a result with request
 * code 2. Follow and unfollow go through a ContentFollower taken from the app's DI component, both
 * for taps and for quick actions on the stored qaChannel.
 */
package tv.velbedex.list;

import android.view.View;
import android.widget.AdapterView;

import tv.velbedex.channel.UpcomingChannel;
import tv.velbedex.contentcache.ContentFollower;
import tv.velbedex.library.player.data.FilterType;
import tv.velbedex.library.player.data.ListOrder;
import tv.velbedex.list.searchparams.UpcomingSearchParameters;
import tv.velbedex.loginmodule.activities.PhoneLogin;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

public class PhoneListFragmentUpcoming extends PhoneListFragmentBase<UpcomingChannel> {

    /**
     * Resolved when the fragment is constructed, so the app DI component must already exist by
     * then.
     */
    private final ContentFollower follower = DI.getComponent().contentFollower();

    @Override
    public UpcomingSearchParameters getDetailedSearchParameters(FilterType question, Category category, String query) {
        UpcomingSearchParameters params = new UpcomingSearchParameters();
        params.category = category;
        params.filter = question;
        params.searchText = query;
        // The order is always fixed to most attending, whatever filter or query is passed in.
        params.setOrder(ListOrder.Upcoming.MOST_ATTENDING);
        return params;
    }

    @Override
    protected boolean isLoginSensitive() {
        return true;
    }

    @Override
    protected String getEmptyString() {
        // While isStarted is true the upcoming-empty message is shown; otherwise the end-of-list
        // text is shown.
        return isStarted ? getString(R.string.list_upcoming_empty) : getString(R.string.end_of_list);
    }

    @Override
    void onItemClick(AdapterView<?> parent, View view, int position, long id, UpcomingChannel qaChannel) {
        // A click while logged in toggles the follow state.
        if (DI.getComponent().loginState().isLoggedIn()) {
            if (qaChannel.isFollowed) {
                follower.unfollow(qaChannel);
            } else {
                follower.follow(qaChannel);
            }
        } else {
            // Remembers the tapped channel in the inherited qaChannel field before the login
            // screen opens.
            PhoneListFragmentUpcoming.this.qaChannel = qaChannel;
            startActivityForResult(PhoneLogin.createIntent(getAppContext()), 2);
        }
    }

    @Override
    public void onFollowQuickAction() {
        // Acts on whichever channel is stored in qaChannel, not on a channel passed in.
        follower.follow(qaChannel);
    }

    @Override
    public void onUnfollowQuickAction() {
        follower.unfollow(qaChannel);
    }

}
