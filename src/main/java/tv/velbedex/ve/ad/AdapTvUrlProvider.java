/*
 * Builds an ad tag URL by filling placeholders in a template string read from a Google Tag Manager
 * container. getUrl starts a background thread that fetches the advertising ID, then posts back
 * through the Handler to the thread that constructed the provider. There it asks the
 * TagManagerLoader for the container. Once the container is loaded, content and advert fields are
 * gathered into a map and URL-encoded into the template, and any placeholder still left is turned
 * into an error. The listener therefore hears the result or the failure asynchronously, after
 * getUrl has returned.
 */
package tv.velbedex.ve.ad;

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

import quince.Optional;
import quince.Preconditions;

import tv.velbedex.api.data.Owner;
import tv.velbedex.api.data.media.MediaType;
import tv.velbedex.vast.VastUrlProvider;
import tv.velbedex.ve.content.Content;
import tv.velbedex.ve.di.DI;
import tv.velbedex.ve.remoteservice.data.AdvertsResponse;
import tv.velbedex.ve.tagmanager.TagManagerLoader;

class AdapTvUrlProvider implements VastUrlProvider {

    private final Context context;
    private final Content content;
    private final AdvertsResponse adverts;
    private final Handler handler;

    AdapTvUrlProvider(Context context, Content content, AdvertsResponse adverts) {
        // The application context is kept because the reference is used later on a background
        // thread, outside the caller's lifecycle.
        this.context = context.getApplicationContext();
        this.content = Preconditions.checkNotNull(content);
        this.adverts = Preconditions.checkNotNull(adverts);
        // new Handler() binds to the Looper of the constructing thread, so the provider must be
        // created on a thread that has one. All later steps run on that thread.
        handler = new Handler();
    }

    @Override
    public void getUrl(VastUrlListener listener) {
        requestAdvertisingId(listener);
    }

