/*
 * Assembles the application's object graph from one VelbedexAppModule passed to the Builder. The
 * constructor runs initialize, which creates one Provider or MembersInjector per dependency, each
 * built from the providers it needs. Providers wrapped in ScopedProvider cache the first instance
 * they create, so every accessor and injector shares it for the component's lifetime. Unwrapped
 * providers call their factory on every get(). The public accessors return provider.get(), and
 * each inject method fills the fields of an object built elsewhere.
 */
package tv.velbedex.velbedex;

import android.app.Application;
import android.content.Context;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;
import dagger.internal.ScopedProvider;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

import tv.velbedex.analytics.GA;
import tv.velbedex.analytics.GAFactory;
import tv.velbedex.android.VelbedexActivity;
import tv.velbedex.android.hector.ImageLoader;
import tv.velbedex.android.hector.ImageLoader_Factory;
import tv.velbedex.api.LockParser;
import tv.velbedex.api.VelbedexApiClient;
import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.chat.Chat;
import tv.velbedex.chat.ChatProvider;
import tv.velbedex.chat.Chat_MembersInjector;
import tv.velbedex.chat.ChatProvider_Factory;
import tv.velbedex.chat2.ChatClientFactory;
import tv.velbedex.chat2.ChatClientFactory_Factory;
import tv.velbedex.common.NetworkStateChecker;
import tv.velbedex.common.NetworkStateChecker_Factory;
import tv.velbedex.config.Config;
import tv.velbedex.config.Config_Factory;
import tv.velbedex.contentcache.ContentFollower;
import tv.velbedex.contentcache.ContentFollower_Factory;
import tv.velbedex.gateway.LoginController;
import tv.velbedex.gateway.LoginControllerFactory;
import tv.velbedex.library.player.impl.DeviceInfo;
import tv.velbedex.library.player.impl.DeviceInfo_Factory;
import tv.velbedex.list.CategorySelectorFragmentCompat;
import tv.velbedex.list.CategorySelectorFragmentCompat_MembersInjector;
import tv.velbedex.list.api.CombinedListApi;
import tv.velbedex.list.api.CombinedListApi_Factory;
import tv.velbedex.list.provider.CategoryProvider;
import tv.velbedex.list.provider.CategoryProvider_MembersInjector;
import tv.velbedex.loginmodule.LoginSettings;
import tv.velbedex.loginmodule.LoginSettingsFactory;
import tv.velbedex.loginmodule.VelbedexSession;
import tv.velbedex.loginmodule.activities.PhoneLogin;
import tv.velbedex.loginmodule.activities.PhoneLoginMembersInjector;
import tv.velbedex.objects.data.property.PropertyStore;
import tv.velbedex.objects.data.property.PropertyStore_Factory;
import tv.velbedex.player.android.internal.player.ExposingRpinManager;
import tv.velbedex.player.android.internal.player.ExposingRpinManager_Factory;
import tv.velbedex.qt.QuickActionPopupHelper;
import tv.velbedex.socialstream.SocialStreamProvider;
import tv.velbedex.socialstream.SocialStreamProvider_Factory;
import tv.velbedex.utils.NetworkChecker;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.ve.remoteservice.data.LoginState_Factory;
import tv.velbedex.velbedex.helper.FlyInMenuHandler;
import tv.velbedex.velbedex.helper.FlyInMenuHandler_MembersInjector;
import tv.velbedex.velbedex.screens.details.VideoDetailsEditFragment;
import tv.velbedex.velbedex.screens.details.VideoDetailsEditFragment_MembersInjector;
import tv.velbedex.velbedex.tagmanager.ActivityStarter;
import tv.velbedex.velbedex.tagmanager.ActivityStarter_MembersInjector;
import tv.velbedex.velbedex.tagmanager.FeatureSupportChecker_Factory;
import tv.velbedex.velbedex.tagmanager.TagManagerLoader_Factory;

import velbedex.ad.api.AdModule;

/**
 * Only obtainable through builder(), which guarantees the module is present before initialize
 * runs.
 */
public final class DaggerVelbedexAppComponent implements VelbedexAppComponent {
  /**
   * Each provider and injector field is assigned once in initialize and never replaced afterwards.
   */
  private Provider<Application> provideApplicationProvider;

  private Provider<Context> provideContextProvider;

