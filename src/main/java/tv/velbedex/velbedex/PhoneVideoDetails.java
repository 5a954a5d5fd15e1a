package tv.velbedex.velbedex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.Utils;
import tv.velbedex.android.VelbedexActivity;
import tv.velbedex.channel.Channel;
import tv.velbedex.channel.OwnRecordedChannel;
import tv.velbedex.channel.UpcomingChannel;
import tv.velbedex.contentcache.ContentFollower;
import tv.velbedex.velbedex.screens.details.VideoDetailsActivity;
import tv.velbedex.velbedex.screens.details.logic.VideoDetailsControllerData;
import tv.velbedex.velbedex.screens.details.logic.VideoDetailsUIController;

/**
 * The details of a list row or of a dashboard banner event: title and description, Play, Share,
 * and Follow/Unfollow of a live channel or Attend/Don't attend of an event. One's own recorded
 * video opens VideoDetailsActivity's edit screen instead. Once the follow state has changed on the
 * server the result is RESULT_OK with "updated-channel-id" and "new-follow-value".
 */
public class PhoneVideoDetails extends VelbedexActivity {

    /** The menu item that follows or unfollows a live channel, or attends or leaves an event. */
    public static final int FOLLOW = Menu.FIRST;

    PhoneVideoDetailsState state = new PhoneVideoDetailsState();

    private final VideoDetailsUIController uiController = new VideoDetailsUIController();

    // Runs after the server has confirmed, when ContentFollower has set the channel's isFollowed.
    private final Runnable followChanged = new Runnable() {
        @Override
        public void run() {
            setResult(RESULT_OK, new Intent().putExtra("updated-channel-id", state.channel.id)
                    .putExtra("new-follow-value", state.channel.isFollowed));
            supportInvalidateOptionsMenu();
        }
    };

    public PhoneVideoDetails() {
        super(false, false, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_video_details);
        // After recreation the saved state replaces this channel, with its current follow state.
        state.channel = (Channel) getIntent().getSerializableExtra(VideoDetailsActivity.INTENT_PARAM_CHANNEL);
        setTitle(state.channel.channelTitle);

        VideoDetailsControllerData dataset = new VideoDetailsControllerData();
        dataset.setupFromChannel(state.channel);
        uiController.setDataSet(dataset);
        uiController.onViewStateRestored(findViewById(android.R.id.content));
    }

    @Override
    protected void onDestroy() {
        uiController.unbind();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.video_details, menu);
        menu.removeItem(R.id.details_delete);
        menu.removeItem(R.id.details_edit);
        switch (state.channel.type) {
            case LIVE:
                menu.add(Menu.NONE, FOLLOW, Menu.NONE, state.channel.isFollowed ? R.string.quick_action_unfollow : R.string.quick_action_follow);
                break;
            case UPCOMING:
                // The player screens play live and recorded channels only.
                menu.removeItem(R.id.details_play);
                menu.add(Menu.NONE, FOLLOW, Menu.NONE, state.channel.isFollowed ? R.string.quick_action_unattend : R.string.quick_action_attend);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.details_play) {
            startActivity(DI.getComponent().getActivityDispatchTable().selectPlayerScreen(state.channel));
        } else if (item.getItemId() == R.id.details_share) {
            Utils.shareChannel(this, state.channel);
        } else if (item.getItemId() == FOLLOW) {
            ContentFollower follower = DI.getComponent().contentFollower();
            if (state.channel.isFollowed) {
                follower.unfollow(state.channel, followChanged);
            } else {
                follower.follow(state.channel, followChanged);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public InstanceState getActivityState() {
        return state;
    }

    @Override
    public void setActivityState(InstanceState state) {
        this.state = (PhoneVideoDetailsState) state;
    }

    static class PhoneVideoDetailsState extends InstanceState {
        Channel channel;
    }

    public static Intent createIntent(final Context context, Channel channel) {
        Intent intent = VideoDetailsActivity.createIntent(context, channel);
        return channel instanceof OwnRecordedChannel ? intent : intent.setClass(context, PhoneVideoDetails.class);
    }

    /**
     * A dashboard banner event, which the player library holds as its own UpcomingChannel.
     */
    public static Intent createIntent(final Context context, tv.velbedex.library.player.data.Channel channel) {
        tv.velbedex.library.player.data.UpcomingChannel event = (tv.velbedex.library.player.data.UpcomingChannel) channel;
        return createIntent(context, new UpcomingChannel(event.getChannelId(), event.getChannelTitle(), event.getThumbnailUrl(),
                event.getFeaturedChannelImageUrl(), event.getDescription(), event.getId(), event.getDate(), event.getTitle(), event.isFollowed()));
    }
}
