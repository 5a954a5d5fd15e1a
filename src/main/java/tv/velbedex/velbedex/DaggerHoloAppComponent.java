/*
 * Dependency graph built from one VelbedexAppModule. Builder.velbedexAppModule must be called
 * before build, and build creates the component, whose initialize assigns every provider and
 * members-injector field once, in dependency order. After that the accessor methods only call
 * get() on a stored provider, and each inject method hands its target to a stored members
 * injector. The fields are the only state, and all of it is fixed after construction.
 */
package tv.velbedex.velbedex;

import android.app.Application;
import android.content.Context;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

import tv.velbedex.android.VelbedexActivity;
import tv.velbedex.android.VelbedexActivity_MembersInjector;
import tv.velbedex.chat.Chat;
import tv.velbedex.chat.Chat_MembersInjector;
import tv.velbedex.config.Config;
import tv.velbedex.contentcache.ContentFollower;
import tv.velbedex.contentcache.ContentFollower_Factory;
import tv.velbedex.gateway.LoginController;
import tv.velbedex.list.CategorySelectorFragmentCompat;
import tv.velbedex.list.CategorySelectorFragmentCompat_MembersInjector;
import tv.velbedex.list.provider.CategoryProvider;
import tv.velbedex.list.provider.CategoryProvider_MembersInjector;
import tv.velbedex.loginmodule.VelbedexSession;
import tv.velbedex.loginmodule.SessionData;
import tv.velbedex.loginmodule.SessionDataFactory;
import tv.velbedex.loginmodule.activities.PhoneLogin;
import tv.velbedex.loginmodule.activities.PhoneLogin_MembersInjector;
import tv.velbedex.qt.QuickActionPopupHelper;
import tv.velbedex.qt.QuickActionPopupHelper_MembersInjector;
import tv.velbedex.velbedex.helper.FlyInMenuHandler;
import tv.velbedex.velbedex.helper.FlyInMenuHandler_MembersInjector;
import tv.velbedex.velbedex.screens.details.VideoDetailsEditFragment;
import tv.velbedex.velbedex.screens.details.VideoDetailsEditFragment_MembersInjector;
import tv.velbedex.velbedex.screens.details.logic.VideoDetailsController;
import tv.velbedex.velbedex.screens.details.logic.VideoDetailsController_MembersInjector;
import tv.velbedex.velbedex.tagmanager.ActivityStarter;
import tv.velbedex.velbedex.tagmanager.ActivityStarter_MembersInjector;
import tv.velbedex.velbedex.tagmanager.FeatureSupportChecker;
import tv.velbedex.velbedex.tagmanager.FeatureSupportChecker_Factory;
import tv.velbedex.utils.NetworkChecker;
import tv.velbedex.ve.analytics.GA;
import tv.velbedex.ve.analytics.GA_Factory;
import tv.velbedex.ve.objects.data.property.PropertyStore;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.tagmanager.TagManagerLoader;

/**
 * Wires VelbedexAppModule into the component. Providers wrapped in ScopedProvider create their
 * object on the first get() and return that same instance for the component's lifetime. The others
 * call the module or factory on every get().
 */
public final class DaggerHoloAppComponent implements HoloAppComponent {
  private Provider<Application> provideApplicationProvider;

  /**
   * Unscoped. Several scoped providers below take this provider as a dependency, and each module
   * call happens on a get().
   */
  private Provider<Context> provideContextProvider;

  private Provider<SessionData> sessionDataProvider;

  /**
   * Unscoped and passed to both the broadcaster session and the content follower. Whether they
   * receive the same PropertyStore depends on what the module method returns on each call.
   */
  private Provider<PropertyStore> providePropertyStoreProvider;

  /**
   * BroadcasterSession is declared in this package.
   */
  private Provider<BroadcasterSession> provideBroadcasterSessionProvider;

  private Provider<Config> provideConfigurationProvider;

