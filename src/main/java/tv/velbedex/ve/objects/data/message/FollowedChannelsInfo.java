/*
 * Holds the ids of followed channels as a non-null set of longs, with a nested Error built from a
 * throwable or an HTTP response.
 */
package tv.velbedex.ve.objects.data.message;

import java.util.Set;

import quince.Verify;

import retrofit2.Response;

public class FollowedChannelsInfo {

    public static class Error extends BaseError {

        public Error(Throwable exception) {
            super(exception);
        }

        public Error(Response response) {
            super(response);
        }
    }

    public final Set<Long> followedChannels;

    public FollowedChannelsInfo(Set<Long> followedChannels) {
        // Verification runs before assignment, so a null set fails here rather than later in
        // toString.
        Verify.verifyNotNull(followedChannels);
        this.followedChannels = followedChannels;
    }

    @Override
    public String toString() {
        return "FollowedChannelsInfo{" +
                "followedChannels=" + followedChannels +
                '}';
    }
}
