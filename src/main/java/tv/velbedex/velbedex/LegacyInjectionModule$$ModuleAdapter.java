package tv.velbedex.velbedex;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

import tv.velbedex.config.Config;
import tv.velbedex.utils.NetworkChecker;
import tv.velbedex.velbedex.configurations.AppConfig;
import tv.velbedex.velbedex.configurations.BroadcasterConfig;

/**
 * A manager of modules and provides adapters allowing for proper linking and instance provision
 * of types served by {@code @Provides} methods.
 */
public final class LegacyInjectionModule$$ModuleAdapter extends ModuleAdapter<LegacyInjectionModule> {
  private static final String[] INJECTS = { "members/tv.velbedex.velbedex.PhonePlayerScreen", "members/tv.velbedex.velbedex.TabletEventScreen", "members/tv.velbedex.velbedex.fragments.ChatFragment", "members/tv.velbedex.view.GoPremiumButton", "members/tv.velbedex.velbedex.settings.SettingsAccountBase", "members/tv.velbedex.velbedex.broadcast.SendLocationController", "members/tv.velbedex.remoteconfig.RemoteConfigNetwork", "members/tv.velbedex.adaptv.AdapTVHelper", "members/tv.velbedex.adaptv.AdapTVOverlay", "members/tv.velbedex.controller.CrowdController", };
  private static final Class<?>[] STATIC_INJECTIONS = { tv.velbedex.velbedex.fragments.DataUsageWarningDialog.class, tv.velbedex.velbedex.settings.SettingsAbout.class, };
  private static final Class<?>[] INCLUDES = { };

  public LegacyInjectionModule$$ModuleAdapter() {
    super(tv.velbedex.velbedex.LegacyInjectionModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, true /*complete*/, false /*library*/);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getBindings(BindingsGroup bindings, LegacyInjectionModule module) {
    bindings.contributeProvidesBinding("tv.velbedex.utils.NetworkChecker", new ProvideNetworkCheckerProvidesAdapter(module));
    bindings.contributeProvidesBinding("tv.velbedex.config.Config", new ProvideConfigProvidesAdapter(module));
    bindings.contributeProvidesBinding("tv.velbedex.velbedex.configurations.AppConfig", new ProvideAppConfigProvidesAdapter(module));
    bindings.contributeProvidesBinding("tv.velbedex.velbedex.configurations.BroadcasterConfig", new ProvideBroadcasterConfigProvidesAdapter(module));
  }

  /**
   * A {@code Binding<tv.velbedex.utils.NetworkChecker>} implementation which satisfies
   * Dagger's infrastructure requirements including:
   *
   * Being a {@code Provider<tv.velbedex.utils.NetworkChecker>} and handling creation and
   * preparation of object instances.
   */
  public static final class ProvideNetworkCheckerProvidesAdapter extends ProvidesBinding<NetworkChecker>
      implements Provider<NetworkChecker> {
    private final LegacyInjectionModule module;

    public ProvideNetworkCheckerProvidesAdapter(LegacyInjectionModule module) {
      super("tv.velbedex.utils.NetworkChecker", NOT_SINGLETON, "tv.velbedex.velbedex.LegacyInjectionModule", "provideNetworkChecker");
      this.module = module;
      setLibrary(false);
    }

    /**
     * Returns the fully provisioned instance satisfying the contract for
     * {@code Provider<tv.velbedex.utils.NetworkChecker>}.
     */
    @Override
    public NetworkChecker get() {
      return module.provideNetworkChecker();
    }
  }

  /**
   * A {@code Binding<tv.velbedex.config.Config>} implementation which satisfies
   * Dagger's infrastructure requirements including:
   *
   * Being a {@code Provider<tv.velbedex.config.Config>} and handling creation and
   * preparation of object instances.
   */
  public static final class ProvideConfigProvidesAdapter extends ProvidesBinding<Config>
      implements Provider<Config> {
    private final LegacyInjectionModule module;

    public ProvideConfigProvidesAdapter(LegacyInjectionModule module) {
      super("tv.velbedex.config.Config", NOT_SINGLETON, "tv.velbedex.velbedex.LegacyInjectionModule", "provideConfig");
      this.module = module;
      setLibrary(false);
    }

    /**
     * Returns the fully provisioned instance satisfying the contract for
     * {@code Provider<tv.velbedex.config.Config>}.
     */
    @Override
    public Config get() {
      return module.provideConfig();
    }
  }

  /**
   * A {@code Binding<tv.velbedex.velbedex.configurations.AppConfig>} implementation which satisfies
   * Dagger's infrastructure requirements including:
   *
   * Being a {@code Provider<tv.velbedex.velbedex.configurations.AppConfig>} and handling creation and
   * preparation of object instances.
   */
  public static final class ProvideAppConfigProvidesAdapter extends ProvidesBinding<AppConfig>
      implements Provider<AppConfig> {
    private final LegacyInjectionModule module;

    public ProvideAppConfigProvidesAdapter(LegacyInjectionModule module) {
      super("tv.velbedex.velbedex.configurations.AppConfig", IS_SINGLETON, "tv.velbedex.velbedex.LegacyInjectionModule", "provideAppConfig");
      this.module = module;
      setLibrary(false);
    }

    /**
     * Returns the fully provisioned instance satisfying the contract for
     * {@code Provider<tv.velbedex.velbedex.configurations.AppConfig>}.
     */
    @Override
    public AppConfig get() {
      return module.provideAppConfig();
    }
  }

  /**
   * A {@code Binding<tv.velbedex.velbedex.configurations.BroadcasterConfig>} implementation which satisfies
   * Dagger's infrastructure requirements including:
   *
   * Being a {@code Provider<tv.velbedex.velbedex.configurations.BroadcasterConfig>} and handling creation and
   * preparation of object instances.
   */
  public static final class ProvideBroadcasterConfigProvidesAdapter extends ProvidesBinding<BroadcasterConfig>
      implements Provider<BroadcasterConfig> {
    private final LegacyInjectionModule module;

    public ProvideBroadcasterConfigProvidesAdapter(LegacyInjectionModule module) {
      super("tv.velbedex.velbedex.configurations.BroadcasterConfig", IS_SINGLETON, "tv.velbedex.velbedex.LegacyInjectionModule", "provideBroadcasterConfig");
      this.module = module;
      setLibrary(false);
    }

    /**
     * Returns the fully provisioned instance satisfying the contract for
     * {@code Provider<tv.velbedex.velbedex.configurations.BroadcasterConfig>}.
     */
    @Override
    public BroadcasterConfig get() {
      return module.provideBroadcasterConfig();
    }
  }
}
