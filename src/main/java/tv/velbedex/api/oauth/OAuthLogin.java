/*
 * Requests a mac-type OAuth token through Retrofit and converts the reply into a
 * VelbedexOAuthMacToken. The public login finishes the caller's RestAdapter builder with the token
 * server URL and an Authorization header carrying the client secret. It then creates the
 * OAuthToken proxy, turns the scope set and grant type into their string ids, and hands off to the
 * package-private login. That overload starts the asynchronous form post and returns a future that
 * maps the raw MacToken once the request completes.
 */
package tv.velbedex.api.oauth;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import retrofit.RequestHeaders;
import retrofit.RestAdapter;
import retrofit.Server;
import retrofit.client.Header;

import tv.velbedex.util.retrofit.RetrofitCallbackToFuture;
import tv.velbedex.velbedex.BuildConfig;

public class OAuthLogin {

	private static final String MAC_TOKEN = "mac";

	/**
	 * The trailing slash joins the base from BuildConfig.server to the token path declared in
	 * OAuthToken.
	 */
	private static final String OAUTH2_URL = BuildConfig.server("https://www.velbedex.tv") + "/";

	/**
	 * Stateless, shared conversion applied to each successful response in login.
	 */
	private static final Function<MacToken, VelbedexOAuthMacToken> macTokenParser = new Function<MacToken, VelbedexOAuthMacToken>() {
		@Override
		public VelbedexOAuthMacToken apply(MacToken macToken) {
			return VelbedexOAuthMacToken.create(macToken);
		}
	};

	/**
	 * EnumSet iterates in declaration order, so {Offline, Broadcaster} becomes "broadcaster
	 * offline" whatever order the caller had in mind; an empty set yields an empty string.
	 */
	static String scopeSetToString(EnumSet<OAuthTokenScope> scopes) {
		List<String> ls = new ArrayList<String>(scopes.size());
		for (OAuthTokenScope scope : scopes) {
			ls.add(scope.getId());
		}

		return Joiner.on(" ").join(ls).toLowerCase();
	}

	public ListenableFuture<VelbedexOAuthMacToken> login(RestAdapter.Builder restAdapterBuilder, String clientId, String clientSecret, EnumSet<OAuthTokenScope> scopes, OAuthTokenGrantType grantType, String deviceName, String username, String password) {
		RestAdapter restAdapter = setupRestAdapter(restAdapterBuilder, clientSecret);
		OAuthToken oauth = restAdapter.create(OAuthToken.class);

		return login(oauth, clientId, scopeSetToString(scopes), grantType.getId(), deviceName, username, password);
	}

	/**
	 * Takes an already created OAuthToken and the string forms of scopes and grant type. The
	 * returned future yields the MacToken converted by VelbedexOAuthMacToken.create.
	 */
	ListenableFuture<VelbedexOAuthMacToken> login(OAuthToken oauth, String clientId, String scopes, String grantType, String deviceName, String username, String password) {
		SettableFuture<MacToken> future = SettableFuture.create();

		// loginMac returns void, so the request's outcome reaches the caller only through the
		// callback built from this future.
		RetrofitCallbackToFuture<MacToken> callback = RetrofitCallbackToFuture.create(future);

		// token_type is always "mac" here, which is why the reply is read as a MacToken.
		oauth.loginMac(clientId, username, password, grantType, deviceName, scopes, MAC_TOKEN, callback);

		// directExecutor runs the conversion on whichever thread completes the future; a failed
		// request leaves the returned future failed without calling the parser.
		return Futures.transform(future, macTokenParser, MoreExecutors.directExecutor());
	}

	/**
	 * Sets the server and headers on the passed builder itself before building, and the header
	 * value is the client secret exactly as given after "Basic ".
	 */
	private static RestAdapter setupRestAdapter(RestAdapter.Builder builder, final String clientSecret) {
		return builder
			.setServer(new Server(OAUTH2_URL))
			.setRequestHeaders(new RequestHeaders() {
				@Override
				public List<Header> get() {
					return ImmutableList.of(new Header("Authorization", String.format("Basic %s", clientSecret)));
				}
			})
			.build();
	}
}
