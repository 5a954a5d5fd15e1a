/*
 * Builds a VAST url in three steps: a worker thread fetches the advertising id, the handler's
 * thread then loads the Tag Manager container, and the container's url template is filled in and
 * reported to the listener. The template's host is passed through the build's server setting, each
 * placeholder is replaced with a URL-encoded value, and any placeholder left over turns the result
 * into an error. Advert response data takes priority over the content's own description, and
 * categories are added only when all their fields are present.
 */
package velbedex.ad.provider;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tagmanager.Container;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingFormatArgumentException;
import java.util.Random;

import quince.Preconditions;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.vast.VastUrlProvider;
import tv.velbedex.velbedex.BuildConfig;

import velbedex.ad.rgw.AdvertsResponse;
import velbedex.ad.tagmanager.TagManagerLoader;

class AdapTvUrlProvider implements VastUrlProvider {
    private final Context context;
    private final ContentDescriptor content;
    private final String contentTitle;
    private final String contentDescription;
    private final String userName;
    private final AdvertsResponse adverts;
    private final TagManagerLoader tagManager;
    private final Handler handler;

    AdapTvUrlProvider(Context context, ContentDescriptor content,
              String contentTitle, String contentDescription, String userName,
              AdvertsResponse adverts,
              TagManagerLoader tagManager) {
        // Only the application context is kept, so the activity is not held by the worker thread.
        this.context = context.getApplicationContext();
        this.content = Preconditions.checkNotNull(content);
        this.contentTitle = contentTitle;
        this.contentDescription = contentDescription;
        this.userName = userName;
        this.adverts = Preconditions.checkNotNull(adverts);
        this.tagManager = tagManager;
        // Bound to the constructing thread's looper; worker results are posted back to it, so
        // listener calls arrive on that thread and construction needs a looper.
        handler = new Handler();
    }

    @Override
    public void getUrl(VastUrlListener listener) {
        requestAdvertisingId(listener);
    }

