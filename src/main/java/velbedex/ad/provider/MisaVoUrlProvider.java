/*
 * Supplies a VAST URL for the MisaVo provider. getUrl builds the parameter map with
 * MisaVoParamsFactory and appends it as a query string to a fixed base URL. Nothing is fetched
 * here; the URL is only assembled.
 */
package velbedex.ad.provider;

import android.net.Uri;

import java.util.Map;

import quince.Preconditions;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.vast.VastUrlProvider;

import velbedex.ad.rgw.AdvertsResponse;

/**
 * Builds the MisaVo URL and hands it to the listener synchronously within getUrl.
 */
class MisaVoUrlProvider implements VastUrlProvider {
    private static final String MISAVO_URL = "http://ad4.misavo.com/";

    private final ContentDescriptor content;
    private final String title;
    private final String description;
    private final AdvertsResponse adverts;

    /**
     * content and adverts are checked here. title is checked only when getUrl runs the factory, so
     * a null title fails at that point rather than at construction.
     */
    MisaVoUrlProvider(ContentDescriptor content, String title, String description, AdvertsResponse adverts) {
        this.content = Preconditions.checkNotNull(content);
        this.title = title;
        this.description = description;
        this.adverts = Preconditions.checkNotNull(adverts);
    }

    @Override
    public void getUrl(VastUrlListener listener) {
        final Map<String, Object> params = new MisaVoParamsFactory().create(content, title, description, adverts);
        final String url = buildUrl(params);
        listener.onVastUrlReady(url);
    }

    private String buildUrl(Map<String, Object> params) {
        final StringBuilder builder = new StringBuilder();
        builder.append(MISAVO_URL);
        boolean first = true;
        // Parameter order follows HashMap iteration and is not fixed. The first parameter gets '?'
        // and each later one '&'.
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (first) {
                builder.append('?');
                first = false;
            } else {
                builder.append('&');
            }
            builder.append(param.getKey()).append('=');
            // Only values are percent-encoded with Uri.encode. Keys are appended raw because they
            // are fixed plain names.
            builder.append(Uri.encode(param.getValue().toString()));
        }
        return builder.toString();
    }
}