  /**
   * Unscoped, so remoteClient() calls the module method on every call.
   */
  private Provider<VelbedexRemoteClient> provideRemoteClientProvider;

  private Provider<ContentFollower> contentFollowerProvider;

  /**
   * The analytics type from the replicant package. It is distinct from the GA type held in
   * gAProvider, which only VelbedexApp receives.
   */
  private Provider<tv.velbedex.replicant.analytics.GA> provideGoogleAnalyticsProvider;

  private Provider<LoginController> loginControllerProvider;

  private Provider<NetworkChecker> provideNetworkCheckerProvider;

  private Provider<TagManagerLoader> provideTagManagerProvider;

  private Provider<FeatureSupportChecker> featureSupportCheckerProvider;

  private MembersInjector<ActivityStarter> activityStarterMembersInjector;

  private MembersInjector<CategoryProvider> categoryProviderMembersInjector;

  /**
   * One scoped bus, shared by the category selector fragment, the fly-in menu handler,
   * OldPhoneBroadcastScreen and VelbedexApp.
   */
  private Provider<Bus> provideBusProvider;

  private MembersInjector<CategorySelectorFragmentCompat>
      categorySelectorFragmentCompatMembersInjector;

  /**
   * Scoped. Both Chat injection and the unscoped Executor provider draw on this one service.
   */
  private Provider<ExecutorService> provideExecutorServiceProvider;

  private MembersInjector<Chat> chatMembersInjector;

  private MembersInjector<FlyInMenuHandler> flyInMenuHandlerMembersInjector;

  /**
   * Scoped, so every activity and VelbedexApp that is injected receives the same dispatch table.
   */
  private Provider<ActivityDispatchTable> provideActivityDispatchTableProvider;

  /**
   * Unscoped, but it is only read by the scoped dispatch table provider, so it is asked for an
   * instance when that table is first created.
   */
  private Provider<VelbedexAppModule.ActivityDispatchTableSubClassForInject>
      activityDispatchTableSubClassForInjectProvider;

  private MembersInjector<VelbedexActivity> velbedexActivityMembersInjector;

  private MembersInjector<PhoneVelbedexActivity> phoneVelbedexActivityMembersInjector;

  /**
   * Unscoped. Each get() asks the module for an Executor, handing it the scoped ExecutorService
   * provider.
   */
  private Provider<Executor> provideExecutorProvider;

  private MembersInjector<OldPhoneBroadcastScreen> oldPhoneBroadcastScreenMembersInjector;

  private MembersInjector<PhoneLogin> phoneLoginMembersInjector;

  private Provider<GA> gAProvider;

  private MembersInjector<VelbedexApp> velbedexAppMembersInjector;

  private MembersInjector<VideoDetailsController> videoDetailsControllerMembersInjector;

  private MembersInjector<VideoDetailsEditFragment> videoDetailsEditFragmentMembersInjector;

  private MembersInjector<QuickActionPopupHelper> quickActionPopupHelperMembersInjector;

  private MembersInjector<TabletVelbedexActivity> tabletVelbedexActivityMembersInjector;

