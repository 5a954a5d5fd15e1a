/*
 * Builds the request for each gateway operation and picks the endpoint. The followed-list,
 * profile, video and featured calls go to RGW as AMF params that also carry the device fields. The
 * live and recorded searches go to CGW as a map whose values all become query-string text. The
 * upcoming search picks CGW or RGW by whether a session id is given. Each public method returns a
 * Result with the reply, or only its named part, or a GatewayException. Optional search terms,
 * orders, user ids and session ids are left out of the search and profile requests when they are
 * null, empty or zero.
 */
package tv.velbedex.library.player.impl.gateway;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import quince.Strings;

import tv.velbedex.gateway.UpcomingFeaturedScreenSize;
import tv.velbedex.library.player.data.FilterType;
import tv.velbedex.library.player.data.ListOrder;
import tv.velbedex.library.player.impl.GWUtil;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.utils.Result;

public class Gateway extends GatewayBase {

    /**
     * The same page keys serve both endpoints. The followed lists send them as doubles through
     * chainDouble, while the map-based calls put in ints.
     */
    private static final String PARAM_PAGE_SIZE = "limit";
    private static final String PARAM_PAGE_INDEX = "page";

    /**
     * Protected so that subclasses can use the same key names.
     */
    protected static final String PARAM_ACCESS_TOKEN = "accessToken";
    protected static final String PARAM_SESSION_ID = "sessionId";
    protected static final String PARAM_USERNAME = "userName";


    /**
     * Both followed-list methods go to RGW and get the whole reply back.
     */
    private static final String METHOD_LIST_FOLLOWED_BROADCAST = "Velbedex.listFollowedChannels";
    private static final String METHOD_LIST_FOLLOWED_UPCOMING = "Velbedex.listFollowedUpcoming";

    /**
     * The screen the featured banners are asked for, sent as the gateway's picture size. The
     * gateway's sizes end at large, which tablets take too.
     */
    public enum ScreenSize {
        Large(UpcomingFeaturedScreenSize.Large),
        Tablet(UpcomingFeaturedScreenSize.Large);

        /**
         * The gateway's size for this screen; its getValue is what goes out as "screenSize".
         */
        final UpcomingFeaturedScreenSize size;

        ScreenSize(UpcomingFeaturedScreenSize size) {
            this.size = size;
        }
    }

    /**
     * Session id and user name are put in even when null or empty, unlike in profileParams, which
     * drops empty ones.
     */
    public static Result<GatewayException, AmfObject> listFollowedBroadcast(String sessionId, String username, int pageSize, int pageIndex) {
        AmfObject params = createDefaultParams();
        params.chainString(PARAM_SESSION_ID, sessionId);
        params.chainString(PARAM_USERNAME, username);
        params.chainDouble(PARAM_PAGE_SIZE, pageSize);
        params.chainDouble(PARAM_PAGE_INDEX, pageIndex);

        return executeRGWSecure(METHOD_LIST_FOLLOWED_BROADCAST, params);
    }

    /**
     * Same request shape as listFollowedBroadcast; only the gateway method differs.
     */
    public static Result<GatewayException, AmfObject> listFollowedUpcoming(String sessionId, String username, int pageSize, int pageIndex) {
        AmfObject params = createDefaultParams();
        params.chainString(PARAM_SESSION_ID, sessionId);
        params.chainString(PARAM_USERNAME, username);
        params.chainDouble(PARAM_PAGE_SIZE, pageSize);
        params.chainDouble(PARAM_PAGE_INDEX, pageIndex);

        return executeRGWSecure(METHOD_LIST_FOLLOWED_UPCOMING, params);
    }

    /**
     * Goes to CGW, where GatewayClient.buildURI calls toString on every map value. So category and
     * filterType must not be null, while a null searchTerm or listOrder simply leaves out its key.
     * For example, page 2 and amount 20 give page=2 and limit=20, and the booleans become "true"
     * or "false".
     */
    public static Result<GatewayException, AmfObject> getLiveList(int page, int amount, FilterType filterType, String category, ListOrder.Live listOrder, String searchTerm, boolean includeOffline) {
        HashMap<String, Object> params = createDefaultCachedGWParamsMap();
        params.put("filter", filterType.getId());
        params.put(PARAM_PAGE_INDEX, page);
        params.put(PARAM_PAGE_SIZE, amount);
        params.put("category", category);
        params.put("includeOffline", includeOffline);
        // These flags are fixed and sent on every live search, whatever the arguments.
        params.put("disableFilter", 1);
        params.put("includeVideoCodec", true);
        params.put("showGeoLocked", true);
        params.put("listPwProtected", false);
        params.put("includeDescription", false);
        params.put("onlyLiveHttp", true);
        if (!Strings.isNullOrEmpty(searchTerm)) {
            params.put("tag", searchTerm);
        }
        if (listOrder != null) {
            // For example, MOST_VIEWS_LIVE is sent as "most-views-live".
            params.put("order", listOrder.getId());
        }

        return Gateway.executeCGW("Velbedex.searchBroadcast", params);
    }

