/*
 * Runs a follow or attend request for a channel off the UI thread and records the outcome locally.
 * doInBackground picks the gateway call from the channel type: live channels are followed and
 * upcoming ones attended. onPostExecute then runs back on the UI thread, where it shows a toast,
 * stores the new state in the joining or attending controller and marks the channel followed. A
 * channel of any other type sends nothing and returns false, so nothing changes.
 */
package tv.velbedex.gateway;

import android.content.Context;
import android.os.AsyncTask;

import tv.velbedex.android.Utils;
import tv.velbedex.contentcache.AttendingController;
import tv.velbedex.contentcache.JoiningController;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.library.player.data.Channel;

public class AttendingTask extends AsyncTask<Void, Void, Boolean> {

	protected Context context;
	protected Channel channel;
	protected String username;
	protected String sessionId;
	/**
	 * True to follow or attend and false to undo; it selects the gateway method, the toast text
	 * and the stored state.
	 */
	protected boolean attend;

	public AttendingTask(Context context, Channel channel, String username, String sessionId, boolean attend) {
		this.context = context;
		this.channel = channel;
		this.username = username;
		this.sessionId = sessionId;
		this.attend = attend;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean success = false;
		if (channel.getType() == Channel.ChannelType.LIVE) {
			success = Gateway.joinOrLeaveCrowd(attend, username, sessionId, channel.getId());
		} else if (channel.getType() == Channel.ChannelType.UPCOMING) {
			success = Gateway.attendOrUnAttendEvent(attend, username, sessionId, channel.getId());
		}
		return success;
	}


	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			if (channel.getType() == Channel.ChannelType.LIVE) {
				Utils.displayToast(context, attend ? R.string.followed_toast : R.string.unfollowed_toast);
				JoiningController.setChannelJoined(channel.getChannelId(), attend);
			} else if (channel.getType() == Channel.ChannelType.UPCOMING) {
				Utils.displayToast(context, attend ? R.string.attended_toast : R.string.unattended_toast);
				AttendingController.setEventAttended(channel.getId(), attend);
			}
			channel.setFollowed(attend);
		}
	}
}
