/*
 * Picks the ad source for a content item from the first preroll entry of an advert response and
 * produces its VAST URL through a listener. Google IMA entries pass their URL through directly.
 * adaptv and misavo entries log an analytics event, then delegate to AdapTvUrlProvider
 * (asynchronous) or MisaVoUrlProvider (synchronous). Every other case reports a null URL, so
 * callers must accept null as "no ad".
 */
package tv.velbedex.ve.ad;

import android.content.Context;

import java.util.List;

import tv.velbedex.vast.VastUrlProvider;
import tv.velbedex.ve.content.Content;
import tv.velbedex.ve.di.DI;
import tv.velbedex.ve.remoteservice.data.AdvertsResponse;

public class AdvertsResponseParser {
    private final Context context;
    private final Content content;
    private final AdvertsResponse adverts;

    public AdvertsResponseParser(Context context, Content content, AdvertsResponse adverts) {
        this.context = context;
        this.content = content;
        this.adverts = adverts;
    }

    public void parseAdTagUrl(VastUrlProvider.VastUrlListener listener) {
        // Only the first preroll counts; any further entries are ignored.
        AdvertsResponse.AdvertEntry firstPrerollEntry = extractFirstPrerollEntry(adverts);
        String provider = firstPrerollEntry != null ? firstPrerollEntry.provider : null;

        // The constant is on the left of equals, so a null provider from a missing entry falls
        // through to the final else without throwing.
        if ("google-ima".equals(provider)) {
            // The provider's own URL is forwarded unchanged and synchronously, and it may itself
            // be null.
            listener.onVastUrlReady(firstPrerollEntry.provider_url);
        } else if ("adaptv".equals(provider)) {
            getAdaptvUrl(listener);
        } else if ("misavo".equals(provider)) {
            getMisaVoUrl(listener);
        } else {
            listener.onVastUrlReady(null);
        }
    }

    private AdvertsResponse.AdvertEntry extractFirstPrerollEntry(AdvertsResponse adverts) {
        // Null ads and a null or empty preroll list all lead to a null entry.
        List<AdvertsResponse.AdvertEntry> prerolls = adverts.ads != null ? adverts.ads.pre : null;

        AdvertsResponse.AdvertEntry firstPrerollEntry = null;
        if (prerolls != null && !prerolls.isEmpty()) {
            firstPrerollEntry = prerolls.get(0);
        }
        return firstPrerollEntry;
    }

    private void getAdaptvUrl(VastUrlProvider.VastUrlListener listener) {
        DI.getComponent().analytics().prerollAdapTV();

        new AdapTvUrlProvider(context, content, adverts).getUrl(listener);
    }

    private void getMisaVoUrl(VastUrlProvider.VastUrlListener listener) {
        DI.getComponent().analytics().prerollMisaVoCustom();

        new MisaVoUrlProvider(content, adverts).getUrl(listener);
    }
}
