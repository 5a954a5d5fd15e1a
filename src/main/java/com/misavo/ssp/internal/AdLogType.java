/*
 * Enumerates log and error types, each pairing a numeric code with a readable description and a
 * recoverable flag. Comments group the constants into creative, request, rendering, other and
 * event sections. No two constants share a code, so fromCode finds at most one match. createEvent
 * wraps a constant together with a caller's message in an AdLogEvent.
 */
package com.misavo.ssp.internal;

public enum AdLogType {
    /**
     * UNKNOWN_ERROR, with code -1, is also what fromCode returns for any code that no constant
     * carries.
     */
    UNKNOWN_ERROR(-1, "unknown error"),

    /*******************/
    /** Creatives     **/
    /******************/
    CREATIVE_GENERAL_ERROR(400, "General Linear error"),
    CREATIVE_FILE_NOT_FOUND(401, "Creative file not found"),
    CREATIVE_FILE_TIMEOUT(402, "Creative timed out"),
    CREATIVE_FILE_UNSUPPORTED(405, "Problem displaying creative file"),
    CREATIVE_SIZE_MISMATCH(501, "Creative size mismatch"),
    CREATIVE_COMPONENT_ERROR(901, "Ad component emitted error event"),

    /**
     * The constants from here through START_BEFORE_INIT, plus ERROR_MESSAGE, pass true as the
     * third argument and are the only ones marked recoverable. All the others use the two-argument
     * constructor, which sets false.
     */
    NETWORK_ERROR(1000, "Network Error", true),
    NO_FILL(1001, "No Fill", true),
    LOAD_TOO_FREQUENTLY(1002, "Ad was re-loaded too frequently", true),
    INVALID_PLACEMENT_ID(1003, "Ad was loaded with missing or invalid placement id", true),
    SERVER_ERROR(2000, "Server Error", true),
    INTERNAL_ERROR(2001, "Internal Error", true),
    START_BEFORE_INIT(2004, "initAd must be called before startAd", true),

    /*************************/
    /** Ad request / fetch  **/
    /*************************/
    AD_SOURCES_REQUEST_FAILED(1101, "Request for ad sources has failed"),
    AD_SOURCES_REQUEST_TIMEOUT(1102, "Request for ad sources has timed out"),
    AD_REQUEST_FAILED(1111, "Request for ads failed"),
    AD_REQUEST_TIMEOUT(1112, "Request for ads timed out"),
    PARSER_FAILURE(1201, "Failed to parse ad server response"),
    UNKNOWN_RESPONSE(1202, "Unexpected ad server response"),
    ERROR_MESSAGE(1203, "JSON Error", true),
    DUPLICATE_SOURCES(1204, "Second response contains sources"),


    NO_AD_SOURCES(1301, "No ad sources returned"),
    NO_AD_PLACEMENT(1302, "No ad placments returned"),

    /*******************/
    /** Ad rendering  **/
    /******************/

    /**** HTML Creative Errors ****/
    HTML_UNKNOWN_ERROR(2301, "Unknown HTML ad error"),
    HTML_REDIRECT(2302, "Web view redirect"),

    /**** MRAID Creative Errors ****/
    MRAID_UNKNOWN_METHOD(2401, "Call to unknown MRAID method"),
    MRAID_EXPAND_DOWNLOAD_FAILED(2402, "Failed to download expand markup"),
    MRAID_EXPAND_RENDER_FAILED(2403, "Failed to render expand markup"),
    MRAID_EXPAND_PARSE_FAILED(2404, "Failed to parse expand markup"),
    MRAID_METHOD_NOT_SUPPORTED(2405, "MRAID method not supported"),

    /*******************/
    /** Other errors  **/
    /******************/
    ADAPTER_MISSING(2901, "Adapter class not found"),
    RETRY_MAXIMUM_REACHED(2902, "Maximum ad retries reached"),

    CALENDAR_EVENT_SAVE_FAILED(2903, "Failed to save calendar event"),
    CALENDAR_EVENT_SAVE_CANCELLED(2904, "User cancelled calendar event"),
    CALENDAR_PERMISSION_DENIED(2905, "Calendar access permission denied"),

    STORE_PICTURE_FAILED(2906, "Failed to store picture"),
    STORE_PICTURE_PERMISSION_DENIED(2907, "Store picture user permission denied"),
    STORE_PICTURE_INVALID_URL(2908, "Store picture with invalid URL"),
    STORE_PICTURE_DOWNLOAD_FAILED(2909, "Failed to download picture"),
    STORE_PICTURE_DUPLICATE_CALL(2910, "Attempt to store picture before user has set permission"),

    PLAY_VIDEO_INVALID_URL(2911, "Attempt to play video with invalid URL"),
    PLAY_VIDEO_FAILED(2912, "Video playback error"),

    STORE_PICTURE_CANCELLED(2913, "store picture cancelled"),

    UNEXPECTED_JSON_STRUCTURE(3001, ""),

    /*******************/
    /** Ad events     **/
    /******************/
    AD_STARTED(9001, "Ad candidate started"),
    AD_IMPRESSION(9002, "Creative AdImpression"),
    AD_CLICH_THRU(9003, "Creative AdClickThrough"),
    AD_LOADED(9004, "Creative AdLoaded"),
    AD_EXPANDED(9005, "Creative AdExpanded"),
    AD_COLLAPSED(9006, "Creative AdCollapsed"),
    AD_CLICK_THRU_FAILED(9910, "Clickthrough failed"),
    AD_LOAD_START(9911, "Start load ad");

    private final int code;
    private final String description;
    private final boolean recoverable;

    /**
     * Scans values() in declaration order, and values() builds a new array on every call, so the
     * cost grows with the number of constants. Example: fromCode(1001) returns NO_FILL, while
     * fromCode(404) matches nothing and returns UNKNOWN_ERROR, as fromCode(-1) also does.
     */
    public static AdLogType fromCode(final int code) {
        for (AdLogType e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        return UNKNOWN_ERROR;
    }
    private AdLogType(final int code, final String message, boolean recoverable) {
        this.code = code;
        this.description = message;
        this.recoverable = recoverable;
    }
    /**
     * Delegates to the three-argument constructor with recoverable set to false, so constants
     * declared without a flag are not recoverable.
     */
    private AdLogType(final int code, final String message) {
        this(code, message, false);
    }

    /**
     * This is the value fromCode matches against, and codes are unique, so fromCode(t.getCode())
     * returns t for every constant t.
     */
    public final int getCode() {
        return code;
    }

    /**
     * Builds a new AdLogEvent on each call from this constant and the given message.
     */
    public final AdLogEvent createEvent(final String message) {
        return new AdLogEvent(this, message);
    }

    public final String getDescription() {
        return description;
    }
}
