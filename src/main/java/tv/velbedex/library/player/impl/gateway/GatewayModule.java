/*
 * Supplies device info and gateway config to the Dagger graph. Device info comes from an override
 * passed to the constructor, or otherwise from the Context.
 */
package tv.velbedex.library.player.impl.gateway;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import tv.velbedex.config.GatewayConfig;
import tv.velbedex.library.player.impl.DeviceInfo;

@Module
public class GatewayModule {
    private final Context context;
    /**
     * Optional override; when null, provideDeviceInfo falls back to new DeviceInfo(context).
     */
    private DeviceInfo deviceInfo;

    public GatewayModule(Context context) {
        this(context, null);
    }

    public GatewayModule(Context context, DeviceInfo deviceInfo) {
        this.context = context;
        this.deviceInfo = deviceInfo;
    }

    @Provides
    @Singleton
    DeviceInfo provideDeviceInfo() {
        // Singleton scope means this runs once per component, so a DeviceInfo built from the
        // context is reused rather than rebuilt.
        return deviceInfo != null ? deviceInfo : new DeviceInfo(context);
    }

    @Provides
    @Singleton
    GatewayConfig provideConfig(){
        // Although a new object is built on each call, the scoped provider keeps only the first
        // one.
        return new GatewayConfig();
    }

}
