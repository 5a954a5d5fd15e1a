/*
 * Builds a GatewayComponent from GatewayModule. The builder requires a module before build, and
 * initialize wraps each module factory in a scoped provider. As a result, getConfig and
 * getDeviceInfo each return one shared instance per component.
 */
package tv.velbedex.library.player.impl.gateway;

import dagger.internal.ScopedProvider;

import javax.inject.Provider;

import tv.velbedex.config.GatewayConfig;
import tv.velbedex.library.player.impl.DeviceInfo;

public final class DaggerGatewayComponent implements GatewayComponent {
  private Provider<DeviceInfo> provideDeviceInfoProvider;
  private Provider<GatewayConfig> provideConfigProvider;

  private DaggerGatewayComponent(DaggerGatewayComponent.Builder builder) {
    assert builder != null;
    this.initialize(builder);
  }

  public static DaggerGatewayComponent.Builder builder() {
    return new DaggerGatewayComponent.Builder();
  }

  private void initialize(final DaggerGatewayComponent.Builder builder) {
    // ScopedProvider stores the first object its factory returns and hands back that same object
    // on later get calls.
    this.provideConfigProvider = ScopedProvider.create(GatewayModule_ProvideConfigFactory.create(builder.gatewayModule));
    this.provideDeviceInfoProvider = ScopedProvider.create(GatewayModule_ProvideDeviceInfoFactory.create(builder.gatewayModule));
  }

  @Override
  public GatewayConfig getConfig() {
    return this.provideConfigProvider.get();
  }

  @Override
  public DeviceInfo getDeviceInfo() {
    return this.provideDeviceInfoProvider.get();
  }

  public static final class Builder {
    private GatewayModule gatewayModule;

    private Builder() {
    }

    public GatewayComponent build() {
      // build fails unless gatewayModule(...) was called first.
      if(this.gatewayModule == null) {
        throw new IllegalStateException("gatewayModule must be set");
      } else {
        return new DaggerGatewayComponent(this);
      }
    }

    public DaggerGatewayComponent.Builder gatewayModule(GatewayModule gatewayModule) {
      // A null module is rejected when it is set, not later at build time.
      if(gatewayModule == null) {
        throw new NullPointerException("gatewayModule");
      } else {
        this.gatewayModule = gatewayModule;
        return this;
      }
    }
  }
}
