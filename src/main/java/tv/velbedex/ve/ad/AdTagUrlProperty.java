/*
 * Derives an optional ad tag URL from three inputs: a content-info result, player metadata and an
 * advert-info result. Whenever the dependencies change, the property either starts a parse through
 * AdvertsResponseParser or sets absent straight away. Results can arrive later, possibly
 * asynchronously, so each request is numbered. A callback is applied only if no newer request has
 * started since, so a slow stale answer cannot overwrite a newer value.
 */
package tv.velbedex.ve.ad;

import android.content.Context;

import quince.Either;
import quince.Optional;
import quince.property.Property;
import quince.property.impl.DependentProperty3;

import tv.velbedex.player.api.MetaData;
import tv.velbedex.vast.VastUrlProvider;
import tv.velbedex.ve.content.Content;
import tv.velbedex.ve.di.DI;
import tv.velbedex.ve.objects.data.message.AdvertisementInfo;
import tv.velbedex.ve.objects.data.message.ContentInfo;
import tv.velbedex.ve.remoteservice.data.AdvertsResponse;

class AdTagUrlProperty extends DependentProperty3<Optional<String>,
        quince.Either<ContentInfo.Error, ContentInfo>, MetaData,
        quince.Either<AdvertisementInfo.Error, AdvertisementInfo>> implements VastUrlProvider.VastUrlListener {
    private final Context context;
    /**
     * Counter for the most recent request; the listener closures capture its value at start time
     * and compare it against this field.
     */
    private int requestId;

    AdTagUrlProperty(Context context,
                     Property<Either<ContentInfo.Error, ContentInfo>> contentInfo,
                     Property<MetaData> metaData,
                     Property<Either<AdvertisementInfo.Error, AdvertisementInfo>> adInfo) {
        super(contentInfo, metaData, adInfo);

        this.context = context;
    }

    @Override
    protected void onDependenciesSet(Either<ContentInfo.Error, ContentInfo> contentInfo,
                                     MetaData metaData,
                                     Either<AdvertisementInfo.Error, AdvertisementInfo> adInfo) {
        // Bumping the id here also invalidates any pending callback when the else branch sets
        // absent, so a late URL from an earlier request is dropped.
        final int id = ++requestId;
        // A URL is requested only when both results succeeded and neither the global state nor the
        // metadata marks playback as ad-free.
        if (contentInfo.isSuccess()
                && !isAdFree(metaData)
                && adInfo.isSuccess()) {
            Content content = contentInfo.getSuccess().content;
            AdvertsResponse advertsResponse = adInfo.getSuccess().adverts;

            AdvertsResponseParser parser = new AdvertsResponseParser(context, content, advertsResponse);
            parser.parseAdTagUrl(new VastUrlProvider.VastUrlListener() {
                @Override
                public void onVastUrlReady(String url) {
                    // For example, if dependencies fire twice, requests 1 and 2 start; a late
                    // callback carrying id 1 is ignored because requestId is now 2.
                    if (id == requestId) {
                        AdTagUrlProperty.this.onVastUrlReady(url);
                    }
                }

                @Override
                public void onVastUrlError(Exception exception) {
                    if (id == requestId) {
                        AdTagUrlProperty.this.onVastUrlError(exception);
                    }
                }
            });
        } else {
            set(Optional.<String>absent());
        }
    }

    private boolean isAdFree(MetaData metaData) {
        // Either source alone is enough to suppress ads.
        boolean adFree = DI.getComponent().adFreeState().isAdFree();
        boolean metaDataAdFree = metaData.adFree;
        return adFree || metaDataAdFree;
    }

    @Override
    public void onVastUrlReady(String url) {
        set(Optional.fromNullable(url));
    }

    @Override
    public void onVastUrlError(Exception exception) {

        set(Optional.<String>absent());
    }
}
