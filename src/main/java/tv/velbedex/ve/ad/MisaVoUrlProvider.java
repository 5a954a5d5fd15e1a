/*
 * Turns a content item and its advert response into a MisaVo request URL. Query parameters come
 * from MisaVoParamsFactory and are appended to a fixed base URL. Nothing here waits on I/O.
 */
package tv.velbedex.ve.ad;

import android.net.Uri;

import java.util.Map;

import quince.Preconditions;

import tv.velbedex.vast.VastUrlProvider;
import tv.velbedex.ve.content.Content;
import tv.velbedex.ve.remoteservice.data.AdvertsResponse;

/**
 * Builds the MisaVo URL synchronously, so the listener is called before getUrl returns.
 */
class MisaVoUrlProvider implements VastUrlProvider {

    private static final String MISAVO_URL = "http://ad4.misavo.com/";

    private final Content content;
    private final AdvertsResponse adverts;

    public MisaVoUrlProvider(Content content, AdvertsResponse adverts) {
        this.content = Preconditions.checkNotNull(content);
        this.adverts = Preconditions.checkNotNull(adverts);
    }

    @Override
    public void getUrl(VastUrlListener listener) {
        MisaVoParamsFactory misaVoParamsFactory = new MisaVoParamsFactory();
        Map<String, Object> params = misaVoParamsFactory.create(content, adverts);
        String url = buildUrl(params);
        listener.onVastUrlReady(url);
    }

    /**
     * The first parameter gets '?' and each later one '&'. Keys are appended as they are, and
     * values go through Uri.encode; for example, title "a b" becomes LR_TITLE=a%20b. Parameter
     * order follows the map's iteration order.
     */
    private String buildUrl(Map<String, Object> params) {
        StringBuilder uri = new StringBuilder();
        uri.append(MISAVO_URL);

        boolean isFirstParameter = true;
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (isFirstParameter) {
                uri.append('?');
                isFirstParameter = false;
            } else {
                uri.append('&');
            }
            uri.append(param.getKey())
                    .append('=');
            uri.append(Uri.encode(param.getValue().toString()));
        }

        return uri.toString();
    }
}
