/*
 * Runs a Facebook login and its follow-up calls for one session held in a FacebookSessionGraph.
 * initializeSessionForApp loads the app id and secret from the Gateway. The flow then builds the
 * OAuth dialog URI, pulls the authorization code out of the redirect URL and trades it for an
 * access token, which eventRsvp, isAttending, getMePictureUrl and expireSession send with their
 * requests. All network traffic goes through postRequest, a form-encoded POST with 5-second
 * timeouts that throws IOException on any status other than 200. eventRsvp, expireSession and
 * getAccessTokenForCodeUrl turn failures into integer result codes, while isAttending lets its
 * exceptions reach the caller.
 */
package tv.velbedex.fbconnect;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.StrictModeHelper;
import tv.velbedex.gateway.FacebookConnectCredentials;
import tv.velbedex.gateway.Gateway;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.utils.Either;
import tv.velbedex.utils.Success;
import tv.velbedex.utils.Unit;
import tv.velbedex.utils.Url;

public class FacebookClientGraph {

	private final static Logger logger = LoggerFactory
			.getLogger(tv.velbedex.fbconnect.FacebookClientGraph.class);

	/**
	 * Matches query parameters named code; extractAuthorizationCode filters the redirect URL's
	 * parameters with it.
	 */
	private final Predicate<NameValuePair> isCodeParam = new Predicate<NameValuePair>() {

		@Override
		public boolean apply(final NameValuePair nvp) {
			return nvp.getName().equals(PARAM_CODE);
		}

	};

	/**
	 * These are the result codes returned below. eventRsvp and expireSession also pass through the
	 * error_code of a JSON reply unchanged, so callers can see values not listed here.
	 */
	public static final int RESULT_USERABORTED = 0;
	public static final int RESULT_DONOTOVERRIDEURL = -1;
	public static final int RESULT_RSVPEVENTID = 100;
	public static final int RESULT_CANCEL = 3;
	public static final int RESULT_JSONEXCEPTION = 51;
	public static final int RESULT_IOEXCEPTION = 52;
	public static final int RESULT_ALGORITHMEXCEPTION = 53;
	public static final int RESULT_ENCODINGEXCEPTION = 54;
	public static final int RESULT_NOTOKEN = 55;
	public static final int RESULT_NOUIDMATCH = 56;
	public static final int RESULT_URIERROR = 57;
	public static final int RESULT_JSONERROR = 58;
	public static final int RESULT_XMLERROR = 59;
	/**
	 * Returned by getAccessTokenForCodeUrl, eventRsvp and expireSession when no error was found.
	 */
	public static final int RESULT_API_EC_SUCCESS = -100;
	public static final int RESULT_API_EC_PARAM_ACCESS_TOKEN = 190;
	/**
	 * This evaluates to 200, and RESULT_RSVPPERMISSION below to 299.
	 */
	public static final int RESULT_PERMISSIONERROR = +100 * 2;
	public static final int RESULT_RSVPPERMISSION = +100 * 2 + 99;

	private static final String FORMAT_JSON = "json";

	private static final String PARAM_FORMAT = "format";
	private static final String PARAM_CALLBACK = "callback";
	private static final String PARAM_ACCESSTOKEN = "access_token";
	private static final String PARAM_CLIENTSECRET = "client_secret";
	private static final String PARAM_CLIENTID = "client_id";
	private static final String PARAM_CODE = "code";
	private static final String PARAM_REDIRECTURI = "redirect_uri";
	private static final String PARAM_EVENTID = "eid";
	private static final String PARAM_RSVPSTATUS = "rsvp_status";

	private static final String JSON_ERRORCODE = "error_code";
	private static final String JSON_EXPIRES = "expires";
	private static final String JSON_UID = "uid";

	private static final String URL_FACEBOOK_METHOD = "https://api.facebook.com/method/";
	private static final String METHOD_EVENTRSVP = "events.rsvp";
	private static final String METHOD_GETMEMBERS = "events.getMembers";
	private static final String METHOD_EXPIRESESSION = "auth.expireSession";
	private static final String URL_FACEBOOK_ACCESSTOKEN = "https://graph.facebook.com/oauth/access_token";
	private static final String URL_FACEBOOK_MEPICTURE = "https://graph.facebook.com/me/picture";

