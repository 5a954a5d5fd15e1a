/*
 * Shared plumbing for the gateway calls in Gateway. RGW takes AMF posts and CGW takes GET queries,
 * both through one shared GatewayClient. Requests start from a fresh map of default parameters,
 * with the device's description and id added for RGW. Replies pass through parseResponse, which
 * returns the whole reply, or one named part, only when the reply reports success; any other case
 * becomes a Failure holding a GatewayException. The callRGWSecure forms skip that check and hand
 * back the raw reply, either directly or to a listener on a pooled thread.
 */
package tv.velbedex.library.player.impl.gateway;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Objects;

import tv.velbedex.library.player.impl.DeviceInfo;
import tv.velbedex.library.player.impl.okhttp.OkHttpGatewayClient;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.velbedex.BuildConfig;
import tv.velbedex.velbedex.DI;
import tv.velbedex.utils.Either;
import tv.velbedex.utils.Failure;
import tv.velbedex.utils.Result;
import tv.velbedex.utils.Success;
import tv.velbedex.utils.Success2;

public class GatewayBase {

    private static final String PARAM_LOCALE = "locale";
    private static final String PARAM_BUILD_NUMBER = "buildNumber";
    private static final String PARAM_BRAND_ID = "brandId";
    private static final String PARAM_APPTYPE = "appType";
    private static final String PARAM_APPFLAVOR = "appFlavor";
    private static final String PARAM_APPVERSION = "appVersion";

    private static final String PARAM_DEVICE_OS = "deviceOS";
    private static final String PARAM_DEVICE_OS_VALUE = "Android";
    private static final String PARAM_PHONE_TYPE = "phoneType";
    private static final String PARAM_DEVICE_UDID = "udid";

    /**
     * RGW is a full endpoint with the gateway script appended. CGW is only a base, of which
     * GatewayClient.buildURI keeps just the scheme and authority.
     */
    private static final String RGW = BuildConfig.server(String.format(Locale.ENGLISH, "https://%s", "rgw.video-service.example")) + "/gateway.php";
    private static final String CGW = BuildConfig.server(String.format(Locale.ENGLISH, "https://%s", "cgw.video-service.example"));

    protected static final Logger logger = LoggerFactory.getLogger(GatewayBase.class);

    /**
     * es_ES is the only Spanish locale the gateway gets; es_MX falls back to en_US.
     */
    private static Locale LOCALE_ES = new Locale("es", "ES");

    /**
     * This is read once, when the class is first initialised, so the DI component must be ready
     * before any gateway method is used.
     */
    private static DeviceInfo deviceInfo = DI.getComponent().getDeviceInfo();
    private static final GatewayClient gwClient = new OkHttpGatewayClient();
    /**
     * Runs the asynchronous calls; their listeners are called on its threads.
     */
    private static final Executor executor = Executors.newCachedThreadPool();

    /**
     * Returns the default parameters extended with the phoneType and the udid parameters.
     */
    static Map<String, Object> createDefaultParamsMap() {
        // Builds on the cached-gateway map, so RGW requests carry every CGW default plus phoneType
        // and udid. Each call returns a new map, so callers can add keys without affecting other
        // requests.
        HashMap<String, Object> result = createDefaultCachedGWParamsMap();
        result.put(PARAM_PHONE_TYPE, deviceInfo.description);
        result.put(PARAM_DEVICE_UDID, deviceInfo.uuid);
        return result;
    }

    /**
     * Returns an AmfObject built from {@link #createDefaultParamsMap()}.
     */
    protected static AmfObject createDefaultParams() {
        return AmfObject.from(createDefaultParamsMap());
    }

