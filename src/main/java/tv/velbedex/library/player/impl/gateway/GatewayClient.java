/*
 * Turns gateway calls into HTTP traffic and leaves the transport itself to subclasses through the
 * abstract post and get. An RGW call wraps the params as the single element of an array body in an
 * AMF message, which buildRequestData can encode to bytes. A CGW call flattens the params into
 * string query parameters on a URL made from the method name. parseResponse is the shared decoder
 * for reply bytes: it returns the first element of the AMF body and turns empty, unreadable or
 * bodiless replies into a COMMUNICATION_ERROR GatewayException.
 */
package tv.velbedex.library.player.impl.gateway;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.library.player.impl.rtmp.AmfException;
import tv.velbedex.library.player.impl.rtmp.AmfMessage;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.library.player.impl.rtmp.AmfValue;
import tv.velbedex.library.player.impl.rtmp.util.RawData;
import tv.velbedex.utils.UriBuilder;

public abstract class GatewayClient {

    private static final Logger logger = LoggerFactory.getLogger(GatewayClient.class);

    private static final boolean LOG_AMF_TRAFFIC = false;

    /**
     * The message is built here, so subclasses only ever receive a finished AmfMessage.
     */
    final AmfObject post(String url, String methodName, AmfObject params) throws GatewayException{
        AmfMessage msg = buildMessage(methodName, params);
        return post(url, msg);
    }

    /**
     * params must have no null values, because buildURI calls toString on each one.
     */
    final AmfObject get(String url, String methodName, Map<String, Object> params) throws GatewayException {
        URI uri = buildURI(url, methodName, params);
        return get(uri);
    }

    protected abstract AmfObject post(String url, AmfMessage msg) throws GatewayException;

    protected abstract AmfObject get(URI uri) throws GatewayException;

    /**
     * Encodes into a buffer that starts empty. An encoding failure becomes COMMUNICATION_ERROR,
     * with the function name in place of "[%s]".
     */
    protected static byte[] buildRequestData(AmfMessage amfMessage) throws GatewayException {
        try {
            RawData requestdata = new RawData(new byte[0]);
            amfMessage.writeMessage(requestdata);

            return requestdata.data;
        } catch (AmfException e) {
            logger.error("Error writing request message to AMF.", e);
            throw new GatewayException("[%s] Error writing request message to AMF.", GatewayErrorCode.COMMUNICATION_ERROR, e, amfMessage.funcname);
        }
    }

    private static AmfMessage buildMessage(String methodName, AmfObject params) {
        AmfObject body = new AmfObject();

        body.type = AmfValue.ARRAY;

        // The params go in as one unnamed element, so the body is a one-element array.
        body.chainObject(null, params);

        logger.isWarnEnabled();

        return new AmfMessage(methodName, body);
    }

    private URI buildURI(String url, String methodName, Map<String, Object> params) {
        // Transform map into string only map -> map<string, string>
        HashMap<String, String> transformedParams = new HashMap<String, String>();
        Set<Map.Entry<String, Object>> entries = params.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            Object value = entry.getValue();
            // Doubles and floats use %f with six decimals, so 2.5 becomes "2.500000", and the
            // decimal separator is always a dot. Other values use toString, so a null
            // value throws.
            String stringValue = (value instanceof Double || value instanceof Float) ? String.format(Locale.US, "%f", value) : value.toString();
            transformedParams.put(entry.getKey(), stringValue);
        }

        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            // Should not happen
            throw new RuntimeException(e);
        }

        String scheme = uri.getScheme();
        // Dots in the method name become path slashes: "Velbedex.searchBroadcast" gives
        // "rgw/Velbedex/searchBroadcast.amf". Only the scheme, host and port of url are kept.
        String relativeURL = String.format("rgw/%s.amf", methodName.replace('.', '/'));

        // Any path in url is dropped, since only the scheme and authority go into the built URI.
        URI actualURI = UriBuilder.build(scheme, uri.getAuthority(), relativeURL, transformedParams);
        logger.isWarnEnabled();

        return actualURI;
    }

    protected static AmfObject parseResponse(String uri, byte[] responseData) throws GatewayException {
        // Both null and zero-length replies are rejected before decoding begins.
        if ((responseData == null) || (responseData.length == 0)) {
            String errorMsg = String.format("[%s] HTTP response readed length is zero.", uri);
            logger.error(errorMsg);
            throw new GatewayException(errorMsg, GatewayErrorCode.COMMUNICATION_ERROR, null);
        }

        RawData ad = new RawData(responseData);
        AmfMessage eRespMsg;
        try {
            eRespMsg = AmfMessage.parse(ad);
        } catch (AmfException e) {
            String errorMsg = String.format("[%s] Error reading Amf response message.", uri);
            logger.error(errorMsg, e);
            throw new GatewayException(errorMsg, GatewayErrorCode.COMMUNICATION_ERROR, e);
        } catch (ArrayIndexOutOfBoundsException e) {
            String errorMsg = String.format("[%s] Invalid AMF object structure length.", uri);
            logger.error(errorMsg, e);
            throw new GatewayException(errorMsg, GatewayErrorCode.COMMUNICATION_ERROR, e);
        }

        AmfObject response = null;
        if (eRespMsg.body != null) {
            // Zero elements log this warning and then fail at the null check below; with several
            // elements, only the first is used.
            if (eRespMsg.body.chainValue.size() != 1) {
                logger.warn("Warning: more than 1 element returned in body of AmfMessage");
            }
            response = eRespMsg.body.chainValue.size() > 0 ? eRespMsg.body.chainValue.get(0) : null;
        }
        if (response == null) {
            String errorMsg = String.format("[%s] Result is null.", uri);

            logger.error(errorMsg);
            throw new GatewayException(errorMsg, GatewayErrorCode.COMMUNICATION_ERROR, null);
        }
        logger.isWarnEnabled();
        return response;
    }

}
