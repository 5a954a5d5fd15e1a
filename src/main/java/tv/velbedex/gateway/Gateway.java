/*
 * Static client for remote gateway calls that cover following channels and events, video sharing,
 * status updates, geo lookup, categories, channel status and in-app purchases. Each method builds
 * its parameters on top of createDefaultParams and names a remote method. It then runs the call
 * through executeRGW or executeRGWSecure, inherited from the base class, and often names a reply
 * key and expected type to extract. Results come back as booleans, strings or Either values that
 * hold a GatewayException or the extracted AmfObject. Tokens and session ids sent to the social
 * endpoints are RC4-encrypted with a key derived from a constant, and the connect credentials
 * received are decrypted with that same key.
 */
package tv.velbedex.gateway;

import com.google.common.base.Strings;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.Assert;
import tv.velbedex.library.player.impl.gateway.GatewayErrorCode;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.library.player.impl.rtmp.AmfValue;
import tv.velbedex.utils.Base64;
import tv.velbedex.utils.Either;
import tv.velbedex.utils.Result;
import tv.velbedex.utils.Success;
import tv.velbedex.utils.VelbedexRC4;
import tv.velbedex.utils.XorCodec;

public class Gateway extends tv.velbedex.library.player.impl.gateway.Gateway {
    private static final Logger logger = LoggerFactory.getLogger(Gateway.class);
    
    private static final String METHOD_DROP_VIDEO = "Video.dropVideo";
    private static final String METHOD_VIDEO_GET_MAIN_INFO = "Video.getMainInfo";
    private static final String METHOD_VELBEDEX_SEND_STATUS_UPDATE = "Velbedex.sendStatusUpdate";
    private static final String METHOD_BROADCASTER_SEND_STATUS_UPDATE = "Broadcaster.sendStatusUpdate";
    private static final String METHOD_VIDEO_GETGEOINFOBYPOSITION = "Video.getGeoInfoByPosition";
    private static final String METHOD_LIST_CHANNEL_CATEGORIES = "Velbedex.listChannelCategories";
    private static final String METHOD_IS_FOLLOWED_CHANNEL = "Velbedex.isFollowedChannel";

    private static final String PARAM_VELBEDEX               = "velbedex";
    private static final String PARAM_FACEBOOK              = "facebook";
    private static final String PARAM_STATUS                = "status";
    private static final String PARAM_MESSAGE               = "message";
    private static final String PARAM_NETWORKS              = "networks";
    private static final String PARAM_TRACKING_ID           = "trackingId";
    private static final String PARAM_STORE_TYPE            = "storeType";
    private static final String PARAM_STORE_ID              = "storeId";
    
    private static final String PARAM_PURCHASEDATA          = "purchaseData";
    private static final String PARAM_SIGNATURE             = "signature";
    private static final String PARAM_PURCHASE_ID           = "purchaseId";
    
    /**
     * PARAM_FILE_NAME and PARAM_REMOTE_FILENAME share the wire name fileName; the calls below use
     * PARAM_REMOTE_FILENAME.
     */
    private static final String PARAM_FILE_NAME             = "fileName";
    private static final String PARAM_REMOTE_FILENAME  		= "fileName";
    private static final String PARAM_LATITUDE 				= "latitude";
    private static final String PARAM_LONGITUDE 			= "longitude";
    private static final String PARAM_CHANNEL_CODE			= "channelCode";
    private static final String PARAM_FOLLOWED				= "followed";
    private static final String PARAM_ONLINE				= "online";
    
    /**
     * Reply keys passed to the gateway calls to pick which part of the response is returned.
     */
    private static final String KEY_PAYMENTS                = "payments";
    private static final String KEY_PURCHASE_STATUS         = "status";
    private static final String KEY_PURCHASE_ID             = "purchaseId";

    private static final String METHOD_GET_PAYMENT_HISTORY              = "Purchase.getPaymentHistory";
    private static final String METHOD_GET_PRODUCT_LIST                 = "Purchase.getProductList";
    private static final String METHOD_START_ANDROID_MARKET_PURCHASE    = "Purchase.startAndroidMarketPurchase";
    private static final String METHOD_CHECK_PURCHASE_STATUS            = "Purchase.checkPurchaseStatus";
    private static final String METHOD_FOLLOW_CHANNEL	                = "Velbedex.followUser";
    private static final String METHOD_UNFOLLOW_CHANNEL                	= "Velbedex.unfollowUser";
    private static final String METHOD_FOLLOW_EVENT	                	= "Velbedex.followEvent";
    private static final String METHOD_UNFOLLOW_EVENT                	= "Velbedex.unfollowEvent";
    private static final String METHOD_GET_CHANNEL_STATUS               = "Velbedex.getChannelStatus";
    private static final String METHOD_GET_FACEBOOK_CONNECT_CREDENTIALS = "Velbedex.getFacebookConnectCredentials";