  private Provider<LoginSettings> loginSettingsProvider;

  private Provider<VelbedexApiClient> provideVelbedexApiClientProvider;

  private Provider<VelbedexApiService> provideApiServiceProvider;

  private Provider<VelbedexRemoteClient> provideRemoteClientProvider;

  private Provider<ContentFollower> contentFollowerProvider;

  private Provider<LockParser> provideLockParserProvider;

  private Provider<PropertyStore> propertyStoreProvider;

  private Provider<BroadcasterSession> provideBroadcasterSessionProvider;

  private Provider<ChatProvider> chatProvider;

  private Provider<LoginController> loginControllerProvider;

  private Provider<ExposingRpinManager> exposingRpinManagerProvider;

  private Provider<DeviceInfo> deviceInfoProvider;

  private Provider<VelbedexAppModule.ActivityDispatchTableSubClassForInject>
      activityDispatchTableSubClassForInjectProvider;

  private Provider<ActivityDispatchTable> provideActivityDispatchTableProvider;

  private Provider<SocialStreamProvider> socialStreamProvider;

  private Provider<GA> gAProvider;

  private Provider<AdModule> provideAdModuleProvider;

  private Provider<Config> configProvider;

  private Provider<LoginState> loginStateProvider;

  private Provider<NetworkStateChecker> networkStateCheckerProvider;

  private Provider<NetworkChecker> provideNetworkCheckerProvider;

  private Provider<UUID> provideSessionIdProvider;

  private Provider<ChatClientFactory> chatClientFactoryProvider;

  private Provider<CombinedListApi> combinedListApiProvider;

  private Provider<ImageLoader> imageLoaderProvider;

  private Provider<Bus> provideBusProvider;

  private Provider<ExecutorService> provideExecutorServiceProvider;

  private Provider<Executor> provideExecutorProvider;

  /**
   * Held without type arguments; the unchecked suppression on initialize covers the assignments to
   * these two fields.
   */
  @SuppressWarnings("rawtypes")
  private Provider tagManagerLoaderProvider;

  @SuppressWarnings("rawtypes")
  private Provider featureSupportCheckerProvider;

  /**
   * Members injectors fill the injectable fields of objects the component does not construct, such
   * as activities, fragments and the application.
   */
  private MembersInjector<CategoryProvider> categoryProviderMembersInjector;

  private MembersInjector<Chat> chatMembersInjector;

  private MembersInjector<OldPhoneBroadcastScreen> oldPhoneBroadcastScreenMembersInjector;

  private MembersInjector<PhoneLogin> phoneLoginMembersInjector;

  private MembersInjector<CategorySelectorFragmentCompat> categorySelectorFragmentCompatMembersInjector;

  private MembersInjector<VelbedexApp> velbedexAppMembersInjector;

  private MembersInjector<FlyInMenuHandler> flyInMenuHandlerMembersInjector;

  private MembersInjector<VideoDetailsEditFragment> videoDetailsEditFragmentMembersInjector;

  private MembersInjector<ActivityStarter> activityStarterMembersInjector;

  /**
   * The assert runs only when assertions are enabled; build() already refuses a missing module.
   */
  private DaggerVelbedexAppComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each factory receives the current value of the provider fields passed to it. A
   * line moved above the assignment of a provider it uses would hand over null, which fails later
   * at get() time rather than here.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    this.provideApplicationProvider =
        ScopedProvider.create(
            VelbedexAppModule_ProvideApplicationFactory.create(builder.velbedexAppModule));

    // Not scoped, so every get() asks the module for the context again.
    this.provideContextProvider =
        VelbedexAppModule_ProvideContextFactory.create(builder.velbedexAppModule);

    // One LoginSettings for the whole component, created from the context on first use.
    this.loginSettingsProvider = ScopedProvider.create(LoginSettingsFactory.create(provideContextProvider));

    this.provideVelbedexApiClientProvider =
        ScopedProvider.create(
            VelbedexAppModule_ProvideVelbedexApiClientFactory.create(builder.velbedexAppModule));

    // Both the client and the service are scoped, so the single service is always built over the
    // single client.
    this.provideApiServiceProvider =
        ScopedProvider.create(
            VelbedexAppModule_ProvideApiServiceFactory.create(
                builder.velbedexAppModule, provideVelbedexApiClientProvider));

