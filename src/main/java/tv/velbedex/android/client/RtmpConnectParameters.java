/*
 * Immutable holder of a username, session id and show in public final fields, whose toString
 * prints all three.
 */
package tv.velbedex.android.client;

import tv.velbedex.loginmodule.Show;

public final class RtmpConnectParameters {
	public final String username;
	public final String sessionId;
	public final Show show;

	public RtmpConnectParameters(String username, String sessionId, Show show) {
		this.username = username;
		this.sessionId = sessionId;
		this.show = show;
	}

	@Override
	public final String toString() {
		return String.format("RtmpConnectParameters [username=%s, sessionId=%s, show=%s]", username, sessionId, show);
	}
}