  /**
   * Reached only through Builder.build, which has already checked that the module is set. The
   * assert runs only when assertions are enabled.
   */
  private DaggerHoloAppComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Assignment order matters: each factory receives provider fields, not instances, so a field
   * must be assigned before any later line passes it on. If a line moved above the one assigning
   * its dependency, that factory would hold null. For example, provideContextProvider must be set
   * before sessionDataProvider, and velbedexActivityMembersInjector before the phone and tablet
   * delegates.
   */
  private void initialize(final Builder builder) {
    this.provideApplicationProvider = ScopedProvider.create(
        VelbedexAppModule_ProvideApplicationFactory.create(builder.velbedexAppModule));
    this.provideContextProvider =
        VelbedexAppModule_ProvideContextFactory.create(builder.velbedexAppModule);
    // SessionData is scoped, so the instance handed to the BroadcasterSession factory is the same
    // one sessionData() returns.
    this.sessionDataProvider = ScopedProvider.create(
        SessionDataFactory.create(provideContextProvider));
    this.providePropertyStoreProvider =
        VelbedexAppModule_ProvidePropertyStoreFactory.create(builder.velbedexAppModule);
    // Scoped, and built from the scoped application, the scoped session data and the unscoped
    // property store.
    this.provideBroadcasterSessionProvider = ScopedProvider.create(
        VelbedexAppModule_ProvideBroadcasterSessionFactory.create(
            builder.velbedexAppModule,
            provideApplicationProvider,
            sessionDataProvider,
            providePropertyStoreProvider));
    this.provideConfigurationProvider = ScopedProvider.create(
        VelbedexAppModule_ProvideConfigurationFactory.create(builder.velbedexAppModule));
    this.provideRemoteClientProvider =
        VelbedexAppModule_ProvideRemoteClientFactory.create(builder.velbedexAppModule);
    // ContentFollower itself is scoped, but its three dependency providers are unscoped.
    this.contentFollowerProvider = ScopedProvider.create(
        ContentFollower_Factory.create(
            provideContextProvider, provideRemoteClientProvider, providePropertyStoreProvider));
    this.provideGoogleAnalyticsProvider = ScopedProvider.create(
        VelbedexAppModule_ProvideGoogleAnalyticsFactory.create(
            builder.velbedexAppModule, provideContextProvider));
    this.loginControllerProvider = ScopedProvider.create(
        VelbedexAppModule_LoginControllerFactory.create(builder.velbedexAppModule));
    this.provideNetworkCheckerProvider = ScopedProvider.create(
        VelbedexAppModule_ProvideNetworkCheckerFactory.create(
            builder.velbedexAppModule, provideContextProvider));
    this.provideTagManagerProvider = ScopedProvider.create(
        VelbedexAppModule_ProvideTagManagerFactory.create(builder.velbedexAppModule));
    // Reuses the scoped TagManagerLoader provider, so the checker and tagManager() share one
    // loader.
    this.featureSupportCheckerProvider = ScopedProvider.create(
        FeatureSupportChecker_Factory.create(provideTagManagerProvider));
    this.activityStarterMembersInjector = ActivityStarter_MembersInjector.create(
        featureSupportCheckerProvider);
    // MembersInjectors.noOp() fills the leading injector slot, so only the broadcaster session
    // provider adds anything for CategoryProvider.
    this.categoryProviderMembersInjector =
        CategoryProvider_MembersInjector.create(
            MembersInjectors.noOp(),
            provideBroadcasterSessionProvider);
    this.provideBusProvider = ScopedProvider.create(
        VelbedexAppModule_ProvideBusFactory.create(builder.velbedexAppModule));
    this.categorySelectorFragmentCompatMembersInjector =
        CategorySelectorFragmentCompat_MembersInjector.create(
            MembersInjectors.noOp(), provideBusProvider);
    this.provideExecutorServiceProvider =
        ScopedProvider.create(
            VelbedexAppModule_ProvideExecutorServiceFactory.create(builder.velbedexAppModule));
    this.chatMembersInjector =
        Chat_MembersInjector.create(
            MembersInjectors.noOp(), provideExecutorServiceProvider);
    this.flyInMenuHandlerMembersInjector =
        FlyInMenuHandler_MembersInjector.create(provideBusProvider);
    // Created with a noOp injector and the context provider. It has no scope of its own.
    this.activityDispatchTableSubClassForInjectProvider =
        VelbedexAppModule$ActivityDispatchTableSubClassForInject_Factory.create(
            MembersInjectors.noOp(),
            provideContextProvider);
    this.provideActivityDispatchTableProvider = ScopedProvider.create(
        VelbedexAppModule_ProvideActivityDispatchTableFactory.create(
            builder.velbedexAppModule, activityDispatchTableSubClassForInjectProvider));
    this.velbedexActivityMembersInjector =
        VelbedexActivity_MembersInjector.create(
            MembersInjectors.noOp(),
            provideActivityDispatchTableProvider);
    // Phone and tablet activities reuse VelbedexActivity's injector and so receive only its
    // dispatch table.
    this.phoneVelbedexActivityMembersInjector =
        MembersInjectors.<PhoneVelbedexActivity>delegatingTo(
            velbedexActivityMembersInjector);
    this.provideExecutorProvider =
        VelbedexAppModule_ProvideExecutorFactory.create(
            builder.velbedexAppModule, provideExecutorServiceProvider);
    // Its leading slot takes the phone activity injector instead of noOp(), so injection through
    // VelbedexActivity's injector, which supplies the dispatch table, comes along with
    // configuration, bus, executor and analytics.
    this.oldPhoneBroadcastScreenMembersInjector =
        OldPhoneBroadcastScreen_MembersInjector.create(
            phoneVelbedexActivityMembersInjector,
            provideConfigurationProvider,
            provideBusProvider,
            provideExecutorProvider,
            provideGoogleAnalyticsProvider);
    // PhoneLogin also leads with the phone activity injector, then adds the login controller and
    // the analytics object from the replicant package.
    this.phoneLoginMembersInjector =
        PhoneLogin_MembersInjector.create(
            phoneVelbedexActivityMembersInjector,
            loginControllerProvider,
            provideGoogleAnalyticsProvider);
    // A GA type separate from provideGoogleAnalyticsProvider, scoped on its own and used only for
    // VelbedexApp.
    this.gAProvider = ScopedProvider.create(GA_Factory.create(provideContextProvider));
    // VelbedexApp receives the shared dispatch table, broadcaster session and bus, plus the
    // separately scoped GA object from gAProvider.
    this.velbedexAppMembersInjector =
        VelbedexApp_MembersInjector.create(
            MembersInjectors.noOp(),
            provideActivityDispatchTableProvider,
            provideBroadcasterSessionProvider,
            provideBusProvider,
            gAProvider);
    // The details controller and the edit fragment both receive the same scoped
    // BroadcasterSession.
    this.videoDetailsControllerMembersInjector =
        VideoDetailsController_MembersInjector.create(
            MembersInjectors.noOp(), provideBroadcasterSessionProvider);
    this.videoDetailsEditFragmentMembersInjector =
        VideoDetailsEditFragment_MembersInjector.create(
            MembersInjectors.noOp(), provideBroadcasterSessionProvider);
    // No leading injector argument. It injects only the analytics object from the replicant
    // package.
    this.quickActionPopupHelperMembersInjector =
        QuickActionPopupHelper_MembersInjector.create(
            provideGoogleAnalyticsProvider);
    this.tabletVelbedexActivityMembersInjector =
        MembersInjectors.<TabletVelbedexActivity>delegatingTo(
            velbedexActivityMembersInjector);
  }

