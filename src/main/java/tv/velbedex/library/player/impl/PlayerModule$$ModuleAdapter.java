package tv.velbedex.library.player.impl;

import android.content.Context;
import android.net.ConnectivityManager;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

import tv.velbedex.utils.NetworkChecker;

/**
 * A manager of modules and provides adapters allowing for proper linking and instance provision
 * of types served by {@code @Provides} methods.
 */
public final class PlayerModule$$ModuleAdapter extends ModuleAdapter<PlayerModule> {
  private static final String[] INJECTS = { "members/tv.velbedex.library.player.impl.Player", "members/tv.velbedex.player.helper.VelbedexPlayer", "members/tv.velbedex.library.player.impl.rtmp.RtmpC", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public PlayerModule$$ModuleAdapter() {
    super(tv.velbedex.library.player.impl.PlayerModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, true /*complete*/, true /*library*/);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getBindings(BindingsGroup bindings, PlayerModule module) {
    bindings.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("tv.velbedex.utils.NetworkChecker", new ProvideNetworkCheckerProvidesAdapter(module));
  }

  /**
   * A {@code Binding<android.content.Context>} implementation which satisfies
   * Dagger's infrastructure requirements including:
   *
   * Being a {@code Provider<android.content.Context>} and handling creation and
   * preparation of object instances.
   */
  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context>
      implements Provider<Context> {
    private final PlayerModule module;

    public ProvideContextProvidesAdapter(PlayerModule module) {
      super("android.content.Context", NOT_SINGLETON, "tv.velbedex.library.player.impl.PlayerModule", "provideContext");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Returns the fully provisioned instance satisfying the contract for
     * {@code Provider<android.content.Context>}.
     */
    @Override
    public Context get() {
      return module.provideContext();
    }
  }

  /**
   * A {@code Binding<android.net.ConnectivityManager>} implementation which satisfies
   * Dagger's infrastructure requirements including:
   *
   * Being a {@code Provider<android.net.ConnectivityManager>} and handling creation and
   * preparation of object instances.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends ProvidesBinding<ConnectivityManager>
      implements Provider<ConnectivityManager> {
    private final PlayerModule module;
    private Binding<Context> context;

    public ProvideConnectivityManagerProvidesAdapter(PlayerModule module) {
      super("android.net.ConnectivityManager", NOT_SINGLETON, "tv.velbedex.library.player.impl.PlayerModule", "provideConnectivityManager");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", PlayerModule.class, getClass().getClassLoader());
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    /**
     * Returns the fully provisioned instance satisfying the contract for
     * {@code Provider<android.net.ConnectivityManager>}.
     */
    @Override
    public ConnectivityManager get() {
      return module.provideConnectivityManager(context.get());
    }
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
    private final PlayerModule module;
    private Binding<ConnectivityManager> connManager;

    public ProvideNetworkCheckerProvidesAdapter(PlayerModule module) {
      super("tv.velbedex.utils.NetworkChecker", NOT_SINGLETON, "tv.velbedex.library.player.impl.PlayerModule", "provideNetworkChecker");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      connManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", PlayerModule.class, getClass().getClassLoader());
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(connManager);
    }

    /**
     * Returns the fully provisioned instance satisfying the contract for
     * {@code Provider<tv.velbedex.utils.NetworkChecker>}.
     */
    @Override
    public NetworkChecker get() {
      return module.provideNetworkChecker(connManager.get());
    }
  }
}
