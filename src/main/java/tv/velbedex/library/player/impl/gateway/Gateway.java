package tv.velbedex.library.player.impl.gateway;

import java.util.HashMap;
import java.util.Map;

import quince.Strings;

import tv.velbedex.library.player.data.FilterType;
import tv.velbedex.library.player.data.ListOrder;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.utils.Result;

public class Gateway extends GatewayBase {

    private static final String PARAM_PAGE_SIZE = "limit";
    private static final String PARAM_PAGE_INDEX = "page";

    protected static final String PARAM_ACCESS_TOKEN = "accessToken";
    protected static final String PARAM_SESSION_ID = "sessionId";
    protected static final String PARAM_USERNAME = "userName";


    private static final String METHOD_LIST_FOLLOWED_BROADCAST = "Velbedex.listFollowedChannels";
    private static final String METHOD_LIST_FOLLOWED_UPCOMING = "Velbedex.listFollowedUpcoming";

    /**
     * Followed lists go to the secure RGW endpoint, so the params include the device fields
     * (phoneType, udid) from createDefaultParams.
     */
    public static Result<GatewayException, AmfObject> listFollowedBroadcast(String sessionId, String username, int pageSize, int pageIndex) {
        AmfObject params = createDefaultParams();
        params.chainString(PARAM_SESSION_ID, sessionId);
        params.chainString(PARAM_USERNAME, username);
        // Page size and index are sent as AMF doubles here, while the cached-gateway lists put
        // plain ints into the map.
        params.chainDouble(PARAM_PAGE_SIZE, pageSize);
        params.chainDouble(PARAM_PAGE_INDEX, pageIndex);

        return executeRGWSecure(METHOD_LIST_FOLLOWED_BROADCAST, params);
    }

    public static Result<GatewayException, AmfObject> listFollowedUpcoming(String sessionId, String username, int pageSize, int pageIndex) {
        AmfObject params = createDefaultParams();
        params.chainString(PARAM_SESSION_ID, sessionId);
        params.chainString(PARAM_USERNAME, username);
        params.chainDouble(PARAM_PAGE_SIZE, pageSize);
        params.chainDouble(PARAM_PAGE_INDEX, pageIndex);

        return executeRGWSecure(METHOD_LIST_FOLLOWED_UPCOMING, params);
    }

    public static Result<GatewayException, AmfObject> getLiveList(int page, int amount, FilterType filterType, String category, ListOrder.Live listOrder, String searchTerm, boolean includeOffline) {
        // Cached-gateway params carry no device fields. Every value is turned into a query string
        // with toString, so filterType and category must not be null.
        HashMap<String, Object> params = createDefaultCachedGWParamsMap();
        params.put("filter", filterType.getId());
        params.put("page", page);
        params.put("limit", amount);
        params.put("category", category);
        params.put("includeOffline", includeOffline);
        params.put("disableFilter", 1);
        params.put("includeVideoCodec", true);
        params.put("showGeoLocked", true);
        params.put("listPwProtected", false);
        params.put("includeDescription", false);
        params.put("onlyLiveHttp", true);
        // A null or empty search term leaves out the tag parameter entirely.
        if (!Strings.isNullOrEmpty(searchTerm)) {
            params.put("tag", searchTerm);
        }
        // A null order leaves out the order parameter.
        if (listOrder != null) {
            params.put("order", listOrder.getId());
        }

        return Gateway.executeCGW("Velbedex.searchBroadcast", params);
    }

    public static Result<GatewayException, AmfObject> getRecordedList(int page, int amount, FilterType filterType, String category,ListOrder.Recorded listOrder, String searchTerm, long userId) {
        HashMap<String, Object> params = createDefaultCachedGWParamsMap();
        params.put("filter", filterType.getId());
        params.put("page", page);
        params.put("limit", amount);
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
        // A userId of 0 means no channel filter. Any other value is sent as channelId.
        if (userId != 0) {
            params.put("channelId", userId);
        }

        return Gateway.executeCGW("Velbedex.searchRecorded", params);
    }

    public static Result<GatewayException, AmfObject> getUpcomingList(String sessionId, int page, int amount, FilterType filterType, String category, ListOrder.Upcoming listOrder, String searchTerm, long userId) {
        // without a session the cached gateway is used, otherwise the secure one
        final boolean usePublic = Strings.isNullOrEmpty(sessionId);
        // The secure map adds phoneType and udid on top of the cached defaults.
        Map<String, Object> params = usePublic ? createDefaultCachedGWParamsMap() : createDefaultParamsMap();
        params.put("filter", filterType.getId());
        params.put("page", page);
        params.put("limit", amount);
        params.put("category", category);
        params.put("includeDescription", false);
        // This is the same test as usePublic being false, so sessionId is only sent on the secure
        // path.
        if (!Strings.isNullOrEmpty(sessionId)) {
            params.put("sessionId", sessionId);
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

        // The secure path posts an AMF body, so the map is converted first. The cached path sends
        // the map as URL query parameters.
        return usePublic ? Gateway.executeCGW("Velbedex.searchUpcoming", params) :
                Gateway.executeRGWSecure("Velbedex.searchUpcoming", AmfObject.from(params));
    }

}
