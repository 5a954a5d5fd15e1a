/*
 * Shows a Mobclix banner and keeps it in step with the ad feature flag and the user's premium
 * benefits. init disables ads once if the app feature is off. resume restarts the ad view unless
 * ads are disabled, and registers a benefits listener. pause always stops the ad view and
 * unregisters that listener, so benefit changes are only tracked between resume and pause.
 * showHideBanner is the single place where container visibility and the ad view's running state
 * change together.
 */
package tv.velbedex.android.mobclix;

import android.view.View;
import android.view.ViewGroup;

import com.mobclix.android.sdk.MobclixAdView;

import tv.velbedex.android.IActivity;
import tv.velbedex.loginmodule.PremiumMembershipStatus;
import tv.velbedex.velbedex.VelbedexApp;

class OnlyBanner extends MobclixHelper {

    final IActivity base;
    private final ViewGroup adContainer;
    private final MobclixAdView mobclixAdView;
    /**
     * Benefit callbacks are posted to the UI thread before views are touched; an ad-free benefit
     * hides the banner.
     */
    private final PremiumMembershipStatus.OnBenefitsChangedListener onBenefitsChangedListener = new PremiumMembershipStatus.OnBenefitsChangedListener() {
        @Override
        public void onBenefitsChanged(final PremiumMembershipStatus benefits) {
            base.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showHideBanner(!benefits.isAdFreeView());
                }
            });
        }
    };
    /**
     * Only ever set to true in this class, so once ads are disabled later benefit changes cannot
     * show the banner again.
     */
    private boolean adsDisabled;

    OnlyBanner(final IActivity base, final ViewGroup adContainer, final MobclixAdView mobclixAdView) {
        this.base = base;
        this.adContainer = adContainer;
        this.mobclixAdView = mobclixAdView;
        mobclixAdView.addMobclixAdViewListener(new FlurryMobclixAdViewListener());
    }

    @Override
    protected void init() {
        if (!VelbedexApp.Features.adsEnabled()) {
            disableAds();
        }
    }

    @Override
    public void resume() {
        if (!adsDisabled) {
            mobclixAdView.resume();
        }
        addBenefitListener();
    }

    @Override
    public void pause() {
        mobclixAdView.pause();
        removeBenefitListener();
    }

    @Override
    public void destroy() {
        mobclixAdView.destroy();
    }

    @Override
    public void disableAds() {
        adsDisabled = true;
        showHideBanner(false);
    }

    void showHideBanner(final boolean show) {
        // Disabled ads override the flag: with adsDisabled true, show=true still takes this branch
        // and hides the banner.
        if (adsDisabled || !show) {
            mobclixAdView.pause();
            adContainer.setVisibility(View.GONE);
        } else {
            // Makes the container visible before resuming the ad view, the reverse of the hide
            // branch, which pauses first.
            adContainer.setVisibility(View.VISIBLE);
            mobclixAdView.resume();
        }
    }

    private void addBenefitListener() {
        // Adding and removing the same listener instance lets pause undo exactly what resume
        // registered.
        base.getSession().getPremiumMembershipStatus().addListener(onBenefitsChangedListener);
    }

    private void removeBenefitListener() {
        base.getSession().getPremiumMembershipStatus().removeListener(onBenefitsChangedListener);
    }

}
