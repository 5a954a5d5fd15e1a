/*
 * Fetches one channel's details from the API and hands the outcome to a listener. A successful
 * body becomes a Channel, and any HTTP error or transport failure becomes a ChannelInfo.Error. It
 * holds no per-request state, so each getChannelInfo call is independent and callbacks arrive in
 * whatever order the responses do.
 */
package tv.velbedex.ve.objects.data.property;

import quince.Preconditions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.api.data.ChannelHolder;
import tv.velbedex.list.internal.data.Channel;
import tv.velbedex.ve.objects.data.message.ChannelInfo;

class ChannelInfoLoader {

    interface ChannelInfoListener {
        void onChannelInfoReady(Channel channel);
        void onChannelInfoError(ChannelInfo.Error error);
    }

    /**
     * Passed as the description encoding parameter of every channel details request.
     */
    private static final String CHANNEL_DESCRIPTION_ENCODING = "markdown";

    private final VelbedexApiService api;
    final ChannelInfoListener listener;

    ChannelInfoLoader(VelbedexApiService api, ChannelInfoListener listener) {
        this.api = Preconditions.checkNotNull(api);
        this.listener = Preconditions.checkNotNull(listener);
    }

    void getChannelInfo(long channelId) {
        api.getChannelDetails(channelId, CHANNEL_DESCRIPTION_ENCODING).enqueue(new Callback<ChannelHolder>() {
            @Override
            public void onResponse(Call<ChannelHolder> call, Response<ChannelHolder> response) {
                // Non-2xx responses keep the response in the error, so callers can later read its
                // status code.
                if (response.isSuccessful()) {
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