    /**
     * Also goes to CGW, so category must not be null. It carries fewer fixed flags than the live
     * search: no offline, codec, geo-lock or password flags.
     */
    public static Result<GatewayException, AmfObject> getRecordedList(int page, int amount, FilterType filterType, String category,ListOrder.Recorded listOrder, String searchTerm, long userId) {
        HashMap<String, Object> params = createDefaultCachedGWParamsMap();
        params.put("filter", filterType.getId());
        params.put(PARAM_PAGE_INDEX, page);
        params.put(PARAM_PAGE_SIZE, amount);
        params.put("category", category);
        params.put("disableFilter", 1);
        params.put("includeDescription", false);
        params.put("onlyLiveHttp", true);
        if (!Strings.isNullOrEmpty(searchTerm)) {
            params.put("tag", searchTerm);
        }
        if (listOrder != null) {
            params.put("order", listOrder.getId());
        }
        // A userId of 0 means no channel filter; any other value goes out as "channelId", the
        // number turned into text by the query builder.
        if (userId != 0) {
            params.put("channelId", userId);
        }

        return Gateway.executeCGW("Velbedex.searchRecorded", params);
    }

    public static Result<GatewayException, AmfObject> getUpcomingList(String sessionId, int page, int amount, FilterType filterType, String category, ListOrder.Upcoming listOrder, String searchTerm, long userId) {
        // without a session the cached gateway is used, otherwise the secure one
        final boolean usePublic = Strings.isNullOrEmpty(sessionId);
        // The cached map has no phoneType or udid, so the public request carries no device
        // identity.
        Map<String, Object> params = usePublic ? createDefaultCachedGWParamsMap() : createDefaultParamsMap();
        params.put("filter", filterType.getId());
        params.put(PARAM_PAGE_INDEX, page);
        params.put(PARAM_PAGE_SIZE, amount);
        params.put("category", category);
        params.put("includeDescription", false);
        // This test is the same as !usePublic, so the session id only ever goes with the RGW
        // request.
        if (!Strings.isNullOrEmpty(sessionId)) {
            params.put(PARAM_SESSION_ID, sessionId);
        }
        if (!Strings.isNullOrEmpty(searchTerm)) {
            params.put("tag", searchTerm);
        }
        if (listOrder != null) {
            params.put("order", listOrder.getId());
        }
        if (userId != 0) {
            params.put("channelId", userId);
        }

        // Only the secure path turns the map into an AmfObject; CGW takes the map as it is.
        return usePublic ? Gateway.executeCGW("Velbedex.searchUpcoming", params) :
                Gateway.executeRGWSecure("Velbedex.searchUpcoming", AmfObject.from(params));
    }

    /**
     * Featured upcoming events in the given locale (one the gateway knows, otherwise en_US),
     * through the secure gateway; the session id is sent only when there is one.
     */
    public static Result<GatewayException, AmfObject> getUpcomingFeatured(String sessionId, int page, int amount, String category, Locale locale, ScreenSize screenSize) {
        Map<String, Object> params = createDefaultParamsMap();
        params.put("locale", GWUtil.fixupLocale(locale).toString());
        params.put(PARAM_PAGE_INDEX, page);
        params.put(PARAM_PAGE_SIZE, amount);
        params.put("category", category);
        // screenSize must not be null; Large and Tablet send the same value.
        params.put("screenSize", screenSize.size.getValue());
        if (!Strings.isNullOrEmpty(sessionId)) {
            params.put(PARAM_SESSION_ID, sessionId);
        }

        return Gateway.executeRGWSecure("Velbedex.getUpcomingFeatured", AmfObject.from(params));
    }

    /**
     * The channel's profile, the "channel" part of the answer; user name and session id, when
     * given, let the gateway tell whether the user follows it.
     */
    public static Result<GatewayException, AmfObject> getShowProfile(long channelId, String username, String sessionId) {
        // -1 accepts a "channel" part of any type. A reply without one fails: UNSUCCESSFUL when it
        // has an error part, otherwise COMMUNICATION_ERROR.
        return executeRGWSecure("Velbedex.getShowProfile", profileParams("channelId", channelId, username, sessionId), "channel", -1);
    }

    /**
     * The whole answer, whose "video" part describes the recorded video.
     */
    public static Result<GatewayException, AmfObject> getVideoInfo(long videoId) {
        AmfObject params = createDefaultParams();
        // The id goes out as decimal text, so 1234 is sent as "1234".
        params.chainString("videoId", Long.toString(videoId));

        return executeRGWSecure("Velbedex.getVideoInfo", params);
    }

    /**
     * The event's profile, the "event" part of the answer; with user name and session id it holds
     * the user's attending state.
     */
    public static Result<GatewayException, AmfObject> getEventProfile(long eventId, String username, String sessionId) {
        // Like getShowProfile, but keyed by "eventId", and it returns the "event" part.
        return executeRGWSecure("Velbedex.getEventProfile", profileParams("eventId", eventId, username, sessionId), "event", -1);
    }

    /** The default params with the profile's id, and the user name and session id where given. */
    private static AmfObject profileParams(String idName, long id, String username, String sessionId) {
        AmfObject params = createDefaultParams();
        // The id is sent as text under the caller's key name, for example channelId "42".
        params.chainString(idName, Long.toString(id));
        if (!Strings.isNullOrEmpty(username)) {
            params.chainString(PARAM_USERNAME, username);
        }
        if (!Strings.isNullOrEmpty(sessionId)) {
            params.chainString(PARAM_SESSION_ID, sessionId);
        }
        return params;
    }

}
