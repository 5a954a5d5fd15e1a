package tv.velbedex.api;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;

import java.util.EnumSet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.converter.GsonConverter;

import tv.velbedex.api.oauth.OAuthLogin;
import tv.velbedex.api.oauth.OAuthTokenGrantType;
import tv.velbedex.api.oauth.OAuthTokenScope;
import tv.velbedex.api.oauth.VelbedexOAuthMacToken;
import tv.velbedex.util.retrofit.RetrofitSLF4JLogger;

/** Velbedex API. */
public class VelbedexApi {

	private static final Logger logger = LoggerFactory.getLogger(VelbedexApi.class);
	/**
	 * Read once at class load, so turning on debug logging later does not enable request logging.
	 */
	private static final boolean debug = logger.isDebugEnabled();

	private final OAuthLogin oauthLogin = new OAuthLogin();
	private final Client httpClient;
	private final Executor httpExecutor;

	public VelbedexApi(Client httpClient, Executor httpExecutor) {
		this.httpClient = Preconditions.checkNotNull(httpClient);
		this.httpExecutor = Preconditions.checkNotNull(httpExecutor);
	}

	/**
	 * The default executor uses daemon threads named velbedex-api-0, velbedex-api-1 and so on, at
	 * minimum priority, so pending requests never keep the JVM alive.
	 */
	public VelbedexApi(final Client httpClient) {
		this(httpClient,
			Executors.newCachedThreadPool(
				new ThreadFactoryBuilder()
					.setDaemon(true)
					.setNameFormat("velbedex-api-%d")
					.setPriority(Thread.MIN_PRIORITY)
					.build()));
	}

	/**
	 * Requests an OAuth 2.0 mac token with the password credentials grant from
	 * https://www.velbedex.tv/oauth2/token
	 *
	 * @param clientId     application client_id
	 * @param clientSecret value sent in the HTTP Basic Authorization header
	 * @param scopes       requested scopes
	 * @param grantType    grant type
	 * @param deviceName   device_name value
	 * @param username     username identifying the user
	 * @param password     user password
	 * @return OAuth Token.
	 */
	public ListenableFuture<VelbedexOAuthMacToken> login(String clientId, String clientSecret, EnumSet<OAuthTokenScope> scopes, OAuthTokenGrantType grantType, String deviceName, String username, String password) {
		// A new builder is made for each call because OAuthLogin sets the server and the
		// Authorization header on it.
		return oauthLogin.login(restAdapterBuilder(httpExecutor, httpClient), clientId, clientSecret, scopes, grantType, deviceName, username, password);
	}

	private static RestAdapter.Builder restAdapterBuilder(final Executor httpExecutor, final Client httpClient) {
		// Requests run on httpExecutor, and callbacks run on the same thread that finished the
		// request.
		RestAdapter.Builder builder = new RestAdapter.Builder()
				.setClient(httpClient)
				.setConverter(new GsonConverter(new Gson()))
				.setExecutors(httpExecutor, MoreExecutors.directExecutor());

		// show request
		if (debug) {
			builder.setLog(new RetrofitSLF4JLogger(logger));
			builder.setDebug(true);
		}

		return builder;
	}
}
