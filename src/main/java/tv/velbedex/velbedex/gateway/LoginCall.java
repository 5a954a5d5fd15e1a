/*
 * Sends a login request to the gateway's Broadcaster.loginMobile method and turns the AMF reply
 * into a LoginCallResult or a LoginCallException carrying a LoginCallErrorCode. createParams
 * builds the request, and either the blocking call or callAsync sends it. The shared static
 * parseResponse checks the error and success fields before reading the account, channel and social
 * settings. callAsync reports through the listener field, directly on the delivering thread or
 * through the executor when one is set. callAsyncF instead installs its own listener that
 * completes a future, so it needs an instance built without a listener or executor.
 */
package tv.velbedex.velbedex.gateway;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import tv.velbedex.library.player.impl.GWUtil;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.gateway.OnGatewayResultListener;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.library.player.impl.rtmp.AmfValue;
import tv.velbedex.library.player.impl.util.ULog;

public final class LoginCall extends GatewayCall {
	
	private static final String TAG = "LoginCall";
	
	/**
	 * Filled only by parseResponse after both the error and success checks pass; benefits and
	 * channels are always non-null lists, possibly empty, while twitter is null when its block
	 * could not be read.
	 */
	public final static class LoginCallResult {
		public String sessionId;
		public String userId;
		public String accountType;
		public String premiumMembershipExpiresAt;	
		public String premiumMembershipStartedAt;
		public ArrayList<String> benefits;
		public Boolean isRecurring;
		public Boolean isCancelled;
		public ArrayList<UserChannel> channels;
		public String updateRequired;
		public boolean facebookEnabled;
		public boolean youtubeEnabled;
		public Boolean isTosAcceptNeeded;
		public TwitterSettings twitter;	
	}
	
	/**
	 * The last two codes come from gateway error codes "304" and "201". HttpError wraps a
	 * GatewayException, and InvalidResponse covers any other gateway error code or a reply that
	 * fails to parse.
	 */
	public enum LoginCallErrorCode {
		InvalidRequest,
		HttpError,
		Unsuccessful,
		InvalidResponse,
		LoginCallInvalidApplication,
		LoginCallInvalidCredentials,
	}
	
	/**
	 * Each constructor fixes the error code; the cause form wraps a transport or parse failure,
	 * while the AmfObject form hands the reply's "errors" object to GatewayCallException.
	 */
	@SuppressWarnings("serial")
	public final static class LoginCallException extends GatewayCallException {
		private final LoginCallErrorCode errorCode;

		public LoginCallException(final LoginCallErrorCode errorCode) {
			this.errorCode = errorCode;
		}
		
		public LoginCallException(final LoginCallErrorCode errorCode, final Exception cause) {
			super(cause);
			this.errorCode = errorCode;
		}
		
		public LoginCallException(LoginCallErrorCode errorCode, AmfObject amfErrors) {
			super(amfErrors);
			this.errorCode = errorCode;
		}
		
		public LoginCallErrorCode getErrorCode() {
			return errorCode;
		}		
	}
	
	public interface LoginCallResultListener {
		public void onLoginCallResult(final LoginCallResult result);
		public void onLoginCallException(final LoginCallException e);
	}
	
	/**
	 * Not final because callAsyncF replaces it with a listener that completes its future;
	 * resultCallback and exceptionCallback read it on every callback.
	 */
	private LoginCallResultListener listener;
	/**
	 * When null, callbacks run on whatever thread delivers the gateway result; otherwise each
	 * callback is posted to it as a Runnable.
	 */
	private Executor executor;

	public LoginCall() {
		this(null, null);
	}
	
	public LoginCall(final LoginCallResultListener listener) {
		this(listener, null);
	}
	
	public LoginCall(final LoginCallResultListener listener, final Executor executor) {
		this.listener = listener;
		this.executor = executor;
	}
	
	/**
	 * locale is the inherited field: when null the fixed-up default from GWUtil is used, otherwise
	 * the set locale passes through GWUtil.fixupLocale. The sha1Password key is added only when
	 * the Optional is present, so an absent value sends no key at all.
	 */
	private AmfObject createParams(final String userName, final String password, final boolean getTwitter, final Optional<String> sha1Password) {
		ULog.v(TAG, " --- Creating request data...");

		AmfObject params = createDefaultParams();
		
		params.chainString("locale", ((locale == null) ? GWUtil.getFixedupLocale() : GWUtil.fixupLocale(locale)).toString());
		params.chainString("userName", userName);
		params.chainString("password", password);
		params.chainBool("getTwitter", getTwitter);
		if (sha1Password.isPresent())
			params.chainString("sha1Password", sha1Password.get());

		return params;	
	}
	
