/*
 * Grant types whose id is sent as grant_type; only the password grant exists.
 */
package tv.velbedex.api.oauth;

public enum OAuthTokenGrantType {

	Password("password");

	// --------------------------------------------------

	private final String id;

	OAuthTokenGrantType(String id) {
		this.id = id;
	}

	// --------------------------------------------------

	public String getId() {
		return id;
	}
}
