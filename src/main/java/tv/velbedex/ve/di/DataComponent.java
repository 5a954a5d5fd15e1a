/*
 * Declares the @Singleton component over DataModule and lists the thirteen objects the data layer
 * exposes; DaggerDataComponent implements it and builds each object once per component instance.
 */
package tv.velbedex.ve.di;

import dagger.Component;

import javax.inject.Singleton;

import tv.velbedex.android.hector.ImageLoader;
import tv.velbedex.api.VelbedexApiClient;
import tv.velbedex.list.api.CombinedListApi;
import tv.velbedex.ve.ad.AdTagPropertyFactory;
import tv.velbedex.ve.analytics.GA;
import tv.velbedex.ve.chat.ChatProvider;
import tv.velbedex.ve.common.NetworkStateChecker;
import tv.velbedex.ve.objects.data.property.PropertyStore;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.AdFreeState;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.ve.socialstream.SocialStreamProvider;
import tv.velbedex.ve.tagmanager.TagManagerLoader;

@Singleton
@Component(modules = {
        DataModule.class,
})
public interface DataComponent {
    // Accessors take no arguments; callers get a component through DaggerDataComponent.builder()
    // with a DataModule.
    AdFreeState adFreeState();
    AdTagPropertyFactory adTagPropertyFactory();
    ChatProvider chat();
    GA analytics();
    ImageLoader getImageLoader();
    CombinedListApi listApi();
    LoginState loginState();
    NetworkStateChecker getNetworkStateReceiver();
    PropertyStore propertyStore();
    SocialStreamProvider socialStream();
    TagManagerLoader tagManager();
    VelbedexRemoteClient getVelbedexRemoteClient();
    VelbedexApiClient getVelbedexApiClient();
}