	/**
	 * The error field is checked before success, so a reply carrying an error object throws even
	 * if success is true. For example, code "201" yields LoginCallInvalidCredentials with the
	 * reply's "errors" object attached, and any code other than "304" or "201" yields
	 * InvalidResponse.
	 */
	private static LoginCallResult parseResponse(final AmfObject response) throws LoginCallException {
		AmfObject errorObj = response.chainExtract("error");
		if (errorObj != null) {
			AmfObject amfErrors = response.chainExtract("errors");
			
			String gwErrorCode = errorObj.chainExtractString("code");
			if (gwErrorCode.equals("304")) {
				throw new LoginCallException(LoginCallErrorCode.LoginCallInvalidApplication, amfErrors);
			} else if (gwErrorCode.equals("201")) {
				throw new LoginCallException(LoginCallErrorCode.LoginCallInvalidCredentials, amfErrors);
			} else {
				throw new LoginCallException(LoginCallErrorCode.InvalidResponse, amfErrors);
			}
		}
		
		// lets see if the gateway call was successful

		AmfObject success = response.chainExtract("success");
		// A missing success field, one that is not an AMF boolean, or a false value all give
		// Unsuccessful.
		if (success == null || success.type != AmfValue.BOOL || !success.boolValue) {
			throw new LoginCallException(LoginCallErrorCode.Unsuccessful);
		}
		
		// parse result
		
		try {
			LoginCallResult result = new LoginCallResult();

			// Some fields are read through chainExtract(...).stringValue() and others through
			// chainExtractString; any exception thrown while reading them is caught at the end of
			// this try and rethrown as InvalidResponse with it as the cause.
			String sessionId = response.chainExtract("sessionId").stringValue();
			String userId = response.chainExtractString("userId");
			String accountType = response.chainExtract("accountType").stringValue();
			String premiumMembershipExpiresAt = response.chainExtractString("premiumMembershipExpiresAt");
			String premiumMembershipStartedAt = response.chainExtractString("premiumMembershipStartedAt");
			ArrayList<String> benefits = new ArrayList<String>();
			{
				AmfObject chain = response.chainExtract("benefits");
			
				// Each element of the benefits array is read by index as a string, in order; an
				// empty array gives an empty list.
				int chainSize = chain.chainValue.size();
				for (int i = 0; i < chainSize; i++) {
					String benefitItem = chain.chainExtract(i).stringValue();
					benefits.add(benefitItem);
				}
			}
			Boolean isRecurring = response.chainExtractBoolean("isRecurring");
			// The reply key is spelled isCanceled while the result field is isCancelled.
			Boolean isCancelled = response.chainExtractBoolean("isCanceled");
			ArrayList<UserChannel> channels = new ArrayList<UserChannel>();
			{
				AmfObject chain = response.chainExtract("channels");
				
				int chainSize = chain.chainValue.size();
				// Channels keep the reply's order. A failure reading channelCode, title, rtmpUrl,
				// tinyUrl or url escapes this loop and fails the whole login as InvalidResponse.
				for (int i = 0; i < chainSize; i++) {
					AmfObject channelItemChain = chain.chainExtract(i);
					
					UserChannel channelItem = new UserChannel();
					channelItem.channelId =channelItemChain.chainExtract("channelCode").stringValue();
					channelItem.title = channelItemChain.chainExtract("title").stringValue();
					channelItem.channelDescription = channelItemChain.chainExtractString("description");
					channelItem.picture = channelItemChain.chainExtractString("picture");
					channelItem.ircRoomName = channelItemChain.chainExtractString("ircRoomName");
					channelItem.ircServer = channelItemChain.chainExtractString("ircServer");
					channelItem.rtmpUrl = channelItemChain.chainExtract("rtmpUrl").stringValue();
					channelItem.tinyUrl = channelItemChain.chainExtract("tinyUrl").stringValue();
					channelItem.url = channelItemChain.chainExtract("url").stringValue();
					channelItem.socialStreamEnabled = channelItemChain.chainExtractBoolean("socialStreamEnabled");
					
					// Social chat settings are optional per channel: any exception here is
					// swallowed, leaving socialChatSettings unset on that channel while the
					// channel is still added.
					try {
						AmfObject socialChatSettingsChain = channelItemChain.chainExtract("socialChatSettings");

						SocialChatSettings socialChatSettings = new SocialChatSettings();
						socialChatSettings.prefix = socialChatSettingsChain.chainExtractString("prefix");
						socialChatSettings.suffix = socialChatSettingsChain.chainExtractString("suffix");
						
						channelItem.socialChatSettings = socialChatSettings;
					} catch (Exception e) {
					}
					
					channels.add(channelItem);
				}
			}
			// The reply's update value is stored as a raw string in updateRequired; the two
			// posting flags are unboxed to primitive booleans.
			String updateRequired = response.chainExtract("update").stringValue();
			boolean facebookEnabled = response.chainExtract("isPostingToFacebookEnabled").boolValue();
			boolean youtubeEnabled = response.chainExtract("isUploadingToYoutubeEnabled").boolValue();
			Boolean isTosAcceptNeeded = response.chainExtractBoolean("isTosAcceptNeeded");
			// Stays null unless all five twitter fields read without an exception, because twitter
			// is assigned only after the last one.
			TwitterSettings twitter = null;
			try {
				AmfObject twitterChain = response.chainExtract("twitter");

				TwitterSettings twitterSettings = new TwitterSettings();
				twitterSettings.accessToken = twitterChain.chainExtractString("accessToken");
				twitterSettings.accessSecret = twitterChain.chainExtractString("accessSecret");
				twitterSettings.profileName = twitterChain.chainExtractString("profileName");
				twitterSettings.user = twitterChain.chainExtractString("user");
				twitterSettings.pass = twitterChain.chainExtractString("pass");
				
				twitter = twitterSettings;
			} catch (Exception e) {
			}
	
			result.sessionId = sessionId;
			result.userId = userId;
			result.accountType = accountType;
			result.premiumMembershipExpiresAt = premiumMembershipExpiresAt;
			result.premiumMembershipStartedAt = premiumMembershipStartedAt;
			result.benefits = benefits;
			result.isRecurring = isRecurring;
			result.isCancelled = isCancelled;
			result.channels = channels;
			result.updateRequired = updateRequired;
			result.facebookEnabled = facebookEnabled;
			result.youtubeEnabled = youtubeEnabled;
			result.isTosAcceptNeeded = isTosAcceptNeeded;
			result.twitter = twitter;
			
			return result;
		} catch (Exception e) {
			throw new LoginCallException(LoginCallErrorCode.InvalidResponse, e);
		}		
	}
	
