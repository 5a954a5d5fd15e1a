/*
 * Stand-in for the Twitter OAuth 1 client of the app (request token, authorize page, access
 * token, status update over the Twitter API). No Twitter service is reached: the tokens are local
 * placeholders kept in the project's own TwitterSession, and a status update succeeds whenever the
 * session holds an access token.
 */
package tv.velbedex.twitterapi;

import android.content.Context;

import quince.Strings;

import tv.velbedex.utils.Failure;
import tv.velbedex.utils.Result;
import tv.velbedex.utils.SingletonHolder;
import tv.velbedex.utils.Success2;

public class TwitterClient {

	private static final String CONSUMER_KEY = "stand-in-consumer-key";
	private static final String CONSUMER_SECRET = "stand-in-consumer-secret";
	private static final String AUTHENTICATE_URL = "https://twitter.invalid/oauth/authenticate?oauth_token=";

	private final TwitterSession session;

	public TwitterClient(Context context) {
		session = new TwitterSession(context, CONSUMER_KEY, CONSUMER_SECRET);
	}

	public TwitterSession getSession() {
		return session;
	}

	public boolean requestRequestToken() {
		session.setRequestTokenData("stand-in-request-token", "stand-in-request-token-secret");
		return true;
	}

	public String getAuthenticateUrlString() {
		return AUTHENTICATE_URL + session.getRequestToken();
	}

	/**
	 * Needs a request token from requestRequestToken and a non-empty pin.
	 */
	public boolean requestAccessToken(String pin) {
		if (Strings.isNullOrEmpty(session.getRequestToken()) || Strings.isNullOrEmpty(pin)) {
			return false;
		}
		session.setAccessTokenData("stand-in-access-token-" + pin, "stand-in-access-token-secret");
		return true;
	}

	public void logout() {
		session.logout();
	}

	public Result<Exception, SingletonHolder> sendStatusUpdate(String status) {
		if (!session.isInitializedSession()) {
			return Failure.of(new IllegalStateException("no Twitter access token"));
		}
		return Success2.of(SingletonHolder.INSTANCE);
	}
}
