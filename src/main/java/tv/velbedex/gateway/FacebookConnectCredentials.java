package tv.velbedex.gateway;

public class FacebookConnectCredentials {

	public final String appId;
	public final String appSecret;
	
	/**
	 * Create Facebook Connect object to hold APP id & secret.
	 * @param appId Facebook APP id
	 * @param appSecret Facebook APP Secret
	 */
	public FacebookConnectCredentials(String appId, String appSecret) {
		this.appId = appId;
		this.appSecret = appSecret;
	}
}
