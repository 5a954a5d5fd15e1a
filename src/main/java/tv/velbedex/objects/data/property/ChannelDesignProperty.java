/*
 * Loads the UI design for whichever channel the channel-info property reports and publishes it as
 * an Either of design or error. Each successful channel info cancels the previous request and
 * starts a new one. The callbacks drop results from any call that is no longer current, so only
 * the latest channel's design is set. A response whose ui section is null becomes an error instead
 * of a success.
 */
package tv.velbedex.objects.data.property;

import quince.Either;
import quince.Success;
import quince.property.impl.SettableProperty;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.api.data.design.DesignHolder;
import tv.velbedex.objects.data.message.ChannelInfo;
import tv.velbedex.objects.data.message.DesignInfo;

public class ChannelDesignProperty extends SettableProperty<Either<DesignInfo.Error, DesignInfo>> {
    private final VelbedexApiService api;
    /**
     * Most recent design request; callbacks compare their call against it by identity to discard
     * stale results.
     */
    private Call<DesignHolder> currentCall;

    public ChannelDesignProperty(ChannelInfoProperty channelInfoProperty, VelbedexApiService api) {
        this.api = api;
        channelInfoProperty.subscribe(new ChannelInfoSubscriber());
    }

    private void enqueueApiCall(long channelId) {
        // Cancelling stops the old request's work. The identity checks in the callbacks are what
        // keep its late results from overwriting the newer one.
        if (currentCall != null) {
            currentCall.cancel();
        }
        Call<DesignHolder> newCall = api.getUiDesignOfChannel(channelId);
        currentCall = newCall;
        newCall.enqueue(new Callback<DesignHolder>() {
            @Override public void onResponse(Call<DesignHolder> call, Response<DesignHolder> response) {
                if (call != currentCall) {
                    return;
                }
                if (response.isSuccessful()) {
                    handleDesignResponse(response.body());
                } else {
                    handleError(new DesignInfo.Error(response));
                }
            }

            @Override public void onFailure(Call<DesignHolder> call, Throwable t) {
                if (call != currentCall) {
                    return;
                }
                handleError(new DesignInfo.Error(t));
            }
        });
    }

    void handleDesignResponse(DesignHolder designHolder) {
        if (isValid(designHolder)) {
            set(Success.create(new DesignInfo(designHolder)));
        } else {
            // Validation failures reuse the error path, so subscribers see a GENERAL error
            // carrying this message.
            handleError(new DesignInfo.Error("Invalid design info."));
        }
    }

    private boolean isValid(DesignHolder designHolder) {
        return designHolder.ui != null;
    }

    void handleError(DesignInfo.Error error) {
        set(quince.Error.create(error));
    }

    class ChannelInfoSubscriber extends EitherSubscriber<ChannelInfo, ChannelInfo.Error> {
        private ChannelInfoSubscriber() {}

        @Override protected void onSuccess(ChannelInfo channelInfo) {
            enqueueApiCall(channelInfo.channel.id);
        }
    }
}
