/*
 * Fetches a channel's details from the API asynchronously and reports to a single listener. The
 * result is either a Channel converted from the response or a ChannelInfo.Error built from the
 * failed response or exception. Each call to getChannelInfo reports back on its own. Nothing here
 * cancels or orders concurrent requests, so results reach the listener in completion order.
 */
package tv.velbedex.objects.data.property;

import quince.Preconditions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.api.data.ChannelHolder;
import tv.velbedex.list.internal.data.Channel;
import tv.velbedex.objects.data.message.ChannelInfo;

class ChannelInfoLoader {

    interface ChannelInfoListener {
        void onChannelInfoReady(Channel channel);
        void onChannelInfoError(ChannelInfo.Error error);
    }

    final ChannelInfoListener listener;
    private final VelbedexApiService api;

    /**
     * Format requested from the API for the channel description text.
     */
    private static final String CHANNEL_DESCRIPTION_ENCODING = "markdown";

    ChannelInfoLoader(VelbedexApiService api, ChannelInfoListener listener) {
        this.api = Preconditions.checkNotNull(api);
        this.listener = Preconditions.checkNotNull(listener);
    }

    void getChannelInfo(final long channelId) {
        Call<ChannelHolder> channelCall = api.getChannelDetails(channelId, CHANNEL_DESCRIPTION_ENCODING);
        channelCall.enqueue(new Callback<ChannelHolder>() {
            @Override
            public void onResponse(Call<ChannelHolder> call, Response<ChannelHolder> response) {
                if (response.isSuccessful()) {
                    // A successful response is expected to carry a body with a channel. It is
                    // converted to the internal Channel model before the listener is told.
                    Channel channel = Channel.fromApiChannel(response.body().channel);
                    listener.onChannelInfoReady(channel);
                } else {
                    listener.onChannelInfoError(new ChannelInfo.Error(response));
                }
            }
            @Override
            public void onFailure(Call<ChannelHolder> call, Throwable t) {
                listener.onChannelInfoError(new ChannelInfo.Error(t));
            }
        });
    }

}
