/*
 * Builds AMF parameter objects for social-network remote calls and sends them through the secure
 * gateway call inherited from Gateway. A status update nests one object per network under
 * "networks", while the Facebook video notification sends flat fields. Listing channel categories
 * sends only the default parameters. Tokens and session ids go through createAccessToken before
 * they are sent.
 */
package tv.velbedex.gateway;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.annotation.Nullable;

import quince.Strings;

import tv.velbedex.library.player.impl.gateway.Gateway;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.library.player.impl.rtmp.AmfValue;
import tv.velbedex.utils.Base64;
import tv.velbedex.utils.Result;
import tv.velbedex.utils.Rc4;
import tv.velbedex.utils.XorCodec;

public class SocialGateway extends Gateway {

    private static final Logger logger = LoggerFactory.getLogger(SocialGateway.class);

    private static final String LIST_CHANNEL_CATEGORIES = "Velbedex.listChannelCategories";
    private static final String CHANNEL_CODE = "channelCode";
    private static final String NETWORKS = "networks";
    private static final String FACEBOOK = "facebook";
    private static final String VELBEDEX = "velbedex";
    private static final String MESSAGE = "message";
    private static final String FILE_NAME = "fileName";

    private static final String SEND_STATUS_UPDATE = "Velbedex.sendStatusUpdate";

    /**
     * Returns true on success; on failure it only logs the result, so the caller sees just false.
     */
    public static boolean sendStatusUpdate(String socialNetworksSessionId, String facebookAccessToken, String message) {
        AmfObject param = createDefaultParams();
        param.chainString(MESSAGE, message);

        // Resulting shape: networks = {facebook: {access token}, velbedex: {session id}}, with
        // both values passed through createAccessToken; each nested object has its type set to
        // OBJECT before it is chained in.
        AmfObject networks = new AmfObject();
        networks.type = AmfValue.OBJECT;

        AmfObject facebook = new AmfObject();
        facebook.type = AmfValue.OBJECT;
        facebook.chainString(PARAM_ACCESS_TOKEN, createAccessToken(facebookAccessToken));
        networks.chainObject(FACEBOOK, facebook);

        AmfObject velbedex = new AmfObject();
        velbedex.type = AmfValue.OBJECT;
        velbedex.chainString(PARAM_SESSION_ID, createAccessToken(socialNetworksSessionId));
        networks.chainObject(VELBEDEX, velbedex);

        param.chainObject(NETWORKS, networks);

        Result<GatewayException, AmfObject> result = executeRGWSecure(
                SEND_STATUS_UPDATE,
                param);

        if (result.isFailure()) {
            logger.warn(SEND_STATUS_UPDATE + " failed: {}", result);
        }

        return result.isSuccess();
    }

    /**
     * Unlike sendStatusUpdate, this returns the gateway result, so the caller gets the exception
     * on failure.
     */
    public static Result<GatewayException, AmfObject> sendVideoCreatedNotificationToFacebook(String facebookUsername, String sessionId,
                                                                                            String channelCode, String fileName, String broadcasterId,
                                                                                            @Nullable String message) {
        AmfObject params = createDefaultParams();
        params.chainString(PARAM_USERNAME, facebookUsername);
        params.chainString(PARAM_SESSION_ID, sessionId);
        params.chainString(CHANNEL_CODE, channelCode);
        params.chainString(FILE_NAME, fileName);
        // The message is optional and is left out entirely when it is null or empty.
        if (!Strings.isNullOrEmpty(message)) {
            params.chainString(MESSAGE, message);
        }
        // The broadcaster id, not a token from the caller, is what goes through createAccessToken
        // here.
        params.chainString(PARAM_ACCESS_TOKEN, createAccessToken(broadcasterId));
        return executeRGWSecure(
                "Broadcaster.sendVideoCreatedNotificationToFacebook",
                params);
    }

    public static Result<GatewayException, AmfObject> listChannelCategories() {
        // Takes no arguments; the request carries only the default parameters, and "categories"
        // and -1 go on to the gateway call.
        return executeRGWSecure(
                LIST_CHANNEL_CATEGORIES,
                createDefaultParams(),
                "categories",
                -1);
    }

    // Encrypts the token and encodes it as Base64 without the '+', '/' and '=' characters.
    private static String createAccessToken(String src) {
        // Null or empty input yields null instead of an encrypted value.
        if (Strings.isNullOrEmpty(src)) {
            return null;
        } else {
            // The RC4 key comes from the hex constant passed through XorCodec.xorBytes with 255.
            // The input bytes come from getBytes with no charset, so the platform default encoding
            // is used. The characters stripped afterwards are gone, so the result cannot be
            // Base64-decoded back as it stands.
            return Base64.encodeToString(Rc4.crypt(XorCodec.xorBytes(XorCodec.hexToBytes("9cc78a888dbea8ad9ecdaab4"), 255), src.getBytes()), true)
                    .replaceAll("\\+", "")
                    .replaceAll("\\/", "")
                    .replaceAll("=", "");
        }
    }

}
