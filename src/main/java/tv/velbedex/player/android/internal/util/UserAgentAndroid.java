/*
 * Builds an Android user agent string. It gathers the app package name, its version name, the OS
 * name and release, a fixed token and an optional publisher id, then passes them to the shared
 * UserAgent builder.
 */
package tv.velbedex.player.android.internal.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import javax.annotation.Nullable;

import quince.MoreObjects;

import tv.velbedex.player.internal.util.UserAgent;

/**
 * Android specific {@link UserAgent}
 */
public final class UserAgentAndroid
{
	private static final String OS_NAME = "Android";

	private UserAgentAndroid() {
		// non-instantiable
	}

	public static String build(final Context context) {
		// Delegates with a null publisher id.
		return build(context, null);
	}

	public static String build(final Context context, @Nullable final String pubId) {
		return UserAgent.build(context.getPackageName(), getVersionName(context), OS_NAME, Build.VERSION.RELEASE, "f794514a5", pubId);
	}

	private static String getVersionName(final Context context) {
		String versionName = "Unknown";

		try {
			// Falls back to "Unknown" when the package lookup throws and also when the package
			// info has a null version name.
			versionName = MoreObjects.firstNonNull(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName, "Unknown");

		} catch (final PackageManager.NameNotFoundException e) {
			// do nothing, we use Unknown as fallback
		}

		return versionName;
	}
}