	/**
	 * Sends the request and parses the reply on the calling thread; the listener and executor are
	 * not used. A GatewayException from sending becomes HttpError, and every other failure comes
	 * from parseResponse.
	 */
	public LoginCallResult call(final String userName, final String password, boolean getTwitter, final Optional<String> sha1Password) throws LoginCallException {
		// create request data
		
		AmfObject params = createParams(userName, password, getTwitter, sha1Password);

		// send request
		
		ULog.v(TAG, " --- Posting request data to gateway url: %s ...", GATEWAY_URL_RGW);

		AmfObject response = null;
		
		try {
			response = call(GATEWAY_URL_RGW, "Broadcaster.loginMobile", params);
		} catch (GatewayException e) {
			throw new LoginCallException(LoginCallErrorCode.HttpError, e);
		}

		// parse result
		
		return parseResponse(response);		
	}
	
	/**
	 * Invoked by callAsync after a successful parse; result is final so a posted Runnable delivers
	 * the same object.
	 */
	private void resultCallback(final LoginCallResult result) {
		if (executor == null) {
			listener.onLoginCallResult(result);
		} else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					listener.onLoginCallResult(result);
				}
			});
		}
	}
	
	private void exceptionCallback(final LoginCallException e) {
		if (executor == null) {
			listener.onLoginCallException(e);
		} else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					listener.onLoginCallException(e);
				}
			});
		}
	}
	
	/**
	 * Each gateway outcome leads to one listener method: a parsed reply goes to resultCallback,
	 * while a parse failure, or a transport failure wrapped as HttpError, goes to
	 * exceptionCallback.
	 */
	public void callAsync(final String userName, final String password, boolean getTwitter, final Optional<String> sha1Password) {
		// create request data
		
		AmfObject params = createParams(userName, password, getTwitter, sha1Password);
		
		// send request
		
		ULog.v(TAG, " --- Posting request data to gateway url: %s ...", GATEWAY_URL_RGW);

		call(GATEWAY_URL_RGW, "Broadcaster.loginMobile", params, new OnGatewayResultListener() {
			@Override
			public void onGatewayResult(AmfObject response) {
				// parse result
				
				LoginCallResult result;
				try {
					result = parseResponse(response);
				} catch (LoginCallException e) {
					exceptionCallback(e);
					// Returning here keeps resultCallback from running with an unassigned result
					// after the failure has been reported.
					return;
				}
				
				resultCallback(result);
			}
			
			@Override
			public void onGatewayException(GatewayException exception) {
				exceptionCallback(new LoginCallException(LoginCallErrorCode.HttpError, exception));
			}
		});
	}
	
	/**
	 * Both checks throw IllegalStateException unless the instance was built with the no-argument
	 * constructor and no earlier callAsyncF ran, because this method stores its own listener; a
	 * second callAsyncF on the same instance therefore fails the listener check. With executor
	 * null, the future is completed on the thread that delivers the gateway result.
	 */
	public ListenableFuture<LoginCallResult> callAsyncF(final String userName, final String password, boolean getTwitter, final Optional<String> sha1Password) {
		Preconditions.checkState(listener == null);
		Preconditions.checkState(executor == null);
		
		final SettableFuture<LoginCallResult> future = SettableFuture.<LoginCallResult>create();
		listener = new LoginCall.LoginCallResultListener() {
			@Override
			public void onLoginCallResult(LoginCallResult response) {
				future.set(response);
			}
			
			@Override
			public void onLoginCallException(LoginCallException e) {
				future.setException(e);
			}
		};

		callAsync(userName, password, getTwitter, sha1Password);
		
		return future;
	}
}