	/**
	 * The redirect the authorize dialog is asked to use. extractAuthorizationCode accepts a URL
	 * only when its scheme, host and path equal this exactly, and the token exchange sends it
	 * again.
	 */
	private static final String REDIRECTURI = "http://www.velbedex.tv/callback";
	private static final String REQUIRED_EXTPERMISSIONS = "publish_actions";
	/**
	 * In milliseconds; postRequest uses this one for connecting and SO_TIMEOUT for waiting on
	 * data.
	 */
	private static final int CONN_TIMEOUT = 5000;
	private static final int SO_TIMEOUT = 5000;

	/**
	 * Holds the app key and secret, token, expiry and user id. getSession hands out this same
	 * object, so changes made through it are seen here.
	 */
	private final FacebookSessionGraph session;

	/**
	 * Each constructor only builds or takes the session store; credentials arrive later through
	 * initializeSessionForApp.
	 */
	public FacebookClientGraph(final Context context) {
		this(new FacebookSessionGraph(context));
	}

	public FacebookClientGraph(final SharedPreferences prefs) {
		this(new FacebookSessionGraph(prefs));
	}
	
	public FacebookClientGraph(final FacebookSessionGraph sessionGraph) {
        this.session = sessionGraph;
    }

    /**
     * On success the app id and secret are stored in the session. On failure the gateway's
     * response error code is parsed as an int, and parseInt throws NumberFormatException if that
     * code is not numeric.
     */
    public Either<Integer, Unit> initializeSessionForApp() {
        Either<GatewayException, FacebookConnectCredentials> result = Gateway.getFacebookConnectCredentials();
        Either both;
        if (result.isSuccess()) {
            FacebookConnectCredentials facebookConnectCredentials = result.getSuccess();
            this.session.initializeForApp(facebookConnectCredentials.appId, facebookConnectCredentials.appSecret);
            both = Success.create(Unit.unit);
        } else {
            both = tv.velbedex.utils.Error.create(Integer.parseInt(result.getError().getResponseErrorCode()));
        }
        return both;
    }

	/**
	 * Expires Facebook session and resets session data.
	 * 
	 * @return Integer result code defined in result codes
	 */
	public int logoutSession() {
		// expireSession reads the token from the session, so it must run before session.logout.
		// The local logout happens whatever code the remote call returns, and that code is what
		// the caller gets.
		int errorCode = expireSession(null);
		session.logout();
		return errorCode;
	}

	public URI getAuthorizeCodeUrl() {

		// The API key is read from the session, so initializeSessionForApp must have succeeded
		// first.
		ImmutableList<BasicNameValuePair> params = ImmutableList.of(
			      new BasicNameValuePair(PARAM_CLIENTID, session.getApiKey()),
			      new BasicNameValuePair(PARAM_REDIRECTURI, REDIRECTURI),
			      new BasicNameValuePair("display", "touch"),
			      new BasicNameValuePair("scope",REQUIRED_EXTPERMISSIONS));

		return Url.createUri("https", "www.facebook.com", -1, "/dialog/oauth/", (List) params, null);		
	}
	
	public static boolean didUserDenyOrCancel(final String url) {
        // A plain substring test on the raw URL, so it matches only when this parameter is not
        // percent-encoded; a null url throws NullPointerException.
        return url.contains("error_reason=user_denied");
    }

    /**
     * Acts only on authorize_success URLs carrying a session={...} object, and stores that
     * object's uid in the session. A missing uid or expires key throws JSONException, which is
     * logged and leaves the session unchanged.
     */
    public void parseUrlForSessionData(final String url) {
        // Decoding first turns percent-escaped braces back into { and } so the checks below can
        // find the JSON.
        String decodedUrl = URLDecoder.decode(url);
        if (decodedUrl != null &&
                decodedUrl.startsWith("https://graph.facebook.com/oauth/authorize_success") &&
                decodedUrl.contains("session={") &&
                decodedUrl.contains("}")) {
            try {
                // Takes the text from the first { through the first }. For example,
                // ...session={"uid":"7","expires":99}&x gives {"uid":"7","expires":99}.
                String jsonStr = decodedUrl.substring(decodedUrl.indexOf('{'), decodedUrl.indexOf('}') + 1);
                logger.debug("session json: {}", jsonStr);
                JSONObject json = new JSONObject(jsonStr);
                String uId = json.getString(JSON_UID);
                logger.debug("uId: {}", uId);
                long expires = json.getLong(JSON_EXPIRES);
                logger.debug("expires: {}", expires);
                logger.debug("systime: {}", System.currentTimeMillis() / 1000);
                this.session.setSession(uId);
            } catch (JSONException e) {
                logger.error("parseUrlForSessionData", e);
            }
        }
    }

