/*
 * Publishes the components of a channel page, derived from both the channel-info and content-info
 * properties. Whenever the dependencies deliver values, any in-flight request is cancelled. A new
 * request starts only when both succeeded and the content itself is a channel; every other case
 * sets absent at once. The property is its own Retrofit callback, and it ignores results from
 * calls other than the current one.
 */
package tv.velbedex.objects.data.property;

import quince.Either;
import quince.Optional;
import quince.property.impl.DependentProperty2;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.api.data.Components;
import tv.velbedex.api.data.media.MediaType;
import tv.velbedex.objects.data.message.ChannelInfo;
import tv.velbedex.objects.data.message.ContentInfo;

public class ComponentsProperty extends DependentProperty2<Optional<Components>, Either<ChannelInfo.Error, ChannelInfo>, Either<ContentInfo.Error, ContentInfo>>
    implements Callback<Components> {

    private final VelbedexApiService api;
    private Call<Components> currentCall;

    public ComponentsProperty(ChannelInfoProperty channelInfoProperty, ContentInfoProperty contentInfoProperty, VelbedexApiService api) {
        super(channelInfoProperty, contentInfoProperty);
        this.api = api;
    }

    @Override
    protected void onDependenciesSet(Either<ChannelInfo.Error, ChannelInfo> channelInfo, Either<ContentInfo.Error, ContentInfo> contentInfo) {
        if (currentCall != null) {
            currentCall.cancel();
            // Clearing the field makes callbacks from the cancelled call fail the identity check,
            // so they cannot set a value.
            currentCall = null;
        }
        if (channelInfo.isSuccess() && contentInfo.isSuccess()) {
            ChannelInfo successChannelInfo = channelInfo.getSuccess();
            ContentInfo successContentInfo = contentInfo.getSuccess();
            String channelIdString = String.valueOf(successChannelInfo.channel.id);
            if (successContentInfo.content.type.equals(MediaType.channel)) {
                currentCall = api.components(channelIdString);
                currentCall.enqueue(this);
            } else {
                set(Optional.<Components>absent());
            }
        } else {
            set(Optional.<Components>absent());
        }
    }

    @Override public void onResponse(Call<Components> call, Response<Components> response) {
        if (call != currentCall) {
            return;
        }
        if (response.isSuccessful()) {
            set(Optional.fromNullable(response.body()));
        } else {
            set(Optional.<Components>absent());
        }
    }

    /**
     * Network failures are not surfaced as errors; consumers simply see no components.
     */
    @Override public void onFailure(Call<Components> call, Throwable t) {
        if (call != currentCall) {
            return;
        }
        set(Optional.<Components>absent());
    }

}
