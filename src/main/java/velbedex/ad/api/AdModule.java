/*
 * Creates ad-capable players over an existing private player and holds the state they share. One
 * AdTagPropertyFactory is built at injection time and handed to every player created, so the
 * ad-free flag and the fixed-ads switch reach all of those players through that single factory.
 */
package velbedex.ad.api;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceView;
import android.view.ViewGroup;

import javax.inject.Inject;
import javax.inject.Singleton;

import quince.Function;
import quince.Optional;
import quince.Supplier;
import quince.property.Property;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.player.api.MetaData;
import tv.velbedex.player.internal.PrivateVelbedexPlayer;

import velbedex.ad.player.VelbedexPlayerWithAdsImpl;
import velbedex.ad.provider.AdTagPropertyFactory;

@Singleton
public class AdModule {
    private final AdTagPropertyFactory adTagPropertyFactory;
    /**
     * Read live by AdFreeSupplier, so a change here is seen by the factory on its next get call,
     * not only at construction.
     */
    private boolean adFree;

    @Inject
    public AdModule(Context context, Function<AdProvider, Void> javascriptExecutor) {
        adTagPropertyFactory = new AdTagPropertyFactory(context, new AdFreeSupplier(), javascriptExecutor);
    }

    public VelbedexPlayerWithAds createPlayer(Activity activity,
                                             PrivateVelbedexPlayer velbedexPlayer,
                                             SurfaceView adSurface,
                                             ViewGroup adContainer,
                                             Function<ContentDescriptor, ? extends Property<MetaData>> metaDataProperty,
                                             Function<ContentDescriptor, ? extends Property<Optional<String>>> adTagProperty) {
        // Each call builds a new player, but all of them share the module's one factory.
        return new VelbedexPlayerWithAdsImpl(
                activity,
                velbedexPlayer,
                adSurface,
                adContainer,
                adTagPropertyFactory,
                metaDataProperty,
                adTagProperty
        );
    }

    public void setAdFree(boolean adFree) {
        this.adFree = adFree;
    }

    /**
     * Inner rather than static, so get reads the enclosing module's current adFree value; the
     * private constructor keeps creation inside the module.
     */
    class AdFreeSupplier implements Supplier<Boolean> {
        private AdFreeSupplier() {
        }

        @Override
        public Boolean get() {
            return adFree;
        }
    }

    /**
     * Both switches only forward to the factory that every player from this module holds.
     */
    public void enableFixedAds() {
        adTagPropertyFactory.enableFixedAds();
    }

    public void disableFixedAds() {
        adTagPropertyFactory.disableFixedAds();
    }
}
