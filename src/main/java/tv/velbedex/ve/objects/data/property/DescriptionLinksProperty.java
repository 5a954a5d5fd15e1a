/*
 * Loads the description links for whichever channel the channel info property currently holds, and
 * publishes them as an Either of links or error. Each successful channel update stores the channel
 * and enqueues a request tagged with that channel's ID. The callback compares the tag with the
 * stored channel, so only the response for the most recent channel is published. Channel info
 * errors are ignored, which leaves the last links value in place.
 */
package tv.velbedex.ve.objects.data.property;

import quince.Either;
import quince.Success;
import quince.property.impl.DependentProperty;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.api.data.DescriptionLinksHolder;
import tv.velbedex.ve.objects.data.message.ChannelInfo;
import tv.velbedex.ve.objects.data.message.DescriptionLinksInfo;

public class DescriptionLinksProperty extends
        DependentProperty<Either<DescriptionLinksInfo.Error, DescriptionLinksInfo>, Either<ChannelInfo.Error, ChannelInfo>> {

    private final VelbedexApiService api;
    /**
     * Null until the first successful channel info arrives; enqueueApiCall runs only after it is
     * set.
     */
    private ChannelInfo channelInfo;

    public DescriptionLinksProperty(ChannelInfoProperty channelInfo, VelbedexApiService api) {
        super(channelInfo);

        this.api = api;
    }

    @Override
    protected void onDependencySet(Either<ChannelInfo.Error, ChannelInfo> either) {
        if (either.isSuccess()) {
            this.channelInfo = either.getSuccess();
            reload();
        }
    }

    private void reload() {
        enqueueApiCall();
    }

    private void enqueueApiCall() {
        // The ID is captured now because channelInfo may be replaced before the response arrives.
        long forChannelId = channelInfo.channel.id;
        api.getDescriptionLinks(forChannelId)
                .enqueue(new DescriptionLinksCallback(forChannelId));
    }

    void handleDescriptionLinksResponse(long channelId, DescriptionLinksHolder descriptionLinksHolder) {
        // only care about the latest request
        if (channelId == channelInfo.channel.id) {
            setSuccess(new DescriptionLinksInfo(descriptionLinksHolder));
        }
    }

    private void setSuccess(DescriptionLinksInfo success) {
        set(Success.<DescriptionLinksInfo.Error, DescriptionLinksInfo>create(success));
    }

    void setError(DescriptionLinksInfo.Error error) {
        set(quince.Error.<DescriptionLinksInfo.Error, DescriptionLinksInfo>create(error));
    }

    class DescriptionLinksCallback implements Callback<DescriptionLinksHolder> {
        private final long forChannelId;

        public DescriptionLinksCallback(long forChannelId) {
            this.forChannelId = forChannelId;
        }

        @Override
        public void onResponse(Call<DescriptionLinksHolder> call, Response<DescriptionLinksHolder> response) {
            // A successful response is filtered inside handleDescriptionLinksResponse, and
            // failures are filtered here. For example, a request for channel 5 that is answered
            // after a switch to channel 7 is dropped either way.
            if (response.isSuccessful()) {
                // DescriptionLinks are ready
                DescriptionLinksProperty.this.handleDescriptionLinksResponse(forChannelId, response.body());

            } else if (forChannelId == channelInfo.channel.id) {
                // failure
                DescriptionLinksProperty.this.setError(new DescriptionLinksInfo.Error(response));
            }
        }

        @Override
        public void onFailure(Call<DescriptionLinksHolder> call, Throwable t) {
            if (forChannelId == channelInfo.channel.id) {
                DescriptionLinksProperty.this.setError(new DescriptionLinksInfo.Error(t));
            }
        }
    }

}