  @Override
  public BroadcasterSession session() {
    // Scoped, so every call returns the same session instance.
    return provideBroadcasterSessionProvider.get();
  }

  @Override
  public Config appConfig() {
    return provideConfigurationProvider.get();
  }

  @Override
  public ContentFollower contentFollower() {
    // Scoped: the same follower on every call.
    return contentFollowerProvider.get();
  }

  @Override
  public tv.velbedex.replicant.analytics.GA analytics() {
    // Returns the scoped analytics object from the replicant package, not the GA from gAProvider.
    return provideGoogleAnalyticsProvider.get();
  }

  @Override
  public LoginController loginController() {
    return loginControllerProvider.get();
  }

  @Override
  public NetworkChecker networkChecker() {
    return provideNetworkCheckerProvider.get();
  }

  @Override
  public SessionData sessionData() {
    return sessionDataProvider.get();
  }

  @Override
  public TagManagerLoader tagManager() {
    return provideTagManagerProvider.get();
  }

  @Override
  public VelbedexRemoteClient remoteClient() {
    // Unscoped, so each call can yield a new client, depending on the module method.
    return provideRemoteClientProvider.get();
  }

  @Override
  public void inject(ActivityStarter activityStarter) {
    activityStarterMembersInjector.injectMembers(activityStarter);
  }

