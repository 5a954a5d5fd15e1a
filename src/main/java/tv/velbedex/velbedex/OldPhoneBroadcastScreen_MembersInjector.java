package tv.velbedex.velbedex;

import com.squareup.otto.Bus;

import dagger.MembersInjector;

import java.util.concurrent.Executor;

import javax.inject.Provider;

import tv.velbedex.analytics.GA;
import tv.velbedex.config.Config;

public final class OldPhoneBroadcastScreen_MembersInjector implements MembersInjector<OldPhoneBroadcastScreen> {
  private final Provider<Config> configProvider;
  private final Provider<GA> analyticsProvider;
  private final Provider<Bus> busProvider;
  private final Provider<Executor> executorProvider;

  public OldPhoneBroadcastScreen_MembersInjector(
      Provider<Config> configProvider,
      Provider<GA> analyticsProvider,
      Provider<Bus> busProvider,
      Provider<Executor> executorProvider) {
    assert configProvider != null;
    this.configProvider = configProvider;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
    assert busProvider != null;
    this.busProvider = busProvider;
    assert executorProvider != null;
    this.executorProvider = executorProvider;
  }

  public static MembersInjector<OldPhoneBroadcastScreen> create(
      Provider<Config> configProvider,
      Provider<GA> analyticsProvider,
      Provider<Bus> busProvider,
      Provider<Executor> executorProvider) {
    return new OldPhoneBroadcastScreen_MembersInjector(configProvider, analyticsProvider, busProvider, executorProvider);
  }

  @Override
  public void injectMembers(OldPhoneBroadcastScreen instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.config = configProvider.get();
    instance.analytics = analyticsProvider.get();
    instance.bus = busProvider.get();
    instance.executor = executorProvider.get();
  }

  public static void injectConfig(OldPhoneBroadcastScreen instance, Provider<Config> configProvider) {
    instance.config = configProvider.get();
  }

  public static void injectAnalytics(OldPhoneBroadcastScreen instance, Provider<GA> analyticsProvider) {
    instance.analytics = analyticsProvider.get();
  }

  public static void injectBus(OldPhoneBroadcastScreen instance, Provider<Bus> busProvider) {
    instance.bus = busProvider.get();
  }

  public static void injectExecutor(OldPhoneBroadcastScreen instance, Provider<Executor> executorProvider) {
    instance.executor = executorProvider.get();
  }
}