	/**
	 * Fetches and sets Facebook Session Access Token and Expire time for a
	 * given Url containing the authorization code.
	 * 
	 * @return Integer validation result or success
	 */
	public int getAccessTokenForCodeUrl(final String url) {

		logger.debug("{}", URLDecoder.decode(url));

		// Stays -1 (RESULT_DONOTOVERRIDEURL) when the url is not the redirect or has no code.
		// Callers can thus tell "not our URL" apart from a failed exchange.
		int result = -1; // RESULT_DONOTOVERRIDEURL;

		String code = this.extractAuthorizationCode(url);
		if (!Strings.isNullOrEmpty(code)) {

			logger.debug("code: {}", code);

			// Form body for the token exchange. The key and secret come from the session, and only
			// the code is URL-encoded.
			StringBuilder params = new StringBuilder();
			params.append(PARAM_CLIENTID).append("=").append(session.getApiKey());
			params.append("&").append(PARAM_REDIRECTURI).append("=").append(REDIRECTURI);
			params.append("&").append(PARAM_CLIENTSECRET).append("=").append(session.getApiSecret());
			params.append("&").append(PARAM_CODE).append("=").append(URLEncoder.encode(code));

			try {
				String resultReq = postRequest(URL_FACEBOOK_ACCESSTOKEN, params.toString());
				logger.debug("resultReq length: {}", resultReq.length());

				if (resultReq.startsWith("{")) {
					// a JSON body is treated as an error; a success result is
					// formatted as 'access_token=..&expires=..'
					result = RESULT_NOTOKEN;
				} else {
					String strAccessToken = null;
					String strExpires = null;

					// Splits access_token=T&expires=S by position: the token lies between the
					// first = and the first &, and the expiry follows the first = after the &. For
					// access_token=abc&expires=3600 this gives abc and 3600.
					int idxAnd = resultReq.indexOf('&');
					if (idxAnd > -1) {
						strAccessToken = resultReq.substring(resultReq.indexOf('=') + 1,
								idxAnd);
						strExpires = resultReq.substring(resultReq.indexOf('=',
								idxAnd) + 1); // String converted to long below
					} else { // response only has the access token
						strAccessToken = resultReq.substring(resultReq.indexOf('=') + 1);
					}

					// The reply's expiry is a lifetime in seconds, made absolute by adding the
					// current Unix time. With now at 1000 and expires=3600 the result is 4600. A
					// value of 0 means no expiry was sent and becomes absent below; a non-numeric
					// value makes the token expire now.
					long expires = 0;
					if (Strings.isNullOrEmpty(strExpires) == false) {
						try {
							expires = (System.currentTimeMillis() / 1000)
									+ Long.parseLong(strExpires);
						} catch (final NumberFormatException nfe) {
							logger.error("", nfe);
							expires = (System.currentTimeMillis() / 1000);
						}

					}
					logger.debug("accessToken received: {}", !Strings.isNullOrEmpty(strAccessToken));
					logger.debug("expires: {} ({})", expires, strExpires);

					this.session.setAccessToken(strAccessToken, expires == 0 ? Optional.<Long>absent() : Optional.of(expires));
					result = RESULT_API_EC_SUCCESS;
				} // link could be parsed for access token
			} catch (IOException e) {
				logger.error("", e);
				result = RESULT_IOEXCEPTION;
			}
		} // link could be parsed for authorization code

		return result;
	}

