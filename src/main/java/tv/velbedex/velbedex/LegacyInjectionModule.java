package tv.velbedex.velbedex;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import tv.velbedex.adaptv.AdapTVHelper;
import tv.velbedex.adaptv.AdapTVOverlay;
import tv.velbedex.config.Config;
import tv.velbedex.controller.CrowdController;
import tv.velbedex.remoteconfig.RemoteConfigNetwork;
import tv.velbedex.utils.NetworkChecker;
import tv.velbedex.velbedex.configurations.AppConfig;
import tv.velbedex.velbedex.configurations.BroadcasterConfig;
import tv.velbedex.velbedex.configurations.PureVelbedexAppConfig;
import tv.velbedex.velbedex.configurations.PureVelbedexBroadcasterConfig;
import tv.velbedex.velbedex.fragments.ChatFragment;
import tv.velbedex.velbedex.fragments.DataUsageWarningDialog;
import tv.velbedex.velbedex.settings.SettingsAbout;
import tv.velbedex.velbedex.settings.SettingsAccountBase;
import tv.velbedex.view.GoPremiumButton;

/**
 * The Dagger 1 graph behind DI.inject: the classes that inject themselves through their
 * $$InjectAdapter, and the static fields filled by $$StaticInjection. Network checker and config
 * are the app component's own. The package-private broadcast SendLocationController is injected
 * too; its adapter lists it by name.
 */
@Module(
        injects = {
                PhonePlayerScreen.class,
                TabletEventScreen.class,
                ChatFragment.class,
                GoPremiumButton.class,
                SettingsAccountBase.class,
                RemoteConfigNetwork.class,
                AdapTVHelper.class,
                AdapTVOverlay.class,
                CrowdController.class
        },
        staticInjections = {
                DataUsageWarningDialog.class,
                SettingsAbout.class
        }
)
public class LegacyInjectionModule {

    private final VelbedexAppComponent component;

    public LegacyInjectionModule(VelbedexAppComponent component) {
        this.component = component;
    }

    @Provides NetworkChecker provideNetworkChecker() {
        return component.networkChecker();
    }

    @Provides Config provideConfig() {
        return component.appConfig();
    }

    @Provides @Singleton AppConfig provideAppConfig() {
        return new PureVelbedexAppConfig();
    }

    @Provides @Singleton BroadcasterConfig provideBroadcasterConfig() {
        return new PureVelbedexBroadcasterConfig();
    }
}
