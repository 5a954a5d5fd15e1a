/*
 * Posts a status message through a shared static TwitterClient and logs the outcome;
 * setTwitterClient must run before any send, since sendStatusUpdate reads the field directly.
 */
package tv.velbedex.twitterapi;

import tv.velbedex.library.player.impl.util.ULog;

public class TwitterOAuthSender {
	private static final String TAG = "TwitterOAuthSender";
	
	private static TwitterClient twitterClient;
	
	/**
	 * Returns 1 only when the client's reply matches the success marker string, otherwise 0 with
	 * the reply logged.
	 */
	public static int sendStatusUpdate(String message) {
		int ret = 0;
		String res = twitterClient.sendStatusUpdate(message);
		if (res == "##SUCCESS##") {
			ULog.d(TAG, "message sent: " + message);
			ret = 1;
		} else {
			ULog.d(TAG, "error " + res + " while sending message: " + message);
		}
		
		return ret;
	}

	public static void setTwitterClient(TwitterClient twitterApplication) {
		TwitterOAuthSender.twitterClient = twitterApplication;
	}
}
