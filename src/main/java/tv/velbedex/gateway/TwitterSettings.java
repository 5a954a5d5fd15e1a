/*
 * Holds one set of Twitter credentials and a profile name as a plain serializable value. The copy
 * constructor copies the five references field by field, and toString prints a non-null
 * accessSecret or pass as "***" and the other fields as they are.
 */
package tv.velbedex.gateway;

import java.io.Serializable;

import quince.MoreObjects;

public final class TwitterSettings
	implements Serializable
{
	public String accessToken;

	public String accessSecret;

	public String profileName;

	public String user;

	public String pass;

	public TwitterSettings() {}

	public TwitterSettings(String accessToken, String accessSecret, String profileName, String user, String pass) {
		this.accessToken = accessToken;
		this.accessSecret = accessSecret;
		this.profileName = profileName;
		this.user = user;
		this.pass = pass;
	}

	public TwitterSettings(TwitterSettings other) {
		this(other.accessToken, other.accessSecret, other.profileName, other.user, other.pass);
	}

	@Override
	public final String toString() {
		return MoreObjects.toStringHelper(this)
			.add("accessToken", accessToken)
			.add("accessSecret", accessSecret == null ? null : "***")
			.add("profileName", profileName)
			.add("user", user)
			.add("pass", pass == null ? null : "***")
		.toString();
	}
}
