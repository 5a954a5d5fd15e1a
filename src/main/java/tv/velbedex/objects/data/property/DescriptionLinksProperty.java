/*
 * Loads the description links for the channel that the channel-info property last reported
 * successfully, and publishes them as a success or error value. Each successful channel update
 * stores the channel, then enqueues one API call whose callback remembers the channel id it was
 * made for. Callbacks compare that id with the channel stored now, so results for a channel that
 * has since changed are dropped instead of overwriting newer state.
 */
package tv.velbedex.objects.data.property;

import quince.Either;
import quince.Success;
import quince.property.impl.DependentProperty;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.api.data.DescriptionLinksHolder;
import tv.velbedex.objects.data.message.ChannelInfo;
import tv.velbedex.objects.data.message.DescriptionLinksInfo;

public class DescriptionLinksProperty extends DependentProperty<Either<DescriptionLinksInfo.Error, DescriptionLinksInfo>, Either<ChannelInfo.Error, ChannelInfo>> {

    private final VelbedexApiService api;
    /**
     * Assigned only from a successful dependency value before any call is enqueued, so it is
     * non-null whenever a callback runs.
     */
    private ChannelInfo channelInfo;

    public DescriptionLinksProperty(ChannelInfoProperty channelInfoProperty, VelbedexApiService api) {
        super(channelInfoProperty);
        this.api = api;
    }

    @Override
    protected void onDependencySet(Either<ChannelInfo.Error, ChannelInfo> channelInfoEither) {
        if (channelInfoEither.isSuccess()) {
            this.channelInfo = channelInfoEither.getSuccess();
            reload();
        }
    }

    private void reload() {
        enqueueApiCall();
    }

    private void enqueueApiCall() {
        api.getDescriptionLinks(channelInfo.channel.id).enqueue(new DescriptionLinksCallback(channelInfo.channel.id));
    }

    /**
     * Example: a request for channel 5 that returns after the channel has switched to 7 fails this
     * check and is discarded.
     */
    void handleDescriptionLinksResponse(long forChannelId, DescriptionLinksHolder description) {
        if (forChannelId == channelInfo.channel.id) {
            setSuccess(new DescriptionLinksInfo(description));
        }
    }

    private void setSuccess(DescriptionLinksInfo infoHolder) {
        set(Success.create(infoHolder));
    }

    void setError(DescriptionLinksInfo.Error error) {
        set(quince.Error.create(error));
    }

    class DescriptionLinksCallback implements Callback<DescriptionLinksHolder> {

        private final long forChannelId;

        public DescriptionLinksCallback(long forChannelId) {
            this.forChannelId = forChannelId;
        }

        @Override
        public void onResponse(Call<DescriptionLinksHolder> call, Response<DescriptionLinksHolder> response) {
            if (response.isSuccessful()) {
                handleDescriptionLinksResponse(forChannelId, response.body());
            } else if (forChannelId == channelInfo.channel.id) {
                setError(new DescriptionLinksInfo.Error(response));
            }
        }

        @Override
        public void onFailure(Call<DescriptionLinksHolder> call, Throwable t) {
            if (forChannelId == channelInfo.channel.id) {
                setError(new DescriptionLinksInfo.Error(t));
            }
        }
    }
}
