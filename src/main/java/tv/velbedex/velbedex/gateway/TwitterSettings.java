/*
 * Mutable holder for the five strings LoginCall reads from the reply's twitter object; the copy
 * constructor copies each field, so the copy shares the same String values but can be changed
 * independently.
 */
package tv.velbedex.velbedex.gateway;

public final class TwitterSettings {
	public String accessToken;
	public String accessSecret;
	public String profileName;
	public String user;
	public String pass;
	
	public TwitterSettings() {
	}
	
	public TwitterSettings(String accessToken, String accessSecret, String profileName, String user, String pass) {
		this.accessToken = accessToken;
		this.accessSecret = accessSecret;
		this.profileName = profileName;
		this.user = user;
		this.pass = pass;
	}

	public TwitterSettings(TwitterSettings twitterSettings) {
		this(twitterSettings.accessToken, twitterSettings.accessSecret, twitterSettings.profileName, twitterSettings.user, twitterSettings.pass);
	}
}
