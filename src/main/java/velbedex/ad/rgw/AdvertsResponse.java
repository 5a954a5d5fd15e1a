/*
 * Gson model of the gateway's getAdverts JSON reply. Field names match the JSON keys exactly
 * because the client uses the IDENTITY naming policy. Absent numbers arrive as 0 and absent
 * booleans as false, which callers rely on to detect unset values such as lrDuration.
 */
package velbedex.ad.rgw;

import java.util.List;

public class AdvertsResponse {
    public static class AdvertCategoryIds {
        public String main;
        public String sub;
    }

    public static class AdvertInfo {
        public String id;
        public String url;
        public String title;
        public String description;
        public List<String> keywords;
        public List<String> categories;
        public AdvertCategoryIds categoryIds;
        public int rating;

    }

    public static class AdvertEntry {
        public int duration;
        public int rule;
        public String provider;
        public String provider_url;
        public String key;
        public int pubWidth;
        public int pubHeight;
        public List<String> channels;
        public String companionId;
        public String type;
        public boolean forceTimer;
        public String metadata;
        public List<String> adaptag;
        public boolean errorWait;
        public String lrPartners;
        public String zid;
        public String lrVerticals;
        public int lrDuration;
    }

    public static class ErrorObject {
        public String code;
        public String message;
    }

    public static class AdvertsInfo {
        public AdvertInfo info;
        /**
         * Preroll entries. The provider code reads only the first one.
         */
        public List<AdvertEntry> pre;
        public List<AdvertEntry> mid;
        public List<AdvertEntry> post;
    }

    public boolean success;
    /**
     * Null when the reply has no adverts. The interceptor rewrites empty false or [] values to
     * null so this object-typed field can still be parsed.
     */
    public AdvertsInfo ads;
    public ErrorObject error;
}
