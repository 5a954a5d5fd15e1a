/*
 * Token scopes; OAuthLogin.scopeSetToString space-joins and lowercases their ids into the scope
 * field.
 */
package tv.velbedex.api.oauth;

public enum OAuthTokenScope {

	Broadcaster("broadcaster"),
	Offline("offline");

	// --------------------------------------------------

	private final String id;

	OAuthTokenScope(String id) {
		this.id = id;
	}

	// --------------------------------------------------

	public String getId() {
		return id;
	}
}