  @Override
  public void inject(CategoryProvider categoryProvider) {
    categoryProviderMembersInjector.injectMembers(categoryProvider);
  }

  @Override
  public void inject(CategorySelectorFragmentCompat categorySelectorFragmentCompat) {
    categorySelectorFragmentCompatMembersInjector.injectMembers(categorySelectorFragmentCompat);
  }

  @Override
  public void inject(Chat chat) {
    chatMembersInjector.injectMembers(chat);
  }

  @Override
  public void inject(FlyInMenuHandler handler) {
    flyInMenuHandlerMembersInjector.injectMembers(handler);
  }

  @Override
  public void inject(LoginController loginController) {
    // Injects nothing. A LoginController obtained through loginController() is the module's scoped
    // instance.
    MembersInjectors.<LoginController>noOp().injectMembers(loginController);
  }

  @Override
  public void inject(OldPhoneBroadcastScreen oldPhoneBroadcastScreen) {
    oldPhoneBroadcastScreenMembersInjector.injectMembers(oldPhoneBroadcastScreen);
  }

  @Override
  public void inject(PhoneLogin phoneLogin) {
    phoneLoginMembersInjector.injectMembers(phoneLogin);
  }

  @Override
  public void inject(VelbedexActivity velbedexActivity) {
    velbedexActivityMembersInjector.injectMembers(velbedexActivity);
  }

  @Override
  public void inject(VelbedexApp velbedexApp) {
    velbedexAppMembersInjector.injectMembers(velbedexApp);
  }

  @Override
  public void inject(VelbedexSession velbedexSession) {
    // Injects nothing into a VelbedexSession.
    MembersInjectors.<VelbedexSession>noOp().injectMembers(velbedexSession);
  }

  @Override
  public void inject(VideoDetailsController detailsController) {
    videoDetailsControllerMembersInjector.injectMembers(detailsController);
  }

  @Override
  public void inject(VideoDetailsEditFragment videoDetailsEditFragment) {
    videoDetailsEditFragmentMembersInjector.injectMembers(videoDetailsEditFragment);
  }

  @Override
  public void inject(QuickActionPopupHelper quickActionPopupHelper) {
    quickActionPopupHelperMembersInjector.injectMembers(quickActionPopupHelper);
  }

  @Override
  public void inject(TabletVelbedexActivity tabletVelbedexActivity) {
    // Delegates to VelbedexActivity's injector, so a tablet activity receives only the dispatch
    // table.
    tabletVelbedexActivityMembersInjector.injectMembers(tabletVelbedexActivity);
  }

  /**
   * Holds the one module the component needs. Each build() makes a new component, so scoped
   * instances are cached per component and not across components.
   */
  public static final class Builder {
    private VelbedexAppModule velbedexAppModule;

    private Builder() {
    }

    public HoloAppComponent build() {
      // A missing module is reported here at build time instead of surfacing later as a null
      // inside a factory.
      if (velbedexAppModule == null) {
        throw new IllegalStateException("velbedexAppModule must be set");
      }
      return new DaggerHoloAppComponent(this);
    }

    public Builder velbedexAppModule(VelbedexAppModule velbedexAppModule) {
      // A null module is rejected immediately. Calling this again replaces the module set earlier.
      if (velbedexAppModule == null) {
        throw new NullPointerException("velbedexAppModule");
      }
      this.velbedexAppModule = velbedexAppModule;
      return this;
    }
  }
}
