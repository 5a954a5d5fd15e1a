/*
 * Declares the form-encoded POST to the token endpoint; each void method sends its result
 * asynchronously to the Callback.
 */
package tv.velbedex.api.oauth;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface OAuthToken {

	String OAUTH_TOKEN_API = "/oauth2/token";

	@FormUrlEncoded
	@POST(OAUTH_TOKEN_API)
	void loginBearer(@Field("client_id") String clientId,
					 @Field("username") String username,
					 @Field("password") String password,
					 @Field("grant_type") String grantType,
					 @Field("device_name") String deviceName,
					 @Field("scope") String scope,
					 @Field("token_type") String tokenType,
					 Callback<BearerToken> callback);

	/**
	 * Same path and fields as loginBearer; only the callback type differs, so Gson reads the reply
	 * as MacToken.
	 */
	@FormUrlEncoded
	@POST(OAUTH_TOKEN_API)
	void loginMac(@Field("client_id") String clientId,
				  @Field("username") String username,
				  @Field("password") String password,
				  @Field("grant_type") String grantType,
				  @Field("device_name") String deviceName,
				  @Field("scope") String scope,
				  @Field("token_type") String tokenType,
				  Callback<MacToken> callback);
}
