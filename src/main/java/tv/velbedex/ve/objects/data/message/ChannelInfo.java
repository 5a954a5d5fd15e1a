/*
 * Serializable wrapper around a loaded channel, stored without a null check. The nested Error is
 * built from either a throwable or an HTTP response through BaseError.
 */
package tv.velbedex.ve.objects.data.message;

import java.io.Serializable;

import retrofit2.Response;

import tv.velbedex.list.internal.data.Channel;

public class ChannelInfo implements Serializable {

    public static class Error extends BaseError {
        public Error(Throwable exception) {
            super(exception);
        }

        public Error(Response response) {
            super(response);
        }
    }

    public final Channel channel;

    public ChannelInfo(Channel channel) {
        this.channel = channel;
    }
}
