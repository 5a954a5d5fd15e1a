/*
 * Assembles the query parameters for a MisaVo ad request from a content item and its advert
 * response. Values come from content title and description, advert categories and verticals, the
 * first preroll's duration, and a public page URL for the channel or video. Several values are
 * fixed constants. Every value is a String, so MisaVoUrlProvider can call toString() and encode
 * each one.
 */
package tv.velbedex.ve.ad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import quince.Preconditions;

import tv.velbedex.api.data.media.MediaType;
import tv.velbedex.ve.content.Content;
import tv.velbedex.ve.remoteservice.data.AdvertsResponse;

/**
 * Builds the MisaVo query parameters. Every value is a String, and callers use toString() on
 * them.
 */
class MisaVoParamsFactory {
    private static final String PUBLISHER_ID = "YOUR_MISAVO_PUBLISHER_ID";
    private static final String RECORDED_URL = "http://www.videoportal.example/recorded/%d";
    private static final String LIVE_URL = "http://www.videoportal.example/channel/%d";
    /**
     * Used when the first preroll is missing or its lrDuration is 0.
     */
    private static final int DEFAULT_LR_DURATION = 30;

    public Map<String, Object> create(Content content, AdvertsResponse adverts) {
        Preconditions.checkNotNull(content);
        Preconditions.checkNotNull(adverts);

        // A HashMap is used, so the order of the entries, and of the query parameters built from
        // them, is unspecified.
        Map<String, Object> params = new HashMap<>();
        params.put("LR_PUBLISHER_ID", PUBLISHER_ID);
        params.put("LR_TAGS", getTags(adverts));
        params.put("LR_TITLE", getTitle(content));
        params.put("LR_DESCRIPTION", getDescription(content, adverts));
        params.put("LR_DURATION", getDuration(adverts));
        params.put("LR_VERTICALS", getVerticals(adverts));
        // The content id comes from the content descriptor and is sent as a decimal string.
        params.put("LR_VIDEO_AMID", Long.toString(content.asDescriptor().contentId));
        params.put("LR_VIDEO_POSITION", "0");
        params.put("LR_VIDEO_DURATION", "555000");
        params.put("LR_VIDEO_URL", getVelbedexUrl(content));
        params.put("LR_MUTED", "0");
        params.put("LR_PLAYER_HANDLES_CLICK", "1");

        return params;
    }

    /**
     * Each category tag is followed by a comma, and "android" is always appended last. For
     * example, categories ["news"] with main "3" and sub "7" give "news,3,7,android". No
     * categories at all give just "android".
     */
    private String getTags(AdvertsResponse advertsResponse) {
        List<String> categoryTags = extractCategoryTags(advertsResponse);
        StringBuilder sb = new StringBuilder();
        for (String tag : categoryTags) {
            sb.append(tag).append(',');
        }
        sb.append("android");
        return sb.toString();
    }

    private List<String> extractCategoryTags(AdvertsResponse advertsResponse) {
        List<String> categories = new ArrayList<>();
        // Free-form categories come first, then the main id, then the sub id. Each part is added
        // only when it is non-null.
        if (advertsResponse.ads != null && advertsResponse.ads.info != null) {
            AdvertsResponse.AdvertInfo info = advertsResponse.ads.info;
            if (info.categories != null) {
                categories.addAll(info.categories);
            }

            if (info.categoryIds != null) {
                if (info.categoryIds.main != null) {
                    categories.add(info.categoryIds.main);
                }

                if (info.categoryIds.sub != null) {
                    categories.add(info.categoryIds.sub);
                }
            }
        }

        return categories;
    }

    private String getTitle(Content content) {
        String title;
        if (content.type == MediaType.channel) {
            assert content.channel != null;
            title = content.channel.title;
        } else {
            assert content.video != null;
            title = content.video.title;
        }

        // Capped at 60 characters, in the same way as the AdapTv title.
        if (title.length() > 60) {
            title = title.substring(0, 60);
        }

        return title;
    }

    private String getDescription(Content content, AdvertsResponse advertsResponse) {
        String description;
        if (advertsResponse.ads != null
                && advertsResponse.ads.info != null
                && advertsResponse.ads.info.description != null) {
            description = advertsResponse.ads.info.description;
        } else {
            description = getDescriptionFromContent(content);
        }

        // Unlike the AdapTv version, the null case is handled inside stripDescription itself.
        return stripDescription(description);
    }

    private String getDescriptionFromContent(Content content) {
        if (content.type == MediaType.channel) {
            assert content.channel != null;
            return content.channel.description.orNull();
        } else {
            assert content.video != null;
            return content.video.description;
        }
    }

    private String stripDescription(String description) {
        if (description == null) {
            return "";
        }
        // removing HTML tags
        description = description.replaceAll("<[^<>]*>", " ");
        // removing endlines
        description = description.replaceAll("\\n", " ");
        // removing multiple whitespace
        description = description.replaceAll("\\s\\s+", " ");
        // removing leading and trailing whitespace
        description = description.trim();
        // The cap applies after cleaning, so stripped tags and collapsed spaces do not count
        // toward the 150 characters.
        if (description.length() > 150) {
            description = description.substring(0, 150);
        }

        return description;
    }

    private String getDuration(AdvertsResponse advertsResponse) {
        AdvertsResponse.AdvertEntry advertEntry = getFirstPrerollEntry(advertsResponse);
        // A value of 0 is treated as unset. For example, lrDuration 15 gives "15", and 0 gives
        // "30".
        if (advertEntry != null && advertEntry.lrDuration != 0) {
            return Integer.toString(advertEntry.lrDuration);
        } else {
            return Integer.toString(DEFAULT_LR_DURATION);
        }
    }

    private String getVerticals(AdvertsResponse advertsResponse) {
        AdvertsResponse.AdvertEntry advertEntry = getFirstPrerollEntry(advertsResponse);
        // A missing entry or missing verticals start from an empty string.
        String verticals = advertEntry != null && advertEntry.lrVerticals != null ? advertEntry.lrVerticals : "";
        List<String> verticalList = Arrays.asList(verticals.split(","));
        // Matching is by exact comma-separated item. "sports" becomes "sports,mobile",
        // "mobile,sports" is unchanged, and "" splits to [""] and becomes "mobile".
        if (!verticalList.contains("mobile")) {
            verticals = verticals.isEmpty() ? "mobile" : verticals.concat(",mobile");
        }

        return verticals;
    }

    private AdvertsResponse.AdvertEntry getFirstPrerollEntry(AdvertsResponse advertsResponse) {
        if (advertsResponse.ads != null
                && advertsResponse.ads.pre != null
                && advertsResponse.ads.pre.size() > 0) {
            return advertsResponse.ads.pre.get(0);

        } else {
            return null;
        }
    }

    private String getVelbedexUrl(Content content) {
        if (content.type == MediaType.channel) {
            assert content.channel != null;
            // Locale.US keeps the %d id in ASCII digits whatever the device locale is. Channels
            // use the live URL pattern and videos use the recorded one.
            return String.format(Locale.US, LIVE_URL, content.channel.id);
        } else {
            assert content.video != null;
            return String.format(Locale.US, RECORDED_URL, content.video.id);
        }
    }
}
