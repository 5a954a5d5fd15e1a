/*
 * Sends a login request to the gateway method Broadcaster.loginMobile and turns the reply into a
 * LoginCallResult or a LoginCallException. The three entry points, login, loginAsync and
 * loginFuture, build the same request through buildParams and read the reply through
 * parseResponse. They differ only in how the outcome comes back: returned or thrown, passed to the
 * listener through notifySuccess or notifyError, or set on a future. The listener and executor
 * fields are shared by the constructors, the notify methods and loginFuture, which installs its
 * own listener and so needs an instance built with neither.
 */
package tv.velbedex.gateway;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.MoreObjects;
import quince.Optional;
import quince.Preconditions;
import quince.concurrent.ListenableFuture;
import quince.concurrent.SettableFuture;

import tv.velbedex.library.player.impl.GWUtil;
import tv.velbedex.library.player.impl.gateway.GatewayBase;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.gateway.OnGatewayResultListener;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.library.player.impl.rtmp.AmfValue;
import tv.velbedex.velbedex.gateway.SocialChatSettings;

/**
 * Log in on behalf of a user.
 */
public final class LoginCall extends GatewayBase {

	private static final Logger logger = LoggerFactory.getLogger(LoginCall.class);

	/**
	 * parseResponse produces the last four kinds, and the call methods produce HttpError when the
	 * gateway call itself fails.
	 */
	public static enum LoginCallErrorCode {
		InvalidRequest,
		HttpError,
		Unsuccessful,
		InvalidResponse,
		LoginCallInvalidApplication,
		LoginCallInvalidCredentials
	}

	/**
	 * Has no constants, so the messageToken held by a LoginCallException can only be null.
	 */
	public static enum LoginCallMessageToken {
	}

	/**
	 * toString appends the code to the superclass text, so it reads as that text, a colon and, for
	 * example, LoginCallInvalidCredentials.
	 */
	public static final class LoginCallException extends GatewayCallException {

		private final LoginCallErrorCode errorCode;
		private final LoginCallMessageToken messageToken;

		public LoginCallException(LoginCallErrorCode errorCode) {
			this.errorCode = errorCode;
			messageToken = null;
		}

		public LoginCallException(LoginCallErrorCode errorCode, Exception exception) {
			super(exception);
			this.errorCode = errorCode;
			messageToken = null;
		}
		
		/**
		 * Used when the reply holds an error entry; errorTokens is the reply's own errorTokens
		 * value, passed to the superclass as is.
		 */
		public LoginCallException(LoginCallErrorCode errorCode, AmfObject errorTokens, LoginCallMessageToken messageToken) {
			super(errorTokens);
			this.errorCode = errorCode;
			this.messageToken = messageToken;
		}

		public final LoginCallErrorCode getErrorCode() {
			return this.errorCode;
		}

		@Override
		public final String toString() {
			return String.format("%s: %s", super.toString(), this.errorCode);
		}
	}

	/**
	 * Filled only by parseResponse from a reply whose success flag is true. The Boolean fields are
	 * boxed, so unlike the two primitive boolean flags they can carry null.
	 */
	public static final class LoginCallResult {

		public String sessionId;
		public String userId;
		public String accountType;
		public String email;
		public String premiumMembershipExpiresAt;
		public String premiumMembershipStartedAt;
		public List<String> benefits;
		public Boolean isRecurring;
		public Boolean isCanceled;
		public String profilePicture;
		public List<UserChannel> channels;
		public String userName;
		public String displayName;
		public String fullName;
		public String update;
		public boolean isPostingToFacebookEnabled;
		public boolean isUploadingToYoutubeEnabled;
		public Boolean isTosAcceptNeeded;
		public TwitterSettings twitterSettings;
		
		@Override
		public final String toString() {
			// Some labels differ from the field names: isCanceled prints as isCancelled, update as
			// updateRequired, the two posting flags as facebookEnabled and youtubeEnabled, and
			// twitterSettings as twitter, which matters when searching logs.
			return MoreObjects.toStringHelper(this)
				.add("sessionId", sessionId)
				.add("userId", userId)
				.add("accountType", accountType)
				.add("email", email)
				.add("premiumMembershipExpiresAt", premiumMembershipExpiresAt)
				.add("premiumMembershipStartedAt", premiumMembershipStartedAt)
				.add("benefits", benefits)
				.add("isRecurring", isRecurring)
				.add("isCancelled", isCanceled)
				.add("profilePicture", profilePicture)
				.add("channels", channels)
				.add("userName", userName)
				.add("displayName", displayName)
				.add("fullName", fullName)
				.add("updateRequired", update)
				.add("facebookEnabled", isPostingToFacebookEnabled)
				.add("youtubeEnabled", isUploadingToYoutubeEnabled)
				.add("isTosAcceptNeeded", isTosAcceptNeeded)
				.add("twitter", twitterSettings)
				.toString();
		}
	}

