/*
 * Builds the String-valued parameter map for a MisaVo ad request from the content, its title and
 * description, and the adverts response. Most values come from the response's info block or its
 * first preroll entry, with fallbacks when those are absent: the description falls back to the
 * caller's, the duration to 30 and the verticals to mobile. Several values are fixed constants.
 * MisaVoUrlProvider turns the map into a query string.
 */
package velbedex.ad.provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import quince.Preconditions;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;

import velbedex.ad.rgw.AdvertsResponse;

/**
 * Builds the MisaVo query parameters. Every value is a String, and title and adverts must be
 * non-null.
 */
class MisaVoParamsFactory {
    private static final String PUBLISHER_ID = "143494";
    private static final int DEFAULT_LR_DURATION = 30;
    private static final String LIVE_URL = "http://www.streamsite.example/channel/%d";
    private static final String RECORDED_URL = "http://www.streamsite.example/recorded/%d";

    /**
     * content is dereferenced for its contentId and contentType below, so it must be non-null as
     * well.
     */
    public Map<String, Object> create(ContentDescriptor content, String title, String description, AdvertsResponse adverts) {
        Preconditions.checkNotNull(title);
        Preconditions.checkNotNull(adverts);
        Map<String, Object> params = new HashMap<>();
        params.put("LR_PUBLISHER_ID", PUBLISHER_ID);
        params.put("LR_TAGS", getTags(adverts));
        params.put("LR_TITLE", trimTitle(title));
        params.put("LR_DESCRIPTION", getDescription(description, adverts));
        params.put("LR_DURATION", getDuration(adverts));
        params.put("LR_VERTICALS", getVerticals(adverts));
        params.put("LR_VIDEO_AMID", Long.toString(content.contentId));
        params.put("LR_VIDEO_POSITION", "0");
        params.put("LR_VIDEO_DURATION", "555000");
        params.put("LR_VIDEO_URL", getVelbedexUrl(content));
        params.put("LR_MUTED", "0");
        params.put("LR_PLAYER_HANDLES_CLICK", "1");
        return params;
    }

    /**
     * Example: categories [news, live] plus a main id m give "news,live,m,android", and no
     * categories give "android". Duplicates are kept, and "android" always comes last.
     */
    private String getTags(AdvertsResponse adverts) {
        final List<String> categories = extractCategoryTags(adverts);
        final StringBuilder sb = new StringBuilder();
        for (String c : categories) {
            sb.append(c);
            sb.append(',');
        }
        sb.append("android");
        return sb.toString();
    }

    /**
     * Order is the categories list first, then main, then sub. Entries of the categories list are
     * copied as they are.
     */
    private List<String> extractCategoryTags(AdvertsResponse adverts) {
        final List<String> categories = new ArrayList<>();
        if (adverts.ads != null && adverts.ads.info != null) {
            final AdvertsResponse.AdvertInfo info = adverts.ads.info;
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

    /**
     * Keeps at most the first 60 characters, so a 75-character title becomes its first 60.
     */
    private String trimTitle(String title) {
        return title.length() > 60 ? title.substring(0, 60) : title;
    }

    /**
     * The response's own description wins over the caller's. If the response has none, the
     * caller's description is used, and a null one gives an empty description.
     */
    private String getDescription(String description, AdvertsResponse adverts) {
        String dsc;
        if (adverts.ads != null && adverts.ads.info != null && adverts.ads.info.description != null) {
            dsc = stripDescription(adverts.ads.info.description);
        } else {
            dsc = stripDescription(description);
        }
        return dsc;
    }

    private String stripDescription(String description) {
        if (description == null) {
            return "";
        }
        // Tags and newlines become spaces, then whitespace runs collapse and the ends are trimmed,
        // so "<b>Hi</b>\nthere" becomes "Hi there". The result is then capped at 150 characters.
        String s = description.replaceAll("<[^<>]*>", " ").replaceAll("\\n", " ").replaceAll("\\s\\s+", " ").trim();
        return s.length() > 150 ? s.substring(0, 150) : s;
    }

    private String getDuration(AdvertsResponse adverts) {
        String duration;
        final AdvertsResponse.AdvertEntry entry = getFirstPrerollEntry(adverts);
        // A missing lrDuration deserialises as 0, so 0 counts as unset and falls back to 30; an
        // lrDuration of 15 gives "15".
        if (entry != null && entry.lrDuration != 0) {
            duration = Integer.toString(entry.lrDuration);
        } else {
            duration = Integer.toString(DEFAULT_LR_DURATION);
        }
        return duration;
    }

    private String getVerticals(AdvertsResponse adverts) {
        final AdvertsResponse.AdvertEntry entry = getFirstPrerollEntry(adverts);
        // Example: "sports" becomes "sports,mobile", null or "" becomes "mobile", and
        // "sports,mobile" is left alone. The check compares whole comma-separated items, so
        // "mobiles" does not count as mobile.
        String verticals = entry != null && entry.lrVerticals != null ? entry.lrVerticals : "";
        List<String> list = Arrays.asList(verticals.split(","));
        if (!list.contains("mobile")) {
            verticals = verticals.isEmpty() ? "mobile" : verticals.concat(",mobile");
        }
        return verticals;
    }


    /**
     * Returns the first entry of ads.pre, or null when ads or pre is missing or the list is empty.
     */
    private AdvertsResponse.AdvertEntry getFirstPrerollEntry(AdvertsResponse adverts) {
        AdvertsResponse.AdvertEntry entry = null;
        if (adverts.ads != null) {
            final List<AdvertsResponse.AdvertEntry> pre = adverts.ads.pre;
            if (pre != null && pre.size() > 0) {
                entry = pre.get(0);
            }
        }
        return entry;
    }

    /**
     * Any content type other than LIVE uses the recorded pattern, and contentId fills the %d.
     */
    private String getVelbedexUrl(ContentDescriptor content) {
        final String url;
        if (content.contentType == ContentType.LIVE) {
            url = String.format(Locale.US, LIVE_URL, content.contentId);
        } else {
            url = String.format(Locale.US, RECORDED_URL, content.contentId);
        }
        return url;
    }
}
