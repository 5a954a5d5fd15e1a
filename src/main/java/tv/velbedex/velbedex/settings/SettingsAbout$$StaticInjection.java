/*
 * Fills the static SettingsAbout.config from Dagger's Config binding. attach resolves the binding
 * through the linker and must run before inject, which copies the provided value into the field.
 */
package tv.velbedex.velbedex.settings;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import tv.velbedex.config.Config;

/**
 * Injects static fields.
 */
public final class SettingsAbout$$StaticInjection extends StaticInjection {
    private Binding<Config> config;

    @Override public void attach(Linker linker) {
        config = (Binding<Config>) linker.requestBinding("tv.velbedex.config.Config", SettingsAbout.class);
    }

    @Override public void inject() {
        SettingsAbout.config = config.get();
    }
}
