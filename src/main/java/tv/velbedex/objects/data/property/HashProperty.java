/*
 * Produces an optional hash string for the current channel by asking the API, but only when the
 * components include chat. It recomputes whenever the channel-info or components property changes,
 * and cancels any request still in flight. Only the latest call may publish: results from any
 * other call are ignored, and every non-success outcome publishes an absent value.
 */
package tv.velbedex.objects.data.property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Either;
import quince.Optional;
import quince.property.impl.DependentProperty2;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.api.data.Component;
import tv.velbedex.api.data.Components;
import tv.velbedex.api.data.HashHolder;
import tv.velbedex.objects.data.message.ChannelInfo;
import tv.velbedex.player.android.internal.player.ExposingRpinManager;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.velbedex.DI;

public class HashProperty extends DependentProperty2<Optional<String>, Either<ChannelInfo.Error, ChannelInfo>, Optional<Components>> implements Callback<HashHolder> {

    private static final Logger logger = LoggerFactory.getLogger(HashProperty.class);
    private final VelbedexApiService api;
    /**
     * The one call whose result is accepted; null when no request is pending or the last update
     * needed none.
     */
    private Call<HashHolder> currentCall;

    public HashProperty(ChannelInfoProperty channelInfoProperty, ComponentsProperty componentsProperty, VelbedexApiService api) {
        super(channelInfoProperty, componentsProperty);
        this.api = api;
    }

    @Override
    protected void onDependenciesSet(Either<ChannelInfo.Error, ChannelInfo> channelInfoEither,
            Optional<Components> componentsOptional) {
        // Retrofit reports a cancelled call through onFailure, and that failure no longer matches
        // currentCall, so it is ignored.
        if (currentCall != null) {
            currentCall.cancel();
            currentCall = null;
        }
        // A failed channel lookup leaves cid null, but a hash request is still made if the
        // components allow it.
        final String cid;
        if (channelInfoEither.isSuccess()) {
            cid = String.valueOf(channelInfoEither.getSuccess().channel.id);
        } else {
            cid = null;
        }

        if (componentsOptional.isPresent() && componentsOptional.get().components.contains(Component.uuchat)) {
            final ExposingRpinManager rpinManager = DI.getComponent().getRpinManager();
            // Without a logged-in user the session id stays null and is passed as null.
            String sessionId = null;
            final LoginState loginState = DI.getComponent().loginState();
            if (loginState != null && loginState.getUser() != null) {
                sessionId = loginState.getUser().sessionId;
            }
            String rpin = rpinManager.getRpin();

            currentCall = api.hashForUser(cid, rpin, sessionId);
            currentCall.enqueue(this);
        } else {
            set(Optional.<String>absent());
        }
    }

    @Override
    public void onResponse(Call<HashHolder> call, Response<HashHolder> response) {
        // Identity check, not equality: a result from a replaced or cancelled call must not
        // overwrite newer state.
        if (call != currentCall) {
            return;
        }
        if (response.isSuccessful()) {
            set(Optional.of(response.body().hashLock));
        } else {
            set(Optional.<String>absent());
        }
    }

    @Override
    public void onFailure(Call<HashHolder> call, Throwable t) {
        if (call != currentCall) {
            return;
        }
        set(Optional.<String>absent());
    }
}
