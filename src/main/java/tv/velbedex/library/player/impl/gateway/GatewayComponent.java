/*
 * Singleton-scoped graph that exposes the gateway config and device info supplied by
 * GatewayModule.
 */
package tv.velbedex.library.player.impl.gateway;

import dagger.Component;

import javax.inject.Singleton;

import tv.velbedex.config.GatewayConfig;
import tv.velbedex.library.player.impl.DeviceInfo;

@Singleton
@Component(modules = {GatewayModule.class})
public interface GatewayComponent {
    GatewayConfig getConfig();
    DeviceInfo getDeviceInfo();
}