    // Not scoped: each get(), including those made by the factories below, calls the module again;
    // whether those calls share one client depends on the module.
    this.provideRemoteClientProvider =
        VelbedexAppModule_ProvideRemoteClientFactory.create(builder.velbedexAppModule);

    this.contentFollowerProvider =
        ScopedProvider.create(
            ContentFollower_Factory.create(provideContextProvider, provideRemoteClientProvider));

    this.provideLockParserProvider =
        ScopedProvider.create(
            VelbedexAppModule_ProvideLockParserFactory.create(builder.velbedexAppModule));

    // Needs the api service, remote client and lock parser, all assigned above.
    this.propertyStoreProvider =
        ScopedProvider.create(
            PropertyStore_Factory.create(
                provideApiServiceProvider, provideRemoteClientProvider, provideLockParserProvider));

    // Assigned after the application, login settings and property store providers it takes;
    // session() and several injectors rely on this one cached instance.
    this.provideBroadcasterSessionProvider =
        ScopedProvider.create(
            VelbedexAppModule_ProvideBroadcasterSessionFactory.create(
                builder.velbedexAppModule,
                provideApplicationProvider,
                loginSettingsProvider,
                propertyStoreProvider));

    this.chatProvider = ScopedProvider.create(ChatProvider_Factory.create());

    this.loginControllerProvider =
        ScopedProvider.create(LoginControllerFactory.create(provideRemoteClientProvider));

    this.exposingRpinManagerProvider =
        ScopedProvider.create(ExposingRpinManager_Factory.create(provideContextProvider));

    this.deviceInfoProvider = ScopedProvider.create(DeviceInfo_Factory.create(provideContextProvider));

    // Uses a no-op members injector, so only the context reaches the constructed object; unscoped,
    // but it is read only through the scoped dispatch table below.
    this.activityDispatchTableSubClassForInjectProvider =
        VelbedexAppModule_ActivityDispatchTableSubClassForInject_Factory.create(
            MembersInjectors.<VelbedexAppModule.ActivityDispatchTableSubClassForInject>noOp(),
            provideContextProvider);

    this.provideActivityDispatchTableProvider =
        ScopedProvider.create(
            VelbedexAppModule_ProvideActivityDispatchTableFactory.create(
                builder.velbedexAppModule, activityDispatchTableSubClassForInjectProvider));

    this.socialStreamProvider = ScopedProvider.create(SocialStreamProvider_Factory.create());

    this.gAProvider = ScopedProvider.create(GAFactory.create(provideContextProvider));

    // Depends on gAProvider, so the analytics provider must stay assigned before this line.
    this.provideAdModuleProvider =
        ScopedProvider.create(
            VelbedexAppModule_ProvideAdModuleFactory.create(
                builder.velbedexAppModule, provideContextProvider, gAProvider));

    this.configProvider = ScopedProvider.create(Config_Factory.create());

    this.loginStateProvider = ScopedProvider.create(LoginState_Factory.create());

    // The no-op injector means no fields are set on the checker after construction.
    this.networkStateCheckerProvider =
        ScopedProvider.create(
            NetworkStateChecker_Factory.create(MembersInjectors.<NetworkStateChecker>noOp()));

    this.provideNetworkCheckerProvider =
        ScopedProvider.create(
            VelbedexAppModule_ProvideNetworkCheckerFactory.create(
                builder.velbedexAppModule, provideContextProvider));

    // Scoped, so getSessionId() and the chat client factory see the same UUID for the component's
    // lifetime.
    this.provideSessionIdProvider =
        ScopedProvider.create(
            VelbedexAppModule_ProvideSessionIdFactory.create(builder.velbedexAppModule));

    // Takes the session id, rpin manager and login state providers, all assigned earlier.
    this.chatClientFactoryProvider =
        ScopedProvider.create(
            ChatClientFactory_Factory.create(
                provideContextProvider,
                provideSessionIdProvider,
                exposingRpinManagerProvider,
                loginStateProvider));

    this.combinedListApiProvider =
        ScopedProvider.create(
            CombinedListApi_Factory.create(
                MembersInjectors.<CombinedListApi>noOp(), provideVelbedexApiClientProvider));

    this.imageLoaderProvider = ScopedProvider.create(ImageLoader_Factory.create());