    /**
     * Follows a live channel when join is true and unfollows it otherwise. The channel id is sent
     * as an AMF double, which holds long ids exactly only up to 2^53.
     */
    public static boolean joinOrLeaveCrowd(boolean join, String userName, String sessionId, long channelId) {
    	String method;
		if (join) {
			method = METHOD_FOLLOW_CHANNEL;
		} else {
			method = METHOD_UNFOLLOW_CHANNEL;
		}
    	AmfObject params = createDefaultParams();
        params.chainString("userName", userName);
        params.chainString("sessionId", sessionId);
        params.chainDouble("channelId", channelId);
        
        Result<GatewayException, AmfObject> result = executeRGWSecure(method, params, "success", AmfValue.BOOL);
        // Any failed call gives false; otherwise the extracted success boolean decides, so a reply
        // whose success is false also gives false.
        return result.isSuccess() && result.getSuccess().boolValue;
    }
    
    /**
     * Same flow as joinOrLeaveCrowd but for upcoming events. The id is sent as a decimal string
     * rather than a double, so eventId 1234 goes as "1234".
     */
    public static boolean attendOrUnAttendEvent(boolean attend, String userName, String sessionId, long eventId) {
    	String method;
		if (attend){
			method = METHOD_FOLLOW_EVENT;
		} else {
			method = METHOD_UNFOLLOW_EVENT;
		}
    	AmfObject params = createDefaultParams();
        params.chainString("userName", userName);
        params.chainString("sessionId", sessionId);
        params.chainString("eventId", Long.toString(eventId));
        
        Result<GatewayException, AmfObject> result = executeRGWSecure(method, params, "success", AmfValue.BOOL);
        return result.isSuccess() && result.getSuccess().boolValue;
    }
    
    /**
     * Asks the server to drop the uploaded video named by remoteFileName; the result is true only
     * when the reply's success field is true.
     */
    public static boolean dropVideo(String username, String sessionId, String remoteFileName){
    	AmfObject params = createDefaultParams();
        params.chainString("userName", username);                           
        params.chainString("sessionId", sessionId);          				
        params.chainString(PARAM_REMOTE_FILENAME, remoteFileName);							
        
        Result<GatewayException, AmfObject> result = executeRGWSecure(METHOD_DROP_VIDEO, params, "success", AmfValue.BOOL);
        return result.isSuccess() && result.getSuccess().boolValue;
    }
    
    /**
     * Reads a video's siteUrl from its main info and returns null when the call fails.
     */
    public static String getVideoSiteUrl(String username, String sessionId, String remoteFilename){
    	AmfObject params = createDefaultParams();
        params.chainString("userName", username);                           
        params.chainString("sessionId", sessionId);          				
        params.chainString(PARAM_REMOTE_FILENAME, remoteFilename);							

        Result<GatewayException, AmfObject> result = executeRGWSecure(METHOD_VIDEO_GET_MAIN_INFO, params, "siteUrl", AmfValue.STRING);
        return result.isSuccess()?result.getSuccess().stringValue():null;
    }
    
    /**
     * Posts a status message to the selected networks. Only networks whose flag is set go into the
     * array, each as an unnamed element, in the fixed order twitter, facebook, aim, myspace
     * whatever the parameter order. For example, addFacebook and addAIM alone give ["facebook",
     * "aim"], and all flags false send an empty array.
     */
    public static boolean sendStatusUpdate(String sessionId, String userName, String message,
    		boolean addFacebook, boolean addTwitter, boolean addAIM, boolean addMyspace){

    	AmfObject req = createDefaultParams(); 
    	req.chainString("userName", userName);
    	req.chainString("sessionId", sessionId);
    	req.chainString(PARAM_MESSAGE, message);
    	AmfObject networks = new AmfObject();
    	networks.type = AmfValue.ARRAY;
    	if(addTwitter)
    		networks.chainString(null, "twitter");
    	if(addFacebook)
    		networks.chainString(null, "facebook");
    	if(addAIM)
    		networks.chainString(null, "aim");
    	if(addMyspace)
    		networks.chainString(null, "myspace");
    	req.chainArray(PARAM_NETWORKS, networks);

        Result<GatewayException, AmfObject> result = executeRGWSecure(METHOD_BROADCASTER_SEND_STATUS_UPDATE, req);
        // Only whether the call failed matters here; the reply content is not read, and a failure
        // is logged before returning false.
        if (result.isFailure()) {
        	logger.warn("Broadcaster.sendStatusUpdate failed: {}", result);
        }
        return result.isSuccess();
    }
    
