/*
 * Turns an adverts response into a VAST tag URL for a player. parseAdTagUrl looks only at the
 * first preroll entry and maps its provider name to an AdProvider. It then either passes the
 * entry's URL straight through or hands the work to a provider-specific URL builder that reports
 * to the same listener. When no provider can be determined, the listener receives null and the
 * provider callback is not called.
 */
package velbedex.ad.provider;

import android.content.Context;

import java.util.List;

import quince.Function;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.vast.VastUrlProvider;

import velbedex.ad.api.AdProvider;
import velbedex.ad.rgw.AdvertsResponse;
import velbedex.ad.tagmanager.TagManagerLoader;

class AdvertsResponseParser {
    private final Context context;
    private final ContentDescriptor content;
    private final String title;
    private final String description;
    private final String userName;
    private final AdvertsResponse adverts;
    private final TagManagerLoader tagManager;

    AdvertsResponseParser(Context context, ContentDescriptor content, String title, String description,
                          String userName, AdvertsResponse adverts, TagManagerLoader tagManager) {
        this.context = context;
        this.content = content;
        this.title = title;
        this.description = description;
        this.userName = userName;
        this.adverts = adverts;
        this.tagManager = tagManager;
    }

    /**
     * Example: a first preroll entry whose provider equals GoogleIma's apiName and whose
     * provider_url is u gives the listener u, then the callback GoogleIma. An unrecognised
     * provider string or an empty pre list gives the listener null only.
     */
    void parseAdTagUrl(VastUrlProvider.VastUrlListener listener, Function<AdProvider, Void> adProviderCallback) {
        final AdvertsResponse.AdvertEntry pre = extractFirstPrerollEntry(adverts);
        final AdProvider provider = pre != null ? parseProvider(pre.provider) : null;
        if (provider != null) {
            switch (provider) {
                case GoogleIma:
                    // provider_url is passed through unchecked, so a GoogleIma entry without one
                    // yields a null URL while the callback still reports GoogleIma.
                    listener.onVastUrlReady(pre.provider_url);
                    break;
                case AdapTv:
                    getAdaptvUrl(listener);
                    break;
                case MisaVo:
                    getMisaVoUrl(listener);
                    break;
            }
            // Runs after the provider-specific request has started. For MisaVo the listener has
            // already been called by this point.
            adProviderCallback.apply(provider);
        } else {
            listener.onVastUrlReady(null);
        }
    }

    /**
     * Matches the exact apiName string, case-sensitive. Null or any other value returns null,
     * which parseAdTagUrl treats as no ads.
     */
    private AdProvider parseProvider(String provider) {
        if (AdProvider.GoogleIma.apiName.equals(provider)) {
            return AdProvider.GoogleIma;
        } else if (AdProvider.AdapTv.apiName.equals(provider)) {
            return AdProvider.AdapTv;
        } else if (AdProvider.MisaVo.apiName.equals(provider)) {
            return AdProvider.MisaVo;
        }
        return null;
    }

    /**
     * Guards against a missing ads object, which the gateway interceptor produces for empty ads,
     * and against a missing or empty pre list.
     */
    private AdvertsResponse.AdvertEntry extractFirstPrerollEntry(AdvertsResponse adverts) {
        final List<AdvertsResponse.AdvertEntry> pre = adverts.ads != null ? adverts.ads.pre : null;
        return pre != null && !pre.isEmpty() ? pre.get(0) : null;
    }

    /**
     * A fresh provider is built on each call from this parser's fields and reports to the same
     * listener.
     */
    private void getAdaptvUrl(final VastUrlProvider.VastUrlListener listener) {
        AdapTvUrlProvider adapTv = new AdapTvUrlProvider(context, content, title, description, userName,
                adverts, tagManager);
        adapTv.getUrl(listener);
    }

    private void getMisaVoUrl(final VastUrlProvider.VastUrlListener listener) {
        MisaVoUrlProvider misaVo = new MisaVoUrlProvider(content, title, description, adverts);
        misaVo.getUrl(listener);
    }
}
