/*
 * Serializable wrapper around a loaded Channel. Its nested Error carries either a network
 * exception or a failed HTTP response from channel loading.
 */
package tv.velbedex.objects.data.message;

import java.io.Serializable;

import retrofit2.Response;

import tv.velbedex.list.internal.data.Channel;

public class ChannelInfo implements Serializable {
    public final Channel channel;
    public ChannelInfo(Channel channel) {
        this.channel = channel;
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