    /**
     * Status update whose credentials travel encrypted inside a nested networks object, {facebook:
     * {accessToken}, velbedex: {sessionId}}, rather than as the top-level userName and sessionId
     * that other calls send. A null or empty token or session id goes on as null, because
     * encryptString skips those.
     */
    public static boolean sendVelbedexStatusUpdate(String sessionId, String fbAccessToken, String message) {
    	AmfObject req = createDefaultParams();
    	req.chainString(PARAM_MESSAGE, message);
    	AmfObject networks = new AmfObject();
    	networks.type = AmfValue.OBJECT;
    	AmfObject facebook = new AmfObject();
    	facebook.type = AmfValue.OBJECT;
    	facebook.chainString("accessToken", encryptString(fbAccessToken));
    	networks.chainObject(PARAM_FACEBOOK, facebook);
    	AmfObject velbedex = new AmfObject();
    	velbedex.type = AmfValue.OBJECT;
		velbedex.chainString("sessionId", encryptString(sessionId));
		networks.chainObject(PARAM_VELBEDEX, velbedex);
    	req.chainObject(PARAM_NETWORKS, networks);

        Result<GatewayException, AmfObject> result = executeRGWSecure(METHOD_VELBEDEX_SEND_STATUS_UPDATE, req);
        if (result.isFailure()) {
        	logger.warn("Velbedex.sendStatusUpdate failed: {}", result);
        }
        return result.isSuccess();
    }
    
    /**
     * Looks up geo info for a position with no user or session and returns the raw Either for the
     * caller to unpack.
     */
    public static Either<GatewayException, AmfObject> getGeoInfoByPosition(double latitude, double longitude){
    	AmfObject params = createDefaultParams();
        params.chainDouble(PARAM_LATITUDE, latitude);                           
        params.chainDouble(PARAM_LONGITUDE, longitude);          				
        return executeRGW(METHOD_VIDEO_GETGEOINFOBYPOSITION, params);
    }
    
    /**
     * Shares an uploaded video to the channel given as channelCode and returns the gateway's
     * Either unchanged.
     */
    public static Either<GatewayException, AmfObject> sendToYoutube(String username, String sessionId, String channel, String remoteFileName){
    	AmfObject params = createDefaultParams();
        params.chainString("userName", username);                           
        params.chainString("sessionId", sessionId);          				
        params.chainString(PARAM_CHANNEL_CODE, channel);
        params.chainString(PARAM_REMOTE_FILENAME, remoteFileName);							
        return executeRGWSecure("Broadcaster.sendYoutube", params, null);
    }

    /**
     * Notifies about a created video and sends the access token encrypted. The message key is
     * added only for a non-empty message, so null and "" both leave it out.
     */
    public static Either<GatewayException, AmfObject> sendToFacebook(String username, String sessionId, String channel,
            String remoteFileName, String facebookAccessToken, String message) {
        AmfObject params = createDefaultParams();
        params.chainString("userName", username);
        params.chainString("sessionId", sessionId);
        params.chainString(PARAM_CHANNEL_CODE, channel);
        params.chainString(PARAM_REMOTE_FILENAME, remoteFileName);
        if (!Strings.isNullOrEmpty(message)) {
            params.chainString(PARAM_MESSAGE, message);
        }
        params.chainString("accessToken", encryptString(facebookAccessToken));
        return executeRGWSecure("Broadcaster.sendVideoCreatedNotificationToFacebook", params, null);
    }

    /**
     * Overload that sends no message.
     */
    public static Either<GatewayException, AmfObject> sendToFacebook(String username, String sessionId, String channel,
            String remoteFileName, String facebookAccessToken) {
        return sendToFacebook(username, sessionId, channel, remoteFileName, facebookAccessToken, null);
    }

