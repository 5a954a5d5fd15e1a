/*
 * Non-cancelable dialog that explains why permissions are needed and asks for them when OK is
 * pressed. showIfNeeded packs both permission arrays into a serializable DialogData in the
 * fragment arguments, so they survive recreation of the fragment. onCreateDialog reads them back,
 * builds the message from the rationale list and sends the request list to the activity.
 */
package tv.velbedex.utils.permissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import java.io.Serializable;

import tv.velbedex.velbedex.R;

@TargetApi(11)
public class PermissionRationaleDialog extends DialogFragment
{
	public static final String TAG = PermissionRationaleDialog.class.getSimpleName();


	/**
	 * rationalePermissions only drives the message text; requestPermissions is what OK actually
	 * requests.
	 */
	static class DialogData implements Serializable
	{
		final String[] rationalePermissions;
		final String[] requestPermissions;

		public DialogData(String[] rationalePermissions, String[] requestPermissions)
		{
			this.rationalePermissions = rationalePermissions;
			this.requestPermissions = requestPermissions;
		}
	}

	private void appendLine(StringBuilder sb, String s)
	{
		// Skips empty text and text already present anywhere in the builder, even as part of an
		// earlier line, so a repeated permission yields one line.
		if (!TextUtils.isEmpty(s) && sb.indexOf(s.trim()) == -1)
			sb.append(s + "\n");
	}

	/**
	 * Example: CAMERA, CAMERA and an unknown name X give the camera line once, then
	 * permission_unhandled followed by X, then the end message.
	 */
	public String buildRationale(String[] permissions)
	{
		StringBuilder sb = new StringBuilder();
		for (String permission : permissions)
		{
			switch (permission)
			{
				case Manifest.permission.CAMERA:
					appendLine(sb, getString(R.string.permission_camera));
					break;
				case Manifest.permission.RECORD_AUDIO:
					appendLine(sb, getString(R.string.permission_record_audio));
					break;
				case Manifest.permission.WRITE_EXTERNAL_STORAGE:
					appendLine(sb, getString(R.string.permission_write_external_storage));
					break;
				default:
					appendLine(sb, getString(R.string.permission_unhandled) + permission);
					break;
			}
		}
		// Each appended line ends in a newline; the final trim drops the surrounding whitespace of
		// the whole text.
		return sb.append(getString(R.string.permission_end_message)).toString().trim();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedArgs)
	{
		final Bundle args = getArguments();
		// The key must match the one showIfNeeded used when storing the arguments.
		final DialogData dialogData = (DialogData) args.getSerializable(DialogData.class.getSimpleName());
		return new AlertDialog.Builder(getActivity())
			.setMessage(buildRationale(dialogData.rationalePermissions))
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				@TargetApi(Build.VERSION_CODES.M)
				public void onClick(DialogInterface dialog, int which)
				{
					// Request code 1 is the one PermissionUtils uses too, so both paths report to
					// the same result handler.
					getActivity().requestPermissions(dialogData.requestPermissions, 1);
				}
			}).create();
	}

	public static void showIfNeeded(FragmentManager fragmentManager, final String[] rationalePermissions, final String[] requestPermissions)
	{
		// If a dialog with this tag already exists, the new arrays are dropped and the shown
		// dialog keeps its own.
		if ((PermissionRationaleDialog) fragmentManager.findFragmentByTag(TAG) == null)
		{
			DialogData dialogData = new DialogData(rationalePermissions, requestPermissions);
			final Bundle args = new Bundle();
			args.putSerializable(DialogData.class.getSimpleName(), dialogData);
			final PermissionRationaleDialog dialog = new PermissionRationaleDialog();
			dialog.setCancelable(false);
			dialog.setArguments(args);
			dialog.show(fragmentManager, TAG);
		}
	}
}