	/**
	 * Used by loginAsync: each gateway callback leads to exactly one of these two calls.
	 */
	public static interface LoginCallListener {

		void onSuccess(LoginCallResult result);

		void onError(LoginCallException error);
	}

	/**
	 * The listener for this class.
	 */
	private LoginCallListener listener;

	/**
	 * Provides a convenience solution for firing the listener on a
	 *  specific executor
	 */
	private Executor executor;

	public LoginCall() {
		this(null, null);
	}


	public LoginCall(LoginCallListener listener) {
		this(listener, null);
	}

	/**
	 * A null executor makes the notify methods call the listener directly on the thread that
	 * delivers the gateway result.
	 */
	public LoginCall(LoginCallListener listener, Executor executor) {
		this.listener = listener;
		this.executor = executor;
	}

	/**
	 * Sets up GW transaction input data object.
	 */
	private AmfObject buildParams(
		final String username,
		final String email,
	    final String password,
		final boolean getTwitterAuthData,

		final Optional<String> sha1password,
		final Optional<String> facebookAccessToken,
		final Optional<Boolean> isVerizonLogin,
		final Optional<String> mobileDirectoryNumber
	) {
		// Starts from the base class's default parameters, adds the current locale and then the
		// four required values unconditionally. Each Optional adds its key only when present, so
		// an absent value leaves the key out of the request.
		final AmfObject params = createDefaultParams();
		params.chainString("locale", GWUtil.getFixedupLocale().toString());
		params.chainString("userName", username);
		params.chainString("email", email);
		params.chainString("password", password);
		params.chainBool("getTwitter", getTwitterAuthData);
		if(sha1password.isPresent()) {
			params.chainString("sha1Password", sha1password.get());
		}
		// For example, a present Facebook token with the other three Optionals absent makes
		// fbAccessToken the only optional key sent.
		if(facebookAccessToken.isPresent()) {
			params.chainString("fbAccessToken", facebookAccessToken.get());
		}
		if(isVerizonLogin.isPresent()) {
			params.chainBool("isVerizon", isVerizonLogin.get());
		}
		if(mobileDirectoryNumber.isPresent()) {
			params.chainString("mobileDirectoryNumber", mobileDirectoryNumber.get());
		}
		return params;
	}

