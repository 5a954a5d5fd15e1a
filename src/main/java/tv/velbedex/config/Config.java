package tv.velbedex.config;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Application configuration options.
 */
@Singleton
public class Config {

	@Inject
	public Config() {
	}

	public String buildInfo() {
		return "";
	}

	/**
	 * Always false in this configuration.
	 */
	public boolean enableHWEncoderOnAllDevices() {
		return false;
	}

	/**
	 * The configuration with every option at its default, for code that runs without injection.
	 */
	public static class DefaultConfig extends Config {
	}
}