    /**
     * Returns a Map which contains the following parameters: appType, appFlavor,
     * appVersion, deviceOS, brandId, buildNumber, locale.
     */
    static HashMap<String, Object> createDefaultCachedGWParamsMap() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put(PARAM_APPTYPE, 312);
        result.put(PARAM_APPFLAVOR, 1);
        result.put(PARAM_APPVERSION, 1);
        result.put(PARAM_DEVICE_OS, PARAM_DEVICE_OS_VALUE);
        result.put(PARAM_BRAND_ID, 1);
        result.put(PARAM_BUILD_NUMBER, "1259f22");
        // The locale is worked out again on each call, so a change of the default locale applies
        // to the next request.
        result.put(PARAM_LOCALE, getFixedupLocale().toString());
        return result;
    }

    /**
     * Keeps the default locale only if it equals en_US, ja_JP, ko_KR or es_ES; anything else, such
     * as fr_FR or en_GB, becomes en_US.
     */
    private static Locale getFixedupLocale () {
        Locale locale = Locale.getDefault();
        boolean localeIsCorrectForGateway =
                Objects.equal(locale, Locale.US)
             || Objects.equal(locale, Locale.JAPAN)
             || Objects.equal(locale, Locale.KOREA)
             || Objects.equal(locale, LOCALE_ES);
        return localeIsCorrectForGateway ? locale : Locale.US;
    }

    /**
     * With no subpackage name, success depends only on the reply's "success" flag, and the whole
     * reply is returned.
     */
    protected static Result<GatewayException, AmfObject> executeRGWSecure(String methodName, AmfObject params) {
        return executeRGWSecure(methodName, params, null, -1);
    }

    /**
     * A non-null subpackage name makes the call succeed only if that part is present and, unless
     * the type is -1, its type matches.
     */
    protected static Result<GatewayException, AmfObject> executeRGWSecure(String methodName, AmfObject params, String expectedSubpackageName, int expectedResultType) {
        return execute(RGW, methodName, params, expectedSubpackageName, expectedResultType);
    }

    /**
     * Posts the call to RGW and returns the whole reply as it came, without looking at its
     * "success" or "error" fields; the caller reads them. Only transport and decoding failures
     * throw.
     */
    protected static AmfObject callRGWSecure(String methodName, AmfObject params) throws GatewayException {
        return gwClient.post(RGW, methodName, params);
    }

    /**
     * Runs {@link #callRGWSecure(String, AmfObject)} on a worker thread. The listener gets exactly
     * one callback, on that thread.
     */
    protected static void callRGWSecure(final String methodName, final AmfObject params, final OnGatewayResultListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AmfObject result;
                try {
                    // Runs the synchronous overload on the worker thread, not this method itself.
                    result = callRGWSecure(methodName, params);
                } catch (GatewayException e) {
                    listener.onGatewayException(e);
                    // Returning here keeps onGatewayResult from running after a failure.
                    return;
                }
                listener.onGatewayResult(result);
            }
        });
    }

    protected static Either<GatewayException, AmfObject> executeRGW(String methodName, AmfObject params) {
        return executeRGW(methodName, params, null);
    }

    /**
     * Like {@link #executeRGWSecure(String, AmfObject, String, int)} with any type for the
     * subpackage, in the Either form the older gateway calls use. A null subpackage name returns
     * the whole response.
     */
    protected static Either<GatewayException, AmfObject> executeRGW(String methodName, AmfObject params, String expectedSubpackageName) {
        // -1 accepts a subpackage of any type. The Result is rewrapped into Success or Error, and
        // the exception is passed on unchanged.
        Result<GatewayException, AmfObject> result = executeRGWSecure(methodName, params, expectedSubpackageName, -1);
        return result.isSuccess()
                ? Success.<GatewayException, AmfObject>create(result.getSuccess())
                : tv.velbedex.utils.Error.<GatewayException, AmfObject>create(result.getError());
    }

    /**
     * The three-argument form returns Either, unlike the two- and four-argument forms, which
     * return Result.
     */
    protected static Either<GatewayException, AmfObject> executeRGWSecure(String methodName, AmfObject params, String expectedSubpackageName) {
        return executeRGW(methodName, params, expectedSubpackageName);
    }

    /**
     * CGW replies are never narrowed to a part, but they still pass the same success check as RGW
     * replies.
     */
    static Result<GatewayException, AmfObject> executeCGW(String methodName, Map<String, Object> params) {
        String url = CGW;
        AmfObject response;
        try {
            response = gwClient.get(url, methodName, params);
        } catch (GatewayException gwException) {
            // parseResponse could also return with failure
            return Failure.of(gwException);
        }
        return parseResponse(response, url, methodName, null, -1);
    }

    private static Result<GatewayException, AmfObject> execute(String url, String methodName, AmfObject params, String expectedSubpackageName, int expectedResultType) {
        AmfObject response;
        try {
            response = gwClient.post(url, methodName, params);
        } catch (GatewayException gwException) {
            // parseResponse could also return with failure
            return Failure.of(gwException);
        }

        return parseResponse(response, url, methodName, expectedSubpackageName, expectedResultType);
    }

    private static Result<GatewayException, AmfObject> parseResponse(AmfObject response, String url, String methodName, String expectedSubpackageName, int expectedResultType) {

        // The extracted part matters only when a name is given; with a null name both checks below
        // are true.
        AmfObject subpackage = response == null ? null : response.chainExtract(expectedSubpackageName);
        boolean notNulls = expectedSubpackageName == null || (subpackage != null);
        // For example, with "event" and -1 any present event part passes; with a real type code,
        // the part's type must equal it.
        boolean typeMatch = expectedSubpackageName == null || (subpackage != null && (expectedResultType == -1 || (subpackage.type == expectedResultType)));
        // A reply with success true but without the expected part falls through to the error
        // handling below.
        if (response != null && response.chainExtractBoolean("success") && notNulls && typeMatch) {
            return expectedSubpackageName == null ? Success2.<GatewayException, AmfObject>of(response) : Success2.<GatewayException, AmfObject>of(subpackage);
        }

        // Okay, there is error in the gateway response
        AmfObject error = null;
        // An error part wins even when success was true, giving UNSUCCESSFUL with the gateway's
        // own code and message.
        if (response != null) {
            error = response.chainExtract("error");
            if (error != null) {
                String statusMessage = error.chainExtractString("message");
                String statusCode = error.chainExtractString("code");
                logger.error("GW error: {}/{} => [code: {}, message: {}]", url, methodName, statusCode, statusMessage);
                AmfObject.chainDump(logger, response, 0);
                return Failure.of(new GatewayException(statusMessage, GatewayErrorCode.UNSUCCESSFUL, statusCode));
            }
            // Case for the expected subpackage field being missing from the response or of another type
            if (expectedSubpackageName != null) {
                logger.error("GW error: {}/{}: missing responseKeyName '{}' in response", url, methodName, expectedSubpackageName);
            }
            // case for error == null
            logger.error("GW error: {}/{}: missing error details", url, methodName);
            AmfObject.chainDump(logger, response, 0);
        } else {
            logger.error("GW error: {}/{}: Empty response from server", url, methodName);
        }
        // case for success == false or an empty response
        return Failure.of(new GatewayException(GatewayErrorCode.COMMUNICATION_ERROR));
    }

}
