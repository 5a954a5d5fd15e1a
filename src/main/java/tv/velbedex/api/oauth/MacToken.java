/*
 * Gson target for the mac-token response, converted by VelbedexOAuthMacToken.create.
 */
package tv.velbedex.api.oauth;

class MacToken {
	public String access_token;
	public int created_at;
	public Integer expires_in;
	public String mac_algorithm;
	public String mac_key;
	public String token_type;
}
