/*
 * Declares the form-encoded POST that exchanges a channel password for an OAuth token on the OAuth
 * host.
 */
package tv.velbedex.api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import tv.velbedex.api.data.oauth.OAuthResponse;
import tv.velbedex.velbedex.BuildConfig;

public interface VelbedexOAuthService {
    String SERVICE_URL = BuildConfig.server("https://www.velbedex.tv");
    String GRANT_TYPE_PASSWORD = "channel_password";


    /**
     * The leading slash makes this path resolve from the host root, discarding any path part of
     * SERVICE_URL.
     */
    @POST("/oauth2/token")
    @FormUrlEncoded
    Call<OAuthResponse> tokenFromPassword(@Field("password") String password,
                                          @Field("channel_id") long channelId,
                                          @Field("grant_type") String grantType,
                                          @Field("client_id") String clientId);

}