    // Gives each CategoryProvider the shared broadcaster session.
    this.categoryProviderMembersInjector =
        CategoryProvider_MembersInjector.create(provideBroadcasterSessionProvider);

    this.provideBusProvider =
        ScopedProvider.create(VelbedexAppModule_ProvideBusFactory.create(builder.velbedexAppModule));

    this.provideExecutorServiceProvider =
        ScopedProvider.create(
            VelbedexAppModule_ProvideExecutorServiceFactory.create(builder.velbedexAppModule));

    // The ListView no-op injector handles the superclass side; only the executor service is
    // injected into Chat.
    this.chatMembersInjector =
        Chat_MembersInjector.create(
            MembersInjectors.<android.widget.ListView>noOp(), provideExecutorServiceProvider);

    // Unscoped wrapper over the scoped executor service, so the service provider must already be
    // set here.
    this.provideExecutorProvider =
        VelbedexAppModule_ProvideExecutorFactory.create(
            builder.velbedexAppModule, provideExecutorServiceProvider);

    // Needs config, analytics, bus and executor; each is assigned above this line.
    this.oldPhoneBroadcastScreenMembersInjector =
        OldPhoneBroadcastScreen_MembersInjector.create(
            configProvider, gAProvider, provideBusProvider, provideExecutorProvider);

    this.phoneLoginMembersInjector =
        PhoneLoginMembersInjector.create(loginControllerProvider, gAProvider);

    this.categorySelectorFragmentCompatMembersInjector =
        CategorySelectorFragmentCompat_MembersInjector.create(provideBusProvider);

    // Injects the dispatch table, broadcaster session, bus and analytics into the application
    // object.
    this.velbedexAppMembersInjector =
        VelbedexApp_MembersInjector.create(
            provideActivityDispatchTableProvider,
            provideBroadcasterSessionProvider,
            provideBusProvider,
            gAProvider);

    this.flyInMenuHandlerMembersInjector = FlyInMenuHandler_MembersInjector.create(provideBusProvider);

    this.videoDetailsEditFragmentMembersInjector =
        VideoDetailsEditFragment_MembersInjector.create(provideBroadcasterSessionProvider);

    this.tagManagerLoaderProvider =
        ScopedProvider.create(TagManagerLoader_Factory.create(provideContextProvider));

    // Built over the tag manager loader provider, and itself required by the ActivityStarter
    // injector that follows.
    this.featureSupportCheckerProvider =
        ScopedProvider.create(FeatureSupportChecker_Factory.create(tagManagerLoaderProvider));