    private void requestAdvertisingId(final VastUrlListener listener) {
        // getAdvertisingIdInfo blocks on Play services and must not run on the main thread, hence
        // the dedicated thread.
        new Thread() {
            @Override
            public void run() {
                final String advertisingId = getAdvertisingId();
                // The container lookup and the listener callbacks are moved back onto the
                // Handler's thread instead of the worker thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getGtmContainerAndHandleAdvertisingId(advertisingId, listener);
                    }
                });
            }
        }.start();
    }

    private void getGtmContainerAndHandleAdvertisingId(final String advertisingId, final VastUrlListener listener) {
        TagManagerLoader tagManager = DI.getComponent().tagManager();
        tagManager.getContainer(new TagManagerLoader.TagManagerListener() {
            @Override
            public void onContainerLoaded(Container container) {
                handleAdvertisingId(advertisingId, container, listener);
            }
        });
    }

    private String getAdvertisingId() {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // When the user has limited ad tracking, an empty ID is used instead, so {ad.id} is
            // replaced with nothing rather than left unfilled.
            return adInfo.isLimitAdTrackingEnabled() ? "" : adInfo.getId();
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }

        // The same empty ID is used when Play services is unavailable or the lookup fails, so a
        // failed lookup does not stop the URL from being built.
        return "";
    }

    /**
     * IOException, such as UnsupportedEncodingException from encoding, and a placeholder left
     * unset are reported through onVastUrlError.
     */
    private void handleAdvertisingId(String advertisingId, Container gtmContainer, VastUrlListener listener) {
        try {
            String url = assembleUrl(advertisingId, gtmContainer, adverts);
            listener.onVastUrlReady(url);
        } catch (IOException e) {
            listener.onVastUrlError(e);
        } catch (InvalidParameterException e) {
            // The leftover-placeholder check throws InvalidParameterException; it is wrapped so
            // the listener always receives an IOException.
            listener.onVastUrlError(new IOException(e));
        }
    }

    private String assembleUrl(String advertisingId, Container gtmContainer, AdvertsResponse adverts) throws IOException {
        Map<AdapTvParam, String> params = getParams(advertisingId, adverts);
        // The template comes from the container key "adaptv-url" and carries {…} placeholders
        // matching AdapTvParam keys.
        String url = gtmContainer.getString("adaptv-url");
        url = substituteParams(url, params);
        checkIfAllParamsSet(url);
        return url;
    }

    private Map<AdapTvParam, String> getParams(String advertisingId, AdvertsResponse advertsResponse) {
        Map<AdapTvParam, String> params = new HashMap<>();
        params.put(AdapTvParam.CONTENT_ID, Long.toString(content.asDescriptor().contentId));
        params.put(AdapTvParam.CONTENT_TITLE, getTitle(content));
        params.put(AdapTvParam.CONTENT_DESCRIPTION, getDescription(content, advertsResponse));
        params.put(AdapTvParam.USER_NAME, getUserName());
        params.put(AdapTvParam.AD_ID, advertisingId);

        // Categories are added only when the advert info has them; otherwise {ad.categories} stays
        // in the template and the final check fails if the template uses it.
        String adaptvCategories = getCategories(advertsResponse);
        if (adaptvCategories != null) {
            params.put(AdapTvParam.AD_CATEGORIES, adaptvCategories);
        }

        // A fresh value from 0 to 999999 on each call fills {random}.
        params.put(AdapTvParam.RANDOM, Integer.toString(new Random().nextInt(1000000)));

        return params;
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

        // Titles are capped at 60 characters; a 75-character title keeps only its first 60.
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

        // A null description from both sources becomes an empty string, so {content.description}
        // is still filled.
        return description != null ? stripDescription(description) : "";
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
        // Tags become spaces, then newlines become spaces, then whitespace runs collapse, then the
        // result is trimmed. For example, "<p>Hi\nthere</p>" becomes "Hi there". The result is
        // then capped at 150 characters.
        description = description.replaceAll("<[^<>]*>", " ");
        description = description.replaceAll("\\n", " ");
        description = description.replaceAll("\\s\\s+", " ");
        description = description.trim();
        if (description.length() > 150) {
            description = description.substring(0, 150);
        }

        return description;
    }

    private String getUserName() {
        String userName;
        if (content.type == MediaType.channel) {
            assert content.channel != null;
            Optional<Owner> owner = content.channel.owner;
            // An absent channel owner yields null. substituteParams then skips {user.name}, and
            // checkIfAllParamsSet reports an error if the template contains it.
            userName = owner.isPresent() ? owner.get().username : null;
        } else {
            assert content.video != null;
            userName = content.video.owner.username;
        }

        return userName;
    }

    private String getCategories(AdvertsResponse advertsResponse) {
        // The categories list must be non-null to qualify, but only the main and sub ids are used.
        if (advertsResponse.ads != null
                && advertsResponse.ads.info != null
                && advertsResponse.ads.info.categories != null
                && advertsResponse.ads.info.categoryIds != null
                && advertsResponse.ads.info.categoryIds.main != null
                && advertsResponse.ads.info.categoryIds.sub != null) {
            // For example, main "12" and sub "34" give "12-34".
            return String.format("%s-%s", advertsResponse.ads.info.categoryIds.main, advertsResponse.ads.info.categoryIds.sub);
        }

        return null;
    }

    private String substituteParams(String url, Map<AdapTvParam, String> params) throws UnsupportedEncodingException {
        for (Map.Entry<AdapTvParam, String> param : params.entrySet()) {
            String key = param.getKey().key;
            // Null values are skipped rather than encoded, which leaves their placeholder in the
            // URL for the final check.
            if (param.getValue() != null) {
                // String.replace substitutes every occurrence. URLEncoder escapes braces, so an
                // inserted value can never look like another placeholder, and the HashMap's
                // iteration order does not matter.
                url = url.replace(key, URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }

        return url;
    }

    private void checkIfAllParamsSet(String url) throws MissingFormatArgumentException {
        for (AdapTvParam param : AdapTvParam.values()) {
            // Any placeholder that is still present means its value was missing. The first one
            // found aborts the whole URL.
            if (url.contains(param.key)) {
                String eMessage = String.format("%s was not specified.", param.key);
                throw new InvalidParameterException(eMessage);
            }
        }
    }

    /**
     * Each constant's key is the literal placeholder text searched for in the template.
     */
    public enum AdapTvParam {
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
