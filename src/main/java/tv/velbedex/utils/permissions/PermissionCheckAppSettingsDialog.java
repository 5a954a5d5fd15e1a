/*
 * Non-cancelable dialog showing the permission_camera string. Its OK button opens the system
 * application details screen for this app, where permissions can be changed. showIfNeeded creates
 * it under a fixed tag. PermissionUtils shows it when permissions were asked for before and no
 * rationale is advised.
 */
package tv.velbedex.utils.permissions;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import tv.velbedex.velbedex.R;

@TargetApi(11)
public class PermissionCheckAppSettingsDialog extends DialogFragment
{
	public static final String TAG = PermissionCheckAppSettingsDialog.class.getSimpleName();


	@Override
	public Dialog onCreateDialog(final Bundle savedArgs)
	{
		return new AlertDialog.Builder(getActivity())
			.setMessage(R.string.permission_camera)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				@TargetApi(Build.VERSION_CODES.M)
				public void onClick(DialogInterface dialog, int which)
				{
					final Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					// The "package:" URI names the app whose settings screen opens.
					myAppSettings.setData(Uri.parse("package:" + getActivity().getPackageName()));
					startActivity(myAppSettings);
				}
			}).create();
	}

	public static void showIfNeeded(FragmentManager fragmentManager)
	{
		// Looks up the tag first, so repeated calls while one is showing add no second dialog.
		if ((PermissionCheckAppSettingsDialog) fragmentManager.findFragmentByTag(TAG) == null)
		{
			final PermissionCheckAppSettingsDialog dialog = new PermissionCheckAppSettingsDialog();
			dialog.setCancelable(false);
			dialog.show(fragmentManager, TAG);
		}
	}
}
