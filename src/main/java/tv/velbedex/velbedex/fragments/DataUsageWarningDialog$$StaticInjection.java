/*
 * Fills DataUsageWarningDialog's static appConfig field from the object graph. attach looks up the
 * AppConfig binding and inject writes its value into the static field, so showDialog depends on
 * inject having run.
 */
package tv.velbedex.velbedex.fragments;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import tv.velbedex.velbedex.configurations.AppConfig;

public final class DataUsageWarningDialog$$StaticInjection extends StaticInjection {
  private Binding<AppConfig> appConfig;

  @Override public void attach(Linker linker) {
    appConfig = (Binding<AppConfig>)linker.requestBinding("tv.velbedex.velbedex.configurations.AppConfig", tv.velbedex.velbedex.fragments.DataUsageWarningDialog.class);
  }

  @Override public void inject() {
    tv.velbedex.velbedex.fragments.DataUsageWarningDialog.appConfig = appConfig.get();
  }
}
