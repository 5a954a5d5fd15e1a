/*
 * Derives an optional ad tag url from content metadata, description and advert info whenever all
 * three dependencies are set. Each change starts a new parse of the advert response, and only the
 * answer from the latest change is published; older answers are dropped. Ad-free state, ad-free
 * content or failed advert info publish an absent url immediately, as does any parse error.
 */
package velbedex.ad.provider;

import android.content.Context;

import quince.Either;
import quince.Function;
import quince.Optional;
import quince.Supplier;
import quince.property.Property;
import quince.property.impl.DependentProperty3;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.player.api.MetaData;
import tv.velbedex.vast.VastUrlProvider;

import velbedex.ad.api.AdProvider;
import velbedex.ad.rgw.AdvertsResponse;
import velbedex.ad.tagmanager.TagManagerLoader;

class AdTagUrlProperty extends DependentProperty3<Optional<String>, MetaData, Optional<String>, Either<AdvertisementInfo.Error, AdvertisementInfo>>
        implements VastUrlProvider.VastUrlListener {

    private final Context context;
    private final ContentDescriptor content;
    private final TagManagerLoader tagManager;
    private final Function<AdProvider, Void> taskOnProvider;
    private final Supplier<Boolean> adFreeState;
    /**
     * Counts dependency changes; each lookup captures its own value and compares it on answer,
     * e.g. changes 1 and 2 take ids 1 and 2 and a late answer for id 1 is ignored.
     */
    private int requestId;

    AdTagUrlProperty(Context context,
                     ContentDescriptor content,
                     Property<MetaData> metaData,
                     Property<Optional<String>> description,
                     Property<Either<AdvertisementInfo.Error, AdvertisementInfo>> advertisementInfo,
                     TagManagerLoader tagManager,
                     Function<AdProvider, Void> taskOnProvider,
                     Supplier<Boolean> adFreeState) {
        super(metaData, description, advertisementInfo);
        this.context = context;
        this.content = content;
        this.tagManager = tagManager;
        this.taskOnProvider = taskOnProvider;
        this.adFreeState = adFreeState;
    }

    @Override
    protected void onDependenciesSet(MetaData metaData, Optional<String> description,
                                     Either<AdvertisementInfo.Error, AdvertisementInfo> advertisementInfo) {
        final int id = ++requestId;
        // The user's ad-free state or the content's own flag, or an advert info error, skips the
        // parse and publishes absent synchronously.
        if (!isAdFree(metaData) && advertisementInfo.isSuccess()) {
            AdvertsResponse adverts = advertisementInfo.getSuccess().adverts;
            // The parser answers through onVastUrlReady or onVastUrlError on this object, unless a
            // newer dependency change has started another lookup. A missing description is passed
            // as null.
            new AdvertsResponseParser(context, content,
                    metaData.title, description.orNull(), metaData.userName, adverts, tagManager)
                    .parseAdTagUrl(new VastUrlProvider.VastUrlListener() {
                        @Override
                        public void onVastUrlReady(String url) {
                            if (id == requestId) {
                                AdTagUrlProperty.this.onVastUrlReady(url);
                            }
                        }

                        @Override
                        public void onVastUrlError(Exception e) {
                            if (id == requestId) {
                                AdTagUrlProperty.this.onVastUrlError(e);
                            }
                        }
                    }, taskOnProvider);
        } else {
            set(Optional.<String>absent());
        }
    }

    private boolean isAdFree(MetaData metaData) {
        // Read on each dependency change rather than cached, so a change of state is seen at the
        // next change.
        boolean adFreeByState = adFreeState.get();
        boolean adFreeByContent = metaData.adFree;
        return adFreeByState || adFreeByContent;
    }

    @Override
    public void onVastUrlReady(String url) {
        set(Optional.fromNullable(url));
    }

    @Override
    public void onVastUrlError(Exception e) {
        set(Optional.<String>absent());
    }
}
