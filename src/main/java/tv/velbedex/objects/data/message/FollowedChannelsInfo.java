/*
 * Message holding a non-null set of followed channel values as Longs. Its Error type covers
 * exception and HTTP failures.
 */
package tv.velbedex.objects.data.message;

import java.util.Set;

import quince.Verify;

import retrofit2.Response;

public class FollowedChannelsInfo {
    public final Set<Long> followedChannels;

    public FollowedChannelsInfo(Set<Long> followedChannels) {
        // The set is stored as given rather than copied, so later changes made by the caller show
        // through this message.
        Verify.verifyNotNull(followedChannels);
        this.followedChannels = followedChannels;
    }

    @Override public String toString()
    {
        return "FollowedChannelsInfo{" +
                "followedChannels=" + followedChannels +
                '}';
    }

    public static class Error extends BaseError {
        public Error(Throwable exception) {
            super(exception);
        }

        public Error(Response response) {
            super(response);
        }
    }
}