    /**
     * Records acceptance of the terms of service. The locale is sent through Locale.toString, so
     * Locale.US gives "en_US".
     */
    public static Either<GatewayException, AmfObject> acceptTos(String username, String sessionId, Locale locale) {
        AmfObject params = createDefaultParams();
        params.chainString("locale", locale.toString());
        params.chainString("userName", username);
        params.chainString("sessionId", sessionId);
        return executeRGWSecure("Velbedex.registerMobileTosAccept", params, null);
    }

    /**
     * Fetches channel categories without any user or session and selects the categories key of the
     * reply.
     */
    public static Either<GatewayException, AmfObject> listCategories(){
    	logger.debug("Gateway::listCategories()");
    	
    	AmfObject params = createDefaultParams();
    	return executeRGW(METHOD_LIST_CHANNEL_CATEGORIES, params, "categories");
    }
    
    public final static Either<GatewayException, Boolean> isChannelOnline(long channelId) {
		AmfObject params = createDefaultParams();
		params.chainDouble("channelId", channelId);
		// The reply's status string decides: exactly "online" gives true and any other value gives
		// false. A failed call passes its GatewayException through as an Error.
		Either<GatewayException, AmfObject> result = executeRGW(METHOD_GET_CHANNEL_STATUS, params, PARAM_STATUS);
		return result.isSuccess()
				? Success.create(result.getSuccess().stringValue().equals(PARAM_ONLINE))
				: tv.velbedex.utils.Error.create(result.getError());
	}
    
    /**
     * Checks whether the user follows a channel by reading the followed field as a boolean. Unlike
     * joinOrLeaveCrowd, a failed call comes back as an Error instead of being folded into false.
     */
    public final static Either<GatewayException, Boolean> isFollowedChannel(String username, String sessionId, long channelId) {
		AmfObject params = createDefaultParams();
		params.chainString("userName", username);
		params.chainString("sessionId", sessionId);
		params.chainDouble("channelId", channelId);
		Result<GatewayException, AmfObject> result = executeRGWSecure(METHOD_IS_FOLLOWED_CHANNEL, params, PARAM_FOLLOWED, AmfValue.BOOL);
		return result.isSuccess()
				? Success.create(result.getSuccess().boolValue)
				: tv.velbedex.utils.Error.<GatewayException, Boolean>create(result.getError());
	}
    
    /**
     * RC4-encrypts the string, Base64-encodes it and escapes the characters that are unsafe in URLs.
     */
    private static String encryptString(String toEncrypt) {
        String result = null;
        // Null or empty input is not encrypted and yields null.
        if (!Strings.isNullOrEmpty(toEncrypt)) {
        // The key bytes come from the hex constant through XorCodec. getFacebookConnectCredentials
        // derives the identical key to decrypt, so the two derivations must change together.
        byte[] buff = XorCodec.xorBytes(XorCodec.hexToBytes("9cc78a888dbea8ad9ecdaab4"),255);
        // getBytes() uses the platform default charset, which is UTF-8 on Android. The Base64
        // characters +, / and = then become %2B, %2F and %3D, so "ab+/=" ends up as "ab%2B%2F%3D".
        // No escape contains a replaced character, so the order of the replacements does not
        // matter.
        result = Base64.encodeToString(VelbedexRC4.rc4Encrypt(buff, toEncrypt.getBytes()), true)
                .replaceAll("\\+", "%2B")
                .replaceAll("\\/", "%2F")
                .replaceAll("=", "%3D");
        }

        return result;
    }
    
    public static Either<GatewayException, AmfObject> getPaymentHistory(String username, String sessionId) {
        AmfObject params = createDefaultParams();

        // Apart from these assertions, the ifs below leave an empty username or session id out of
        // the request instead of sending it empty.
        Assert.assertFalse(Strings.isNullOrEmpty(username));
        Assert.assertFalse(Strings.isNullOrEmpty(sessionId));

        if (!Strings.isNullOrEmpty(username)) {
            params.chainString("userName", username);
        }
        if (!Strings.isNullOrEmpty(sessionId)) {
            params.chainString("sessionId", sessionId);
        }

        return executeRGWSecure(METHOD_GET_PAYMENT_HISTORY, params, KEY_PAYMENTS);
    }
    
    /**
     * The product list needs no session. An empty store type or id is left out, and the products
     * key of the reply is selected.
     */
    public static Either<GatewayException, AmfObject> getProductList(String storeType, String storeId) {
        AmfObject params = createDefaultParams();

        if (!Strings.isNullOrEmpty(storeType)) {
            params.chainString(PARAM_STORE_TYPE, storeType);
        }
        if (!Strings.isNullOrEmpty(storeId)) {
            params.chainString(PARAM_STORE_ID, storeId);
        }

        return executeRGW(METHOD_GET_PRODUCT_LIST, params, "products");
    }
    