	/**
	 * Examines the GW response and checks if the server reported any error or exception case.
	 * @param result - GW call return data
	 */
	private static LoginCallResult parseResponse(final AmfObject result) throws LoginCallException {
		// there's an error
		final AmfObject error = result.chainExtract("error");
		// An error entry takes precedence, so the success flag is never read when one is present,
		// and the reply's errorTokens go into whichever exception follows.
		if (error != null) {
			final AmfObject errorTokens = result.chainExtract("errorTokens");
			
			final String code = error.chainExtractString("code");
			
			// Only codes 304 and 201 have their own error kinds; any other code is logged at warn
			// level and becomes InvalidResponse.
			if (code.equals("304")) {
				throw new LoginCallException(LoginCallErrorCode.LoginCallInvalidApplication, errorTokens, null);
			} else if (code.equals("201")) {
				throw new LoginCallException(LoginCallErrorCode.LoginCallInvalidCredentials, errorTokens, null);
			} else {
				logger.warn("Unknown error code: {}", code);
				throw new LoginCallException(LoginCallErrorCode.InvalidResponse, errorTokens, null);
			}
		}

		// no error, check the boolean success flag
		final AmfObject success = result.chainExtract("success");
		// A success field whose type is not BOOL is treated as missing.
		final boolean hasSuccessField = success != null && success.type == AmfValue.BOOL;
		// Proceeds only when success is a BOOL set to true. A BOOL false gives Unsuccessful
		// without logging, while a missing or non-BOOL field is first logged as an error and then
		// also gives Unsuccessful.
		if (hasSuccessField && success.boolValue) {
			// Any exception while reading the fields below, apart from the two optional blocks
			// that catch their own, is caught at the end. The whole reply is dumped to the log and
			// the attempt fails as InvalidResponse, so no partially filled result is ever
			// returned.
			try {

				final LoginCallResult res = new LoginCallResult();
				res.sessionId = result.chainExtract("sessionId").stringValue();
				res.userId = result.chainExtractString("userId");
				res.accountType = result.chainExtract("accountType").stringValue();
				res.email = result.chainExtract("email").stringValue();
				res.premiumMembershipExpiresAt = result.chainExtractString("premiumMembershipExpiresAt");
				res.premiumMembershipStartedAt = result.chainExtractString("premiumMembershipStartedAt");

				// Built fresh, so an empty benefits array yields an empty list; entries keep the
				// server's order, so an array of two strings gives those two strings at indexes 0
				// and 1.
				res.benefits = new ArrayList<>();
				final AmfObject benefitsList = result.chainExtract("benefits");
				int benefitsListLength = benefitsList.chainValue.size();
				for (int i = 0; i < benefitsListLength; i++) {
					res.benefits.add(benefitsList.chainExtract(i).stringValue());
				}

				res.isRecurring = result.chainExtractBoolean("isRecurring");
				res.isCanceled = result.chainExtractBoolean("isCanceled");

				res.profilePicture = result.chainExtract("profilePicture").stringValue();

				// Each channel entry becomes one UserChannel, and a failure in any channel field
				// outside socialChatSettings fails the whole login, not just that channel.
				res.channels = new ArrayList<>();
				final AmfObject channelList = result.chainExtract("channels");
				int channelListLength = channelList.chainValue.size();
				for (int i = 0; i < channelListLength; i++) {
					// construct the channel data object
					AmfObject singleChannel = channelList.chainExtract(i);
					UserChannel cdo = new UserChannel();
					cdo.channelId = singleChannel.chainExtract("channelCode").stringValue();
					cdo.title = singleChannel.chainExtract("title").stringValue();
					cdo.channelDescription = singleChannel.chainExtractString("description");
					cdo.picture = singleChannel.chainExtractString("picture");
					cdo.thumbnail = singleChannel.chainExtractString("thumbnail");

					cdo.ircRoomName = singleChannel.chainExtractString("ircRoomName");
					cdo.ircServer = singleChannel.chainExtractString("ircServer");
					cdo.rtmpUrl = singleChannel.chainExtract("rtmpUrl").stringValue();
					cdo.tinyUrl = singleChannel.chainExtract("tinyUrl").stringValue();
					cdo.url = singleChannel.chainExtract("url").stringValue();
					cdo.socialStreamEnabled = singleChannel.chainExtractBoolean("socialStreamEnabled");
					cdo.isVerizon = singleChannel.chainExtract("isVerizon").boolValue();

					// socialChatSettings is optional per channel: any exception while reading it
					// is swallowed, and the channel is still added with that field left as
					// UserChannel initialises it.
					try {
						AmfObject socialChatSettings = singleChannel.chainExtract("socialChatSettings");
						SocialChatSettings s = new SocialChatSettings();
						s.prefix = socialChatSettings.chainExtractString("prefix");
						s.suffix = socialChatSettings.chainExtractString("suffix");
						cdo.socialChatSettings = s;
					} catch (Exception e) {
					}

					res.channels.add(cdo);
				}

				res.userName = result.chainExtract("userName").stringValue();
				res.displayName = result.chainExtract("displayName").stringValue();
				res.fullName = result.chainExtract("fullName").stringValue();

				res.update = result.chainExtract("update").stringValue();
				res.isPostingToFacebookEnabled = result.chainExtract("isPostingToFacebookEnabled").boolValue();
				res.isUploadingToYoutubeEnabled = result.chainExtract("isUploadingToYoutubeEnabled").boolValue();

				res.isTosAcceptNeeded = result.chainExtractBoolean("isTosAcceptNeeded");

				// If reading any of the five Twitter keys throws, ts is reset in the catch, so
				// twitterSettings ends up null rather than half filled.
				TwitterSettings ts = null;
				try {
					AmfObject twitter = result.chainExtract("twitter");
					ts = new TwitterSettings();
					ts.accessToken = twitter.chainExtractString("accessToken");
					ts.accessSecret = twitter.chainExtractString("accessSecret");
					ts.profileName = twitter.chainExtractString("profileName");
					ts.user = twitter.chainExtractString("user");
					ts.pass = twitter.chainExtractString("pass");
				}
				catch (Exception ex) {
					ts = null;
				}
				res.twitterSettings = ts;

				return res;

			} catch (Exception internalError) {
				AmfObject.chainDump(logger, result);
				throw new LoginCallException(LoginCallErrorCode.InvalidResponse, internalError);
			}
		} else {
			// server reported unsuccessful operation
			if (!hasSuccessField) {
				logger.error("GW response has no \"success\" field: {}", result);
			}
			throw new LoginCallException(LoginCallErrorCode.Unsuccessful);
		}
	}

