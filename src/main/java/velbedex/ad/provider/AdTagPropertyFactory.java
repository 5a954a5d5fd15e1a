/*
 * Produces, per content, a property that publishes ad tag urls and subscribes the caller's
 * callback to it, so the callback runs each time the property publishes. In fixed mode the
 * property holds a constant sample tag; otherwise a chain built from advert info, metadata,
 * description and the tag manager decides the url. The advert client and tag manager loader are
 * created once and shared by every property this factory builds.
 */
package velbedex.ad.provider;

import android.content.Context;

import quince.Function;
import quince.Optional;
import quince.Supplier;
import quince.property.Property;
import quince.property.Subscriber;
import quince.property.impl.SettableProperty;

import tv.velbedex.ads.R;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.player.api.MetaData;

import velbedex.ad.api.AdProvider;
import velbedex.ad.rgw.RgwClient;
import velbedex.ad.tagmanager.TagManagerLoader;

public class AdTagPropertyFactory {
    /**
     * Container id given to the tag manager loader together with a bundled raw resource.
     */
    private static final String TAG_CONTAINER_ID = "GTM-XXXXXX";

    /**
     * Constant ad tag url that fixed mode publishes for every content.
     */
    private static final String SAMPLE_AD_TAG = "https://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=/124319096/external/single_ad_samples&ciu_szs=300x250&impl=s&gdfp_req=1&env=vp&output=vast&unviewed_position_start=1&cust_params=deployment%3Ddevsite%26sample_ct%3Dlinear&correlator=";

    private final RgwClient rgwClient;
    private final Context context;
    private final Supplier<Boolean> adFreeState;
    private final Function<AdProvider, Void> taskOnProvider;
    private final TagManagerLoader tagManager;
    /**
     * Read on each withAdTagUrl call, so toggling affects only later calls, not properties already
     * built.
     */
    private boolean fixedAds;

    public AdTagPropertyFactory(Context context, Supplier<Boolean> adFreeState, Function<AdProvider, Void> taskOnProvider) {
        this.context = context;
        this.adFreeState = adFreeState;
        this.taskOnProvider = taskOnProvider;
        this.rgwClient = new RgwClient();
        this.tagManager = new TagManagerLoader(context, TAG_CONTAINER_ID, R.raw.ad_gtm_kchpw2_v10);
    }

    public void enableFixedAds() {
        this.fixedAds = true;
    }

    public void disableFixedAds() {
        this.fixedAds = false;
    }

    public void withAdTagUrl(ContentDescriptor content,
                             Property<MetaData> metaData,
                             Property<Optional<String>> description,
                             final Function<Optional<String>, Void> taskWithUrl) {
        (fixedAds ? createFixedProperty() : createRealProperty(context, content, metaData, description)).subscribe(
                new Subscriber<Optional<String>>() {
                    @Override
                    public void onPropertyChanged(Optional<String> url) {
                        // Each published value, present or absent, is passed on unchanged to the
                        // caller's callback.
                        taskWithUrl.apply(url);
                    }
                });
    }

    private Property<Optional<String>> createRealProperty(Context context,
                                                          ContentDescriptor content,
                                                          Property<MetaData> metaData,
                                                          Property<Optional<String>> description) {
        // A new advert info property per call, sharing the factory's advert client.
        AdvertInfoProperty advertisementInfo =
                new AdvertInfoProperty(context, content, rgwClient);
        return new AdTagUrlProperty(context, content, metaData,
                description, advertisementInfo,
                tagManager, taskOnProvider, adFreeState);
    }

    private Property<Optional<String>> createFixedProperty() {
        return new SettableProperty<Optional<String>>(Optional.of(SAMPLE_AD_TAG)) {
        };
    }
}
