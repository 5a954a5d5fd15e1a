/*
 * Holds an OAuth token reply: its token type, its lifetime and the access token.
 */
package tv.velbedex.api.data.oauth;

import java.io.Serializable;

public class OAuthResponse implements Serializable
{
    public String tokenType;
    public long expiresIn;
    public String accessToken;

}