    /**
     * Registers a store purchase and selects the purchaseId from the reply. orderId is sent under
     * the key trackingId, while purchaseData and signature are added as given, even when null or
     * empty.
     */
    public static Either<GatewayException, AmfObject> startMarketPurchase(String username, String sessionId,
                                                                          String orderId, String purchaseData,
                                                                          String signature) {
        AmfObject params = createDefaultParams();

        Assert.assertFalse(Strings.isNullOrEmpty(username));
        Assert.assertFalse(Strings.isNullOrEmpty(sessionId));
        Assert.assertFalse(Strings.isNullOrEmpty(orderId));

        if (!Strings.isNullOrEmpty(username)) {
            params.chainString("userName", username);
        }
        if (!Strings.isNullOrEmpty(sessionId)) {
            params.chainString("sessionId", sessionId);
        }

        if (!Strings.isNullOrEmpty(orderId)) {
            params.chainString(PARAM_TRACKING_ID, orderId);
        }

        params.chainString(PARAM_PURCHASEDATA, purchaseData);
        params.chainString(PARAM_SIGNATURE, signature);

        return executeRGWSecure(METHOD_START_ANDROID_MARKET_PURCHASE, params, KEY_PURCHASE_ID);
    }

    public static Either<GatewayException, AmfObject> checkPurchaseStatus(String username, String sessionId, String purchaseId) {
        AmfObject params = createDefaultParams();

        Assert.assertFalse(Strings.isNullOrEmpty(username));
        Assert.assertFalse(Strings.isNullOrEmpty(sessionId));

        if (!Strings.isNullOrEmpty(username)) {
            params.chainString("userName", username);
        }
        if (!Strings.isNullOrEmpty(sessionId)) {
            params.chainString("sessionId", sessionId);
        }

        if (!Strings.isNullOrEmpty(purchaseId)) {
            // purchaseId is parsed as a double, so "1234" becomes 1234.0. A non-numeric string
            // throws NumberFormatException here before any request is made, and an empty one
            // leaves the key out.
            params.chainDouble(PARAM_PURCHASE_ID, Double.parseDouble(purchaseId));
        }

        return executeRGWSecure(METHOD_CHECK_PURCHASE_STATUS, params, KEY_PURCHASE_STATUS);
    }

    /**
     * Fetches the app id and secret in encrypted form and decrypts them. If either field is empty
     * or missing, a MISSING_KEY_OR_INVALID error is returned, and a failed call passes its own
     * error through.
     */
    public static Either<GatewayException, FacebookConnectCredentials> getFacebookConnectCredentials() {
        AmfObject params = createDefaultParams();

        Either<GatewayException, AmfObject> result = executeRGW(METHOD_GET_FACEBOOK_CONNECT_CREDENTIALS, params, null);

        Either<GatewayException, FacebookConnectCredentials> cleanResult;
        if (result.isSuccess()) {
            AmfObject amf = result.getSuccess();

            String encryptedAppId = amf.chainExtractString("appId");
            String encryptedAppSecret = amf.chainExtractString("appSecret");

            if (!Strings.isNullOrEmpty(encryptedAppId) && !Strings.isNullOrEmpty(encryptedAppSecret)) {
                byte[] rc4Buff = XorCodec.xorBytes(XorCodec.hexToBytes("9cc78a888dbea8ad9ecdaab4"), 255);

                // Each value is Base64-decoded directly, with no percent unescaping. It is then
                // RC4-decrypted with the same derived key encryptString uses and turned into a
                // String in the default charset.
                String appId = new String(VelbedexRC4.rc4Decrypt(rc4Buff, Base64.decode(encryptedAppId)));
                String appSecret = new String(VelbedexRC4.rc4Decrypt(rc4Buff, Base64.decode(encryptedAppSecret)));

                cleanResult = Success.create(new FacebookConnectCredentials(appId, appSecret));
            } else {
                cleanResult = tv.velbedex.utils.Error.create(new GatewayException(GatewayErrorCode.MISSING_KEY_OR_INVALID));
            }
        } else {
            cleanResult = tv.velbedex.utils.Error.create(result.getError());
        }

        return cleanResult;
    }
}