    /**
     * Returns the value of the first code parameter when the URL's scheme, host and path equal
     * REDIRECTURI. Port, query and fragment play no part in that match. A null, unparsable or
     * non-matching URL, or one with no code, gives null.
     */
    private String extractAuthorizationCode(final String url) {
        String code;
        if (url == null) {
            code = null;
        } else {           
            try {
                URI uri = new URI(url);
                if (String.format("%s://%s%s", uri.getScheme(), uri.getHost(), uri.getPath()).equals(REDIRECTURI)) {
                    List<NameValuePair> queryItems = URLEncodedUtils.parse(uri, "UTF-8");
                    Collection<NameValuePair> codeParams = Collections2.filter(queryItems, isCodeParam);
                    
                    if (codeParams.size() > 1) {
                        logger.warn("Found multiple 'code' params in redirect url, using first code value: {}", url);
                    }
                    
                    if (!codeParams.isEmpty()) {
                        NameValuePair codeParam = codeParams.iterator().next();
                        code = codeParam.getValue();
                        logger.trace("found authorization code: {}", code);
                        return code;
                    } else {
                        logger.warn("Authorization code not found in url: {}", url);
                    }
                }
            } catch (URISyntaxException e) {
                logger.error("url: {}", url, e);
            }
            code = null;
        }
        return code;
    }
	
	
	/**
	 * Generates url string of Me Picture with access_token parameter included.
	 * 
	 * @return String Url of Fb me picture
	 */
	public String getMePictureUrl() {
		// The token is appended without encoding; with no token in the session the URL ends in
		// access_token=null.
		StringBuilder urlBuff = new StringBuilder();
		urlBuff.append(URL_FACEBOOK_MEPICTURE).append("?").append(PARAM_ACCESSTOKEN).append("=")
				.append(session.getAccessToken());
		return urlBuff.toString();
	}

	/**
	 * Send out a RSVP request to Facebook. And additional argument selects attending status.
	 * 
	 * @param eventId
	 *            ID of the event
	 * @param rsvpStatus
	 *            String on selected RSVP status
	 * @param callback
	 *            String with callback name for JSONP response, null for JSON
	 * @return Integer success or error response code
	 */
	public int eventRsvp(final String eventId, final String rsvpStatus, final String callback) {

		int errorCode = RESULT_API_EC_SUCCESS;

		try {
			// Values are joined without URL-encoding, so eventId, rsvpStatus and callback must
			// already be valid in a form body.
			StringBuilder params = new StringBuilder();
			params.append(PARAM_ACCESSTOKEN).append("=").append(session.getAccessToken());
			params.append("&").append(PARAM_EVENTID).append("=").append(eventId);
			params.append("&").append(PARAM_RSVPSTATUS).append("=").append(rsvpStatus);
			params.append("&").append(PARAM_FORMAT).append("=").append(FORMAT_JSON);
			if (callback != null) {
				params.append("&").append(PARAM_CALLBACK).append("=").append(callback);
			}
			final String result = postRequest(URL_FACEBOOK_METHOD + METHOD_EVENTRSVP,
					params.toString());
			logger.debug("rsvp result: {}", result);

			if (result.startsWith("{")) {
				// a JSON object carries the error code
				final JSONObject jsonBody = new JSONObject(result);
				// A JSON object without error_code yields RESULT_JSONERROR, while a reply that
				// does not start with { counts as success.
				errorCode = jsonBody.optInt(JSON_ERRORCODE, RESULT_JSONERROR);
			}
		} catch (UnsupportedEncodingException uee) {
			logger.error("", uee);
			errorCode = RESULT_ENCODINGEXCEPTION;
		} catch (IOException ioe) {
			logger.error("", ioe);
			errorCode = RESULT_IOEXCEPTION;
		} catch (JSONException je) {
			logger.error("", je);
			errorCode = RESULT_JSONEXCEPTION;
		}
		return errorCode;
	}