    // The advertising id lookup blocks, so it runs on a worker thread and continues on the handler's thread.
    private void requestAdvertisingId(final VastUrlListener listener) {
        // A new thread is started for each getUrl call.
        final Thread thread = new Thread() {
            @Override
            public void run() {
                final String advertisingId = getAdvertisingId();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getGtmContainerAndHandleAdvertisingId(advertisingId, listener);
                    }
                });
            }
        };
        thread.start();
    }

    private void getGtmContainerAndHandleAdvertisingId(final String advertisingId,
                                                       final VastUrlListener listener) {
        tagManager.getContainer(new TagManagerLoader.TagManagerListener() {
            @Override
            public void onContainerLoaded(Container container) {
                handleAdvertisingId(advertisingId, container, listener);
            }
        });
    }

    private String getAdvertisingId() {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // The id is used only when ad tracking is not limited; otherwise, and on the caught
            // exceptions, the empty fallback fills the ad id placeholder so the final check still
            // passes.
            if (!info.isLimitAdTrackingEnabled()) {
                return info.getId();
            }
        } catch (IOException | GooglePlayServicesNotAvailableException |
                GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        return "";
    }

    private void handleAdvertisingId(String advertisingId, Container container, VastUrlListener listener) {
        try {
            // IOException and InvalidParameterException become onVastUrlError.
            listener.onVastUrlReady(assembleUrl(advertisingId, container, adverts));
        } catch (IOException e) {
            listener.onVastUrlError(e);
        } catch (InvalidParameterException e) {
            // Wrapping keeps the listener's error as an IOException for both failure kinds.
            listener.onVastUrlError(new IOException(e.getMessage(), e));
        }
    }

    private String assembleUrl(String advertisingId, Container container, AdvertsResponse adverts)
            throws IOException {
        // A container that failed to load arrives as null and is reported like an IOException.
        if (container == null) {
            throw new IOException("Tag Manager container not loaded");
        }
        String adapTvUrl = container.getString("adaptv-url");
        // The ad network's host, like every server's, goes through the one server setting.
        String host = adapTvUrl.replaceFirst("^(\\w+://[^/]*).*", "$1");
        // The path and query after the host are appended unchanged to the server's replacement.
        String unformattedAdapTvUrl = BuildConfig.server(host) + adapTvUrl.substring(host.length());
        Map<AdapTvParam, String> params = getParams(advertisingId, adverts);
        String vastUrl = substituteParams(unformattedAdapTvUrl, params);
        // Throws InvalidParameterException, which is unchecked; the caller turns it into onVastUrlError.
        checkIfAllParamsSet(vastUrl);
        return vastUrl;
    }

    private Map<AdapTvParam, String> getParams(String adId, AdvertsResponse adverts) {
        Map<AdapTvParam, String> params = new HashMap<>();
        params.put(AdapTvParam.CONTENT_ID, Long.toString(content.contentId));
        params.put(AdapTvParam.CONTENT_TITLE, trimTitle(contentTitle));
        params.put(AdapTvParam.CONTENT_DESCRIPTION, getDescription(contentDescription, adverts));
        params.put(AdapTvParam.USER_NAME, userName);
        params.put(AdapTvParam.AD_ID, adId);
        String categories = getCategories(adverts);
        if (categories != null) {
            params.put(AdapTvParam.AD_CATEGORIES, categories);
        }
        // A fresh value in 0..999999 per url, e.g. "123456".
        params.put(AdapTvParam.RANDOM, Integer.toString(new Random().nextInt(1000000)));
        return params;
    }

    private String trimTitle(String contentTitle) {
        // Keeps at most the first 60 characters; the title must not be null.
        return contentTitle.length() > 60 ? contentTitle.substring(0, 60) : contentTitle;
    }

    private String getDescription(String contentDescription, AdvertsResponse adverts) {
        // The advert's own description wins; without it the content description is used, and with
        // neither the value is empty.
        if (adverts.ads != null && adverts.ads.info != null && adverts.ads.info.description != null) {
            return stripDescription(adverts.ads.info.description);
        }
        return contentDescription != null ? stripDescription(contentDescription) : "";
    }

    private String stripDescription(String description) {
        // Tags and newlines become spaces, runs of whitespace collapse and ends are trimmed, e.g.
        // "<p>Hi</p>\nthere" gives "Hi there", then it is cut to 150 characters.
        String stripped = description.replaceAll("<[^<>]*>", " ").replaceAll("\\n", " ").replaceAll("\\s\\s+", " ").trim();
        return stripped.length() > 150 ? stripped.substring(0, 150) : stripped;
    }

    private String getCategories(AdvertsResponse adverts) {
        // Categories must also be non-null, though only the two ids are used, e.g. main 3 and sub
        // 7 give "3-7".
        if (adverts.ads != null && adverts.ads.info != null && adverts.ads.info.categories != null &&
                adverts.ads.info.categoryIds != null && adverts.ads.info.categoryIds.main != null &&
                adverts.ads.info.categoryIds.sub != null) {
            AdvertsResponse.AdvertInfo info = adverts.ads.info;
            return String.format("%s-%s", info.categoryIds.main, info.categoryIds.sub);
        }

        // Null leaves the categories placeholder unset, so a template using it fails the final
        // check.
        return null;
    }

    private String substituteParams(String unformattedUrl, Map<AdapTvParam, String> params)
            throws UnsupportedEncodingException {
        String url = unformattedUrl;
        for (Map.Entry<AdapTvParam, String> param : params.entrySet()) {
            String key = param.getKey().key;
            String value = param.getValue();
            // Null values, such as a missing user name, are skipped and left for the final check
            // to catch.
            if (value != null) {
                // Every occurrence is replaced, and since values are URL-encoded, braces in a
                // value become %7B and %7D and cannot create a new placeholder.
                url = url.replace(key, URLEncoder.encode(value, "UTF-8"));
            }
        }
        return url;
    }

    private void checkIfAllParamsSet(String url) throws MissingFormatArgumentException {
        for (AdapTvParam p : AdapTvParam.values()) {
            String key = p.key;
            // Any placeholder still present raises an error naming it, e.g. "{user.name} was not
            // specified.".
            if (url.contains(key)) {
                String format = String.format("%s was not specified.", key);
                throw new InvalidParameterException(format);
            }
        }
    }

    /**
     * Placeholder texts that the template may contain, each matched literally.
     */
    enum AdapTvParam {
        CONTENT_ID("{content.id}"),
        CONTENT_TITLE("{content.title}"),
        CONTENT_DESCRIPTION("{content.description}"),
        USER_NAME("{user.name}"),
        AD_ID("{ad.id}"),
        AD_CATEGORIES("{ad.categories}"),
        RANDOM("{random}");

        final String key;

        AdapTvParam(String key) {
            this.key = key;
        }
    }
}
