/*
 * Supplies Config to Dagger through one shared stateless factory instance; each get call builds a
 * new Config.
 */
package tv.velbedex.config;

import dagger.internal.Factory;

public final class Config_Factory implements Factory<Config> {
  private static final Config_Factory INSTANCE = new Config_Factory();

  @Override
	public final Config get() {
    return new Config();
  }

  public static Factory<Config> create() {
    return INSTANCE;
  }
}
