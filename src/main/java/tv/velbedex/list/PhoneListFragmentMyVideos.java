/*
 * List of the user's own recorded videos, built with quick actions turned off. Its parameters
 * carry the channel selected in a PhoneMyVideosScreen host and a most-recent order. Tapping an
 * item opens the video details screen for a result: an edit replaces that item in the list, and a
 * delete removes it by id.
 */
package tv.velbedex.list;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.channel.OwnRecordedChannel;
import tv.velbedex.library.player.data.FilterType;
import tv.velbedex.library.player.data.ListOrder;
import tv.velbedex.list.searchparams.MyVideosListParameters;
import tv.velbedex.list.searchparams.SearchParameters;
import tv.velbedex.velbedex.PhoneMyVideosScreen;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.screens.details.VideoDetailsActivity;

public class PhoneListFragmentMyVideos extends PhoneListFragmentBase<OwnRecordedChannel> {

    private static final Logger logger = LoggerFactory.getLogger(PhoneListFragmentMyVideos.class);

    /**
     * This override of onActivityResult does not call the base class, so only this request code is
     * handled here and the base's details result code 4 is not.
     */
    private final static int REQUEST_CODE = 1;

    public PhoneListFragmentMyVideos() {
        // Passing false stores the flag in the arguments, so the adapter is built without quick
        // actions.
        super(false);
    }

    @Override
    protected boolean isLoginSensitive() {
        return true;
    }

    @Override
    protected SearchParameters<?> getDetailedSearchParameters(FilterType filter, Category category, String searchText) {
        // The channel is null when the fragment is hosted by any other activity.
        Integer selectedChannel = getActivity() instanceof PhoneMyVideosScreen ? ((PhoneMyVideosScreen) getActivity()).getSelectedChannelId() : null;
        MyVideosListParameters result = new MyVideosListParameters();
        result.channel = selectedChannel;
        result.filter = filter;
        result.category = category;
        result.searchText = searchText;
        result.setOrder(ListOrder.MyVideos.MOST_RECENT);
        return result;
    }

    @Override
    protected String getEmptyString() {
        return isStarted ? getString(R.string.list_my_videos_empty) : getString(R.string.end_of_list);
    }

    @Override
    void onItemClick(AdapterView<?> parent, View view, int position, long id, OwnRecordedChannel ch) {
        // The details screen's result comes back to onActivityResult under REQUEST_CODE.
        startActivityForResult(VideoDetailsActivity.createIntent(getActivity().getApplicationContext(), ch), REQUEST_CODE);
    }

    /**
     * Follow actions do nothing for own videos.
     */
    @Override
    public void onFollowQuickAction() {
    }

    @Override
    public void onUnfollowQuickAction() {
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            // The details screen returns its outcome under this extra key; outcomes other than
            // EDITED and DELETED change nothing.
            VideoDetailsActivity.EditVideoResult result = (VideoDetailsActivity.EditVideoResult) data.getExtras().get("detailsResultKey");

            switch (result.getResult()) {
                case EDITED:
                    updateChannel(result.getChannel());
                    break;
                case DELETED:
                    // The index returned by the removal is not used.
                    removeChannelByID(result.getChannel().id);
                    break;
            }

        }
    }
}
