/*
 * Loads the UI design of whichever channel the channel info property last reported, and publishes
 * it as an Either of error or DesignInfo. Each successful ChannelInfo triggers a new API request,
 * and a request still in flight is cancelled. Callbacks from any call other than the latest are
 * ignored, so an older channel's result never overwrites a newer one. The subscriber reacts only
 * in onSuccess.
 */
package tv.velbedex.ve.objects.data.property;

import quince.Either;
import quince.Success;
import quince.property.impl.SettableProperty;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.api.data.design.DesignHolder;
import tv.velbedex.ve.objects.data.message.ChannelInfo;
import tv.velbedex.ve.objects.data.message.DesignInfo;

public class ChannelDesignProperty
        extends SettableProperty<Either<DesignInfo.Error, DesignInfo>> {

    private final VelbedexApiService api;
    /**
     * The most recently enqueued call, which the callbacks compare against by identity. It is
     * assigned before enqueue so the check already sees the new call.
     */
    private Call<DesignHolder> currentCall;

    public ChannelDesignProperty(ChannelInfoProperty loginProperty, VelbedexApiService api) {
        this.api = api;
        loginProperty.subscribe(new ChannelInfoSubscriber());
    }

    private void enqueueApiCall(long channelId) {
        if (currentCall != null) {
            currentCall.cancel();
        }
        Call<DesignHolder> newCall = api.getUiDesignOfChannel(channelId);
        currentCall = newCall;
        newCall.enqueue(new Callback<DesignHolder>() {
            @Override
            public void onResponse(Call<DesignHolder> call, Response<DesignHolder> response) {
                // A cancelled or superseded call may still report back. Dropping it keeps a stale
                // channel's design, or the failure caused by cancelling it, from being published.
                if (call != currentCall) {
                    return;
                }
                if (response.isSuccessful()) {
                    handleDesignResponse(response.body());
                } else {
                    handleError(new DesignInfo.Error(response));
                }
            }

            @Override
            public void onFailure(Call<DesignHolder> call, Throwable t) {
                if (call != currentCall) {
                    return;
                }
                handleError(new DesignInfo.Error(t));
            }
        });
    }

    /**
     * A 2xx body without its ui part is published as an error, not a success.
     */
    void handleDesignResponse(DesignHolder designHolder) {
        if (isValid(designHolder)) {
            set(Success.<DesignInfo.Error, DesignInfo>create(new DesignInfo(designHolder)));
        } else {
            handleError(new DesignInfo.Error("Invalid design info."));
        }
    }

    private boolean isValid(DesignHolder designHolder) {
        // Only the ui field decides validity; other fields of the holder are not inspected.
        return designHolder.ui != null;
    }

    void handleError(DesignInfo.Error error) {
        set(quince.Error.<DesignInfo.Error, DesignInfo>create(error));
    }

    class ChannelInfoSubscriber extends EitherSubscriber<ChannelInfo, ChannelInfo.Error> {
        private ChannelInfoSubscriber() {
        }

        @Override
        protected void onSuccess(ChannelInfo channelInfo) {
            enqueueApiCall(channelInfo.channel.id);
        }
    }
}
