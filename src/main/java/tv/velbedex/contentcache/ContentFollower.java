package tv.velbedex.contentcache;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.android.Utils;
import tv.velbedex.channel.Channel;
import tv.velbedex.velbedex.R;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;

/**
 * One shared instance performs every follow and unfollow request and the local state updates that
 * follow them: the followed flag and the attended/joined cache of AttendedProvider.
 */
@Singleton
public class ContentFollower {

    private final Context context;
    private final VelbedexRemoteClient remoteClient;

    @Inject
    public ContentFollower(final Context context, final VelbedexRemoteClient remoteClient) {
        this.context = context;
        this.remoteClient = remoteClient;
    }

    public void follow(final Channel channel) {
        follow(channel, null);
    }

    /**
     * Upcoming channels count as events and use the event endpoints; all others use the channel
     * endpoints. The observer may be null.
     */
    public void follow(final Channel channel, final Runnable obsverver) {
        if(isEvent(channel)) {
            enqueueCall(remoteClient.followEvent(channel.id), channel, true, obsverver);
        } else {
            enqueueCall(remoteClient.followChannel(channel.id), channel, true, obsverver);
        }
    }

    public void unfollow(final Channel channel) {
        unfollow(channel, null);
    }

    public void unfollow(final Channel channel, final Runnable obsverver) {
        if(isEvent(channel)) {
            enqueueCall(remoteClient.unFollowEvent(channel.id), channel, false, obsverver);
        } else {
            enqueueCall(remoteClient.unFollowChannel(channel.id), channel, false, obsverver);
        }
    }

    /**
     * Only a successful response changes anything. On failure or a non-2xx status, the followed
     * flag and cache stay as they were, no toast appears and the observer is not called.
     */
    private <T> void enqueueCall(final Call<T> call, final Channel channel, final boolean following, final Runnable oberver) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(final Call<T> originalCall, final Response<T> response) {
                // isSuccessful means an HTTP status from 200 to 299.
                if(response.isSuccessful()) {
                    handleSuccessfulCall(channel, following, oberver);
                }
            }

            @Override
            public void onFailure(final Call<T> originalCall, final Throwable throwable) {
            }
        });
    }

    private boolean isEvent(Channel channel) {
        return channel.type == Channel.ChannelType.UPCOMING;
    }

    private void handleSuccessfulCall(final Channel channel, final boolean following, final Runnable oberver) {
        // The local followed flag changes only after the server has confirmed the request.
        channel.isFollowed = following;
        if(isEvent(channel)) {
            AttendingController.setEventAttended(channel.id, following);
            Utils.displayToast(context, following ? R.string.attended_toast : R.string.unattended_toast);
        } else {
            JoiningController.setChannelJoined(channel.id, following);
            Utils.displayToast(context, following ? R.string.followed_toast : R.string.unfollowed_toast);
        }
        // The observer runs last, after the flag, the cache update and the toast.
        if(oberver != null) {
            oberver.run();
        }
    }
}
