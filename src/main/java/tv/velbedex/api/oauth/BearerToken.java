/*
 * Gson target for a bearer-token response; field names match the JSON keys.
 */
package tv.velbedex.api.oauth;

class BearerToken {
	public String access_token;
	public int expires_in;
	public String token_type;
}
