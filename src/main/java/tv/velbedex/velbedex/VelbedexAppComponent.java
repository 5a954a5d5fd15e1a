/*
 * Declares the application-wide Dagger graph, built from VelbedexAppModule plus any @Inject
 * constructors it reaches. The parameterless methods hand out objects from that graph. Because the
 * component is @Singleton, bindings marked @Singleton in the module return the same instance on
 * every call; these include the session UUID, the executor pool and the ActivityDispatchTable. The
 * inject methods fill the @Inject members of objects created outside the graph, so they must be
 * called before those members are read.
 */
package tv.velbedex.velbedex;

import dagger.Component;

import java.util.UUID;
import java.util.concurrent.Executor;

import javax.inject.Singleton;

import tv.velbedex.analytics.GA;
import tv.velbedex.android.VelbedexActivity;
import tv.velbedex.android.hector.ImageLoader;
import tv.velbedex.api.VelbedexApiClient;
import tv.velbedex.chat.Chat;
import tv.velbedex.chat.ChatProvider;
import tv.velbedex.chat2.ChatClientFactory;
import tv.velbedex.common.NetworkStateChecker;
import tv.velbedex.config.Config;
import tv.velbedex.contentcache.ContentFollower;
import tv.velbedex.gateway.LoginController;
import tv.velbedex.library.player.impl.DeviceInfo;
import tv.velbedex.list.CategorySelectorFragmentCompat;
import tv.velbedex.list.api.CombinedListApi;
import tv.velbedex.list.provider.CategoryProvider;
import tv.velbedex.loginmodule.VelbedexSession;
import tv.velbedex.loginmodule.activities.PhoneLogin;
import tv.velbedex.loginmodule.LoginSettings;
import tv.velbedex.objects.data.property.PropertyStore;
import tv.velbedex.player.android.internal.player.ExposingRpinManager;
import tv.velbedex.qt.QuickActionPopupHelper;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.socialstream.SocialStreamProvider;
import tv.velbedex.velbedex.helper.FlyInMenuHandler;
import tv.velbedex.velbedex.screens.details.VideoDetailsEditFragment;
import tv.velbedex.velbedex.tagmanager.ActivityStarter;
import tv.velbedex.utils.NetworkChecker;

import velbedex.ad.api.AdModule;

@Singleton
@Component(
        modules = VelbedexAppModule.class
)
public interface VelbedexAppComponent {

    ChatProvider chat();
    LoginController loginController();
    ExposingRpinManager getRpinManager();
    DeviceInfo getDeviceInfo();
    PropertyStore propertyStore();
    ActivityDispatchTable getActivityDispatchTable();
    SocialStreamProvider socialStream();
    AdModule adModule();
    BroadcasterSession session();
    GA analytics();
    /**
     * The same analytics as analytics(), the type the ad failure callback in VelbedexAppModule
     * reports to.
     */
    GA veAnalytics();
    Config appConfig();
    LoginState loginState();
    NetworkStateChecker getNetworkStateReceiver();
    LoginSettings sessionData();
    NetworkChecker networkChecker();
    ChatClientFactory chatClientFactory();
    CombinedListApi listApi();
    VelbedexApiClient getVelbedexApiClient();
    VelbedexRemoteClient remoteClient();
    ContentFollower contentFollower();
    /**
     * A random UUID made once per component, so every caller sees the same value until a new
     * component is built.
     */
    UUID getSessionId();
    ImageLoader getImageLoader();
    /**
     * Resolves through provideExecutor to the singleton ExecutorService, so this returns the same
     * daemon pool even though the Executor binding itself is unscoped.
     */
    Executor executor();

    void inject(VelbedexActivity velbedexActivity);
    void inject(Chat chat);
    void inject(LoginController loginController);
    void inject(CategoryProvider provider);
    void inject(VelbedexSession velbedexSession);
    void inject(QuickActionPopupHelper quickActionPopupHelper);
    void inject(OldPhoneBroadcastScreen oldPhoneBroadcastScreen);
    void inject(TabletVelbedexActivity tabletVelbedexActivity);
    void inject(PhoneLogin phoneLogin);
    void inject(CategorySelectorFragmentCompat categorySelectorFragment);
    void inject(VelbedexApp velbedexApp);
    void inject(FlyInMenuHandler flyInMenuHandler);
    void inject(VideoDetailsEditFragment videoDetailsEditFragment);
    void inject(ActivityStarter activityStarter);

}