    this.activityStarterMembersInjector =
        ActivityStarter_MembersInjector.create(featureSupportCheckerProvider);
  }

  /**
   * Every call returns the same ChatProvider because its provider is scoped.
   */
  @Override
  public ChatProvider chat() {
    return chatProvider.get();
  }

  @Override
  public LoginController loginController() {
    return loginControllerProvider.get();
  }

  @Override
  public ExposingRpinManager getRpinManager() {
    return exposingRpinManagerProvider.get();
  }

  @Override
  public DeviceInfo getDeviceInfo() {
    return deviceInfoProvider.get();
  }

  @Override
  public PropertyStore propertyStore() {
    return propertyStoreProvider.get();
  }

  @Override
  public ActivityDispatchTable getActivityDispatchTable() {
    return provideActivityDispatchTableProvider.get();
  }

  @Override
  public SocialStreamProvider socialStream() {
    return socialStreamProvider.get();
  }

  @Override
  public AdModule adModule() {
    return provideAdModuleProvider.get();
  }

  @Override
  public BroadcasterSession session() {
    return provideBroadcasterSessionProvider.get();
  }

  @Override
  public GA analytics() {
    return gAProvider.get();
  }

  /**
   * Returns the same scoped GA instance as analytics(); the two accessors are interchangeable.
   */
  @Override
  public GA veAnalytics() {
    return gAProvider.get();
  }

  @Override
  public Config appConfig() {
    return configProvider.get();
  }

  @Override
  public LoginState loginState() {
    return loginStateProvider.get();
  }

  /**
   * Returns the scoped NetworkStateChecker, not a separate receiver object.
   */
  @Override
  public NetworkStateChecker getNetworkStateReceiver() {
    return networkStateCheckerProvider.get();
  }

  @Override
  public LoginSettings sessionData() {
    return loginSettingsProvider.get();
  }

  @Override
  public NetworkChecker networkChecker() {
    return provideNetworkCheckerProvider.get();
  }

  @Override
  public ChatClientFactory chatClientFactory() {
    return chatClientFactoryProvider.get();
  }

  @Override
  public CombinedListApi listApi() {
    return combinedListApiProvider.get();
  }

  @Override
  public VelbedexApiClient getVelbedexApiClient() {
    return provideVelbedexApiClientProvider.get();
  }

  @Override
  public VelbedexRemoteClient remoteClient() {
    // Goes through the unscoped provider, so each call reaches the module's provide method.
    return provideRemoteClientProvider.get();
  }

  @Override
  public ContentFollower contentFollower() {
    return contentFollowerProvider.get();
  }

  /**
   * Returns the cached UUID, identical on every call.
   */
  @Override
  public UUID getSessionId() {
    return provideSessionIdProvider.get();
  }

  @Override
  public ImageLoader getImageLoader() {
    return imageLoaderProvider.get();
  }

  @Override
  public Executor executor() {
    // Each call builds the Executor again through the module, always over the one cached
    // ExecutorService.
    return provideExecutorProvider.get();
  }

  @Override
  public void inject(VelbedexActivity velbedexActivity) {
    // The no-op injector leaves the activity untouched; the method exists only to satisfy the
    // component interface.
    MembersInjectors.<VelbedexActivity>noOp().injectMembers(velbedexActivity);
  }

  @Override
  public void inject(Chat chat) {
    chatMembersInjector.injectMembers(chat);
  }

  @Override
  public void inject(LoginController loginController) {
    MembersInjectors.<LoginController>noOp().injectMembers(loginController);
  }

  @Override
  public void inject(CategoryProvider provider) {
    categoryProviderMembersInjector.injectMembers(provider);
  }

  @Override
  public void inject(VelbedexSession velbedexSession) {
    MembersInjectors.<VelbedexSession>noOp().injectMembers(velbedexSession);
  }

  @Override
  public void inject(QuickActionPopupHelper quickActionPopupHelper) {
    MembersInjectors.<QuickActionPopupHelper>noOp().injectMembers(quickActionPopupHelper);
  }

  @Override
  public void inject(OldPhoneBroadcastScreen oldPhoneBroadcastScreen) {
    oldPhoneBroadcastScreenMembersInjector.injectMembers(oldPhoneBroadcastScreen);
  }

  @Override
  public void inject(TabletVelbedexActivity tabletVelbedexActivity) {
    MembersInjectors.<TabletVelbedexActivity>noOp().injectMembers(tabletVelbedexActivity);
  }

  @Override
  public void inject(PhoneLogin phoneLogin) {
    phoneLoginMembersInjector.injectMembers(phoneLogin);
  }

  @Override
  public void inject(CategorySelectorFragmentCompat categorySelectorFragment) {
    categorySelectorFragmentCompatMembersInjector.injectMembers(categorySelectorFragment);
  }

  @Override
  public void inject(VelbedexApp velbedexApp) {
    velbedexAppMembersInjector.injectMembers(velbedexApp);
  }

  @Override
  public void inject(FlyInMenuHandler flyInMenuHandler) {
    flyInMenuHandlerMembersInjector.injectMembers(flyInMenuHandler);
  }

  @Override
  public void inject(VideoDetailsEditFragment videoDetailsEditFragment) {
    videoDetailsEditFragmentMembersInjector.injectMembers(videoDetailsEditFragment);
  }

  @Override
  public void inject(ActivityStarter activityStarter) {
    activityStarterMembersInjector.injectMembers(activityStarter);
  }

  /**
   * Collects the single required module before the graph is built.
   */
  public static final class Builder {
    private VelbedexAppModule velbedexAppModule;

    private Builder() {}

    public VelbedexAppComponent build() {
      // Building without a module fails here with IllegalStateException naming the module class,
      // before any provider exists.
      if (velbedexAppModule == null) {
        throw new IllegalStateException(
            VelbedexAppModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerVelbedexAppComponent(this);
    }

    public Builder velbedexAppModule(VelbedexAppModule velbedexAppModule) {
      // A null argument throws NullPointerException here at once, so a missing module shows up at
      // the setter rather than in build().
      this.velbedexAppModule = Preconditions.checkNotNull(velbedexAppModule);
      return this;
    }
  }
}
