/*
 * Picks and builds an ad helper for an activity from the views found in its layout. If the ad
 * container or the ad view is absent, it falls back to one shared no-banner helper. createInstance
 * calls init on whichever helper it picks before returning it, and callers then drive that helper
 * through resume, pause, destroy and disableAds.
 */
package tv.velbedex.android.mobclix;

import android.view.View;
import android.view.ViewGroup;

import com.mobclix.android.sdk.MobclixAdView;

import tv.velbedex.android.IActivity;
import tv.velbedex.velbedex.R;

public abstract class MobclixHelper {

    public static MobclixHelper createInstance(final IActivity base) {
        final ViewGroup adContainer = (ViewGroup) base.findViewById(R.id.ads_container);
        final MobclixAdView mobclixAdView = (MobclixAdView) base.findViewById(R.id.mobclix_banner);

        final MobclixHelper impl;
        // Both views must exist for any banner helper; a missing one gives the no-banner helper.
        if (adContainer == null || mobclixAdView == null) {
            impl = noBanner;
        } else {
            final View goPremiumContainer = base.findViewById(R.id.go_premium_container);
            final View goPremiumButton = base.findViewById(R.id.go_premium_button);
            // The go-premium variant is used only when both the container and the button are
            // present.
            if (goPremiumContainer != null && goPremiumButton != null) {
                impl = new BannerAndGoPremium(base, adContainer, mobclixAdView, goPremiumContainer, goPremiumButton);
            } else {
                impl = new OnlyBanner(base, adContainer, mobclixAdView);
            }
        }
        // init also runs on the shared no-banner instance, once for each createInstance call that
        // returns it.
        impl.init();
        return impl;
    }

    public static MobclixHelper noBannerInstance() {
        return noBanner;
    }

    public abstract void disableAds();
    public abstract void resume();
    public abstract void pause();
    public abstract void destroy();
    protected abstract void init();

    /**
     * A single instance is shared by createInstance and noBannerInstance.
     */
    private static final NoBanner noBanner = new NoBanner();

}
