package tv.velbedex.player.internal.util;

import javax.annotation.Nullable;

import quince.Strings;

/**
 * Builds the User-Agent the player sends to its servers, independent of the platform.
 */
public final class UserAgent {

	private UserAgent() {
		// non-instantiable
	}

	/**
	 * Gives "app/version (os osVersion; sdkBuild)", followed by " pubId" when one is given, e.g.
	 * "tv.velbedex.velbedex/1.0 (Android 15; f794514a5) ExoPlayerLib/2.5.1".
	 */
	public static String build(final String appName, final String appVersion, final String osName,
	                           final String osVersion, final String sdkBuild, @Nullable final String pubId) {
		final StringBuilder userAgent = new StringBuilder()
				.append(appName).append('/').append(appVersion)
				.append(" (").append(osName).append(' ').append(osVersion).append("; ").append(sdkBuild).append(')');
		if (!Strings.isNullOrEmpty(pubId)) {
			userAgent.append(' ').append(pubId);
		}
		return userAgent.toString();
	}
}