	/**
	 * Sends request to the backend, returns the result, and processes possible error cases.
	 * This is a synchronous call (i.e it waits the server response).
	 * @see #loginAsync
	 */
	public final LoginCallResult login(
		final String username,
		final String email,
	    final String password,
		final boolean getTwitterAuthData,

		final Optional<String> sha1password,
		final Optional<String> facebookAccessToken,
		final Optional<Boolean> isVerizonLogin,
		final Optional<String> mobileDirectoryNumber
	)
		throws LoginCallException
	{
		// Blocks the calling thread until the gateway replies. Only a GatewayException from the
		// call becomes HttpError here; every other failure comes from parseResponse.
		final AmfObject params = buildParams(username, email, password, getTwitterAuthData, sha1password, facebookAccessToken, isVerizonLogin, mobileDirectoryNumber);
		AmfObject result;
		try {
			result = callRGWSecure("Broadcaster.loginMobile", params);
		} catch (GatewayException e) {
			throw new LoginCallException(LoginCallErrorCode.HttpError, e);
		}
		return parseResponse(result);
	}

	/**
	 * Fires the listener on the user-defined executor.
	 * If executor is not defined, the listener will be called on
	 * the caller's thread.
	 */
	private void notifySuccess(final LoginCallResult result) {
		// With no executor the listener runs inline on the gateway's result thread; in either
		// branch the listener must already be set when a result arrives.
		if (executor == null) {
			listener.onSuccess(result);
		}
		else {
			// Hands the call off so the listener runs on the executor's thread; result is final so
			// the anonymous Runnable can capture it.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(result);
				}
			});
		}
	}

	/**
	 * Fires the listener on the user-defined executor.
	 * If executor is not defined, the listener will be called on
	 * the caller's thread.
	 */
	private void notifyError(final LoginCallException error) {
		if (executor == null) {
			listener.onError(error);
		}
		else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					listener.onError(error);
				}
			});
		}
	}

	/**
	 * Sends request to the backend, and processes the result in its listener.
	 * This is an async call, i.e it returns immediately after sending the request,
	 *  regardless of the response from the backend.
	 * @see #login
	 */
	public final void loginAsync(

		final String username,
		final String email,
	    final String password,
		final boolean getTwitterAuthData,

		final Optional<String> sha1password,
		final Optional<String> facebookAccessToken,
		final Optional<Boolean> isVerizonLogin,
		final Optional<String> mobileDirectoryNumber

	) {

		// Returns once the request is handed to the gateway; the outcome arrives later through the
		// listener.
		final AmfObject params = buildParams(username, email, password, getTwitterAuthData, sha1password, facebookAccessToken, isVerizonLogin, mobileDirectoryNumber);
		callRGWSecure("Broadcaster.loginMobile", params, new OnGatewayResultListener() {

			@Override
			public void onGatewayResult(final AmfObject result) {
				LoginCallResult pr = null;
				// notifySuccess sits after the try rather than inside it, so a parse failure
				// reaches only onError and each reply triggers exactly one listener call.
				try {
					pr = parseResponse(result);
				}
				catch (LoginCallException ex) {
					notifyError(ex);
					return;
				}
				notifySuccess(pr);
			}

			@Override
			public void onGatewayException(final GatewayException exception) {
				// Transport failures become HttpError, the same kind that the synchronous login
				// throws.
				notifyError(new LoginCallException(LoginCallErrorCode.HttpError, exception));
			}

		});
	}

	/**
	 * Future-based async call.
	 * This is seamless to the implementation of other listener-base async calls.
	 * @see #login
	 * @see #loginAsync
	 */
	public final ListenableFuture<LoginCallResult> loginFuture(



		final String username,
		final String email,
	    final String password,
		final boolean getTwitterAuthData,

		final Optional<String> sha1password,
		final Optional<String> facebookAccessToken,
		final Optional<Boolean> isVerizonLogin,
		final Optional<String> mobileDirectoryNumber
	) {
		// Both checks throw unless the instance was built with the no-argument constructor.
		// Because the listener installed below stays set, a second loginFuture call on the same
		// instance also fails here, so one instance yields at most one future.
		Preconditions.checkState(this.listener == null);
		Preconditions.checkState(this.executor == null);
		final SettableFuture<LoginCallResult> future = SettableFuture.create();
		// With no executor, the future is completed on the thread that delivers the gateway
		// result, either with the parsed result or with the LoginCallException.
		listener = new LoginCallListener() {
			@Override
			public void onSuccess(final LoginCallResult result) {
				future.set(result);
			}

			@Override
			public void onError(final LoginCallException error) {
				future.setException(error);
			}
		};
		loginAsync(username, email, password, getTwitterAuthData, sha1password, facebookAccessToken, isVerizonLogin, mobileDirectoryNumber);
		return future;
	}
}
