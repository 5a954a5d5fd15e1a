/*
 * Decides whether launching an explicit intent must wait for the Android runtime permissions
 * listed in a RequiredPermissions annotation on the target class. requestIfNeeded returns false
 * when the launch may go ahead. It returns true after showing a rationale dialog or the app
 * settings dialog, or after requesting the permissions itself. Before asking, it saves the intent
 * and extras through PermissionHost. Once every permission is granted, handleResult marks those
 * saved extras with TAG, so calling requestIfNeeded again with them lets the launch through.
 * Shared preferences remember which permissions were already requested.
 */
package tv.velbedex.utils.permissions;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;

import java.lang.annotation.Annotation;
import java.util.ArrayList;

public class PermissionUtils
{
	public static final String TAG = PermissionUtils.class.getSimpleName();

	/**
	 * Global "asked before" flag. Per-permission flags use this key plus "." and the permission
	 * name.
	 */
	public static final String ASK_FOR_ALREADY_KEY = TAG + ".PERMISSION_ASK_FOR_ALREADY";

	@SuppressLint("NewApi")
	public static <T extends AppCompatActivity&PermissionHost> boolean requestIfNeeded(T activity, Intent intent, @javax.annotation.Nullable Bundle extras)
	{
		// Runtime permission requests exist from API level 23 (M); older versions grant
		// permissions at install time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return false;
		// Only an explicit intent names a class whose annotation can be read.
		if (intent.getComponent() == null)
			return false;
		// Set by handleResult or handleIntentResult after a full grant, so a retried launch is not
		// checked again.
		if (extras != null && extras.containsKey(TAG) && extras.getBoolean(TAG))
			return false;
		String actual = "";
		Class<?> clazz = null;
		try
		{
			actual = intent.getComponent().getClassName();
			// Loaded reflectively by name. The annotation is visible only because
			// RequiredPermissions has runtime retention.
			clazz = Class.forName(actual);
			if (clazz == null)
				throw new IllegalStateException("This can't be: \"" + actual + "\" not found.");
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException("This can't be: \"" + actual + "\" can not be found: " + e.getMessage());
		}

		// No annotations, no rules!
		if (clazz.getAnnotation(RequiredPermissions.class) == null)
			return false;

		Annotation[] annotations = clazz.getAnnotations();

		// afp gets every permission not yet granted. sr gets the subset for which Android advises
		// a rationale, which is true after an earlier denial that did not block further prompts.
		ArrayList<String> afp = new ArrayList<>();
		ArrayList<String> sr = new ArrayList<>();
		for(Annotation an : annotations)
		{
			if (an instanceof RequiredPermissions)
			{
				RequiredPermissions p = (RequiredPermissions)an;
				for (String perm : p.value())
				{
					if (activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED)
					{
						afp.add(perm);
						if (activity.shouldShowRequestPermissionRationale(perm))
							sr.add(perm);
					}
				}
			}
		}

		if (afp.size() == 0)
			return false;
		else
		{
			// With no rationale advised, a denial is treated as final only if the global flag and
			// every missing permission's own flag are set. The settings dialog is then shown, and
			// nothing is saved or requested. Example: CAMERA was requested before and further
			// prompts were blocked, so no rationale is advised and both flags are true.
			if (sr.size() == 0)
			{
				// No rationale to show, but we've asked for these permissions already
				if (PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean(ASK_FOR_ALREADY_KEY, false)
					&& askedAlready(activity, afp))
				{
					PermissionCheckAppSettingsDialog.showIfNeeded(activity.getSupportFragmentManager());
					return true;
				}
			}

			// Saved before any dialog or request, so the result handler can reload it.
			activity.onSavePermissionHandlerData(new PermissionHandlerData(intent, extras));

			String[] array = afp.toArray(new String[afp.size()]);
			if (sr.size() > 0)
			{
				// The rationale dialog lists only sr but requests the full missing set.
				PermissionRationaleDialog.showIfNeeded(activity.getSupportFragmentManager(), sr.toArray(new String[sr.size()]), array);
			}
			else
			{
				// Flags are written only on this direct-request path, e.g. under
				// ASK_FOR_ALREADY_KEY + ".android.permission.CAMERA". apply writes asynchronously.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
					.putBoolean(ASK_FOR_ALREADY_KEY, true);
				for (String perm : afp)
					editor.putBoolean(ASK_FOR_ALREADY_KEY + "." + perm, true);
				editor.apply();

				// Request code 1, shared with the rationale dialog.
				activity.requestPermissions(array, 1);
			}
			return true;
		}
	}

	public static <T extends AppCompatActivity&PermissionHost> boolean handleResult(T activity, int requestCode, String[] permissions, int[] grantResults)
	{
		// Any denial fails the whole result. An empty grantResults array counts as a cancellation.
		if (grantResults == null || grantResults.length == 0)
			return false;
		for(int gi : grantResults)
		{
			if (gi != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		// The flag goes into the extras of the object the host returns. It reaches the retried
		// launch only if the host hands back the non-null instance it saved.
		final PermissionHandlerData handlerData = activity.onLoadPermissionHandlerData();
		handlerData.extras.putBoolean(TAG, true);
		return true;
	}

	/**
	 * Same grant check as handleResult, but it marks the given intent instead of the saved handler
	 * data.
	 */
	public static boolean handleIntentResult(final Intent intent, int requestCode, String[] permissions, int[] grantResults)
	{
		if (grantResults == null || grantResults.length == 0)
			return false;
		for(int gi : grantResults)
		{
			if (gi != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		// getExtras() returns a copy, so the flag has to be put on the intent itself
		intent.putExtra(TAG, true);
		return true;
	}

	public static <T extends AppCompatActivity&PermissionHost> PermissionHandlerData loadHandlerData(T activity)
	{
		// Plain pass-through to the host, for callers that retry the launch from the saved intent
		// and extras.
		return activity.onLoadPermissionHandlerData();
	}

	/**
	 * True only when every listed permission has its own flag; one missing flag returns false.
	 */
	private static boolean askedAlready(AppCompatActivity activity, ArrayList<String> perms)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		for (String perm : perms)
		{
			if (!prefs.getBoolean(ASK_FOR_ALREADY_KEY + "." + perm, false))
				return false;
		}
		return true;
	}
}