	/**
	 * Checks current session's user for a selected event is set to 'attending'.
	 * 
	 * @param eventId
	 *            ID of the event
	 * @return true user is set as attending else false
	 * @throws JSONException
	 *             If JSON Object is wrongly parsed
	 * @throws IOException
	 *             If there is a connection problem
	 */
	public boolean isAttending(final String eventId) throws IOException, JSONException, ClassCastException {
		boolean isAttending = false;

		// Without a stored user id no request is made and the result is false.
		final String sessionUserId = session.getUId();
		if (sessionUserId != null) {
			logger.debug("session user id: {}", sessionUserId);

			StringBuilder params = new StringBuilder();
			params.append(PARAM_ACCESSTOKEN).append("=").append(session.getAccessToken());
			params.append("&").append(PARAM_EVENTID).append("=").append(eventId);
			params.append("&").append(PARAM_FORMAT).append("=").append(FORMAT_JSON);

			logger.debug("eventId: {}", eventId);

			final String result = postRequest(URL_FACEBOOK_METHOD + METHOD_GETMEMBERS,
					params.toString());

			logger.debug("result: {}", result);

			// validate JSONObject
			if (result != null && result.equals("{}") == false) {
				JSONObject jsonResultBody = new JSONObject(result);

				// validate JSONObject attending
				final Object o = jsonResultBody.get("attending");
				logger.debug("o: {}", o);
				if (o != null && o.toString().equals("{}") == false) {
					final JSONArray attendingUsers = (JSONArray) o;
					for (int i = 0; i < attendingUsers.length(); i++) {
						final String id = attendingUsers.getString(i);
						// Ids are compared as text, so a match needs the array entry to read
						// exactly as the uid stored in the session.
						if (sessionUserId.equals(id)) {
							isAttending = true;
							break;
						}
					}
				}
			}
		}

		return isAttending;
	}

	/**
	 * Send out a session expire request.
	 * 
	 * @param callback
	 *            String with callback name for JSONP response, null for JSON
	 * @return Integer success or error response code
	 */
	private int expireSession(final String callback) {

		// Handles the reply the same way eventRsvp does. A JSON object supplies the error code,
		// other replies count as success, and exceptions map to the RESULT_*EXCEPTION codes.
		int errorCode = RESULT_API_EC_SUCCESS;

		try {
			StringBuilder params = new StringBuilder();
			params.append(PARAM_ACCESSTOKEN).append("=").append(session.getAccessToken());
			params.append("&").append(PARAM_FORMAT).append("=").append(FORMAT_JSON);
			if (callback != null) {
				params.append("&").append(PARAM_CALLBACK).append("=").append(callback);
			}
			final String result = postRequest(URL_FACEBOOK_METHOD + METHOD_EXPIRESESSION,
					params.toString());
			logger.debug("expireSession result: {}", result);

			if (result.startsWith("{")) {
				// a JSON object carries the error code
				final JSONObject jsonBody = new JSONObject(result);
				errorCode = jsonBody.optInt(JSON_ERRORCODE, RESULT_JSONERROR);
			}
		} catch (UnsupportedEncodingException e) {
			logger.error("", e);
			errorCode = RESULT_ENCODINGEXCEPTION;
		} catch (IOException e) {
			logger.error("", e);
			errorCode = RESULT_IOEXCEPTION;
		} catch (JSONException e) {
			logger.error("", e);
			errorCode = RESULT_JSONEXCEPTION;
		}
		return errorCode;
	}

	/**
	 * Form-encoded overload used by every request in this class.
	 */
	private static String postRequest(final String url, final String params) throws IOException {
		return postRequest(url, params, "application/x-www-form-urlencoded");
	}

	private static String postRequest(final String url, final String params,
			final String contentType) throws IOException {

		// The same object goes to StrictModeHelper.disable and, in the finally block, to restore,
		// so the change is undone even when the request throws.
		final Object dummyObj = new Object();
		String result;
		HttpClient client = null;
		try {
			StrictModeHelper.disable(dummyObj);
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
			client = new DefaultHttpClient(httpParameters);
			HttpPost post = new HttpPost(url);
			post.setHeader("Content-Type", contentType);

			post.setEntity(new StringEntity(params));
			HttpResponse response = client.execute(post);

			// A non-200 status logs the body and throws IOException with the reason phrase, so
			// callers handle HTTP errors the same way as network failures.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				logger.error("response: {}", EntityUtils.toString(response.getEntity()));
				throw new IOException(response.getStatusLine().getReasonPhrase());
			}
			final HttpEntity entity = response.getEntity();
			result = EntityUtils.toString(entity);
		} finally {
			// A new client is built for each call and shut down here, so no connection is reused
			// between requests.
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
			StrictModeHelper.restore(dummyObj);
		}

		return result;
	}

	/**
	 * Returns the session object itself, not a copy.
	 */
	public FacebookSessionGraph getSession() {
		return this.session;
	}
}
