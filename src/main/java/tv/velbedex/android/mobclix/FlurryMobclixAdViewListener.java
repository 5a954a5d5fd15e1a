/*
 * Reports Mobclix ad view callbacks to the debug log and to Flurry analytics events. Successful
 * loads are classed by the ad view's runtime type: the two known size classes get fixed events,
 * and any other class gets a generic event tagged with its simple class name. Failed loads send an
 * event carrying the numeric error code. The other callbacks only log, or return null or false.
 */
package tv.velbedex.android.mobclix;

import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixIABRectangleMAdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

import java.util.HashMap;
import java.util.Map;

import tv.velbedex.library.player.impl.util.ULog;
import tv.velbedex.utils.Flurry;

final class FlurryMobclixAdViewListener implements MobclixAdViewListener {

    static final String TAG = "FlurryMClixAdListener";

    @Override
    public String query() {
        // Supplies no query value to the SDK.
        return null;
    }

    @Override
    public void onSuccessfulLoad(MobclixAdView mobclixAdView) {
        ULog.d(TAG, "onSuccessfulLoad");
        // An instanceof check also matches subclasses of these ad view types, so they are counted
        // under the fixed events.
        if (mobclixAdView instanceof MobclixMMABannerXLAdView) {
            Flurry.event(Flurry.Event.MobclixAdLoad300x50);
        } else if (mobclixAdView instanceof MobclixIABRectangleMAdView) {
            Flurry.event(Flurry.Event.MobclixAdLoad300x250);
        } else {
            // Record which other ad view class was loaded
            final Map<String, String> params = new HashMap<>();
            // getSimpleName drops the package, and it gives an empty string for anonymous
            // subclasses.
            params.put("viewclass", mobclixAdView.getClass().getSimpleName());
            Flurry.event(Flurry.Event.MobclixAdLoadOther, params);
        }
    }

    @Override
    public String keywords() {
        return null;
    }

    @Override
    public boolean onOpenAllocationLoad(MobclixAdView mobclixAdView, int openAllocation) {
        ULog.d(TAG, "onOpenAllocationLoad %d", openAllocation);
        // Returns false for every open allocation code, after logging it.
        return false;
    }

    @Override
    public void onFailedLoad(MobclixAdView mobclixAdView, int errorCode) {
        ULog.d(TAG, "onFailedLoad %d", errorCode);
        final Map<String, String> params = new HashMap<>();
        // The Flurry parameter map holds only strings, so the integer code is converted, for
        // example 3 becomes "3".
        params.put("errorCode", String.valueOf(errorCode));
        Flurry.event(Flurry.Event.MobclixAdFailedLoad, params);
    }

    @Override
    public void onCustomAdTouchThrough(MobclixAdView mobclixAdView, String string) {
        ULog.d(TAG, "onCustomAdTouchThrough %s", string);
    }

    @Override
    public void onAdClick(MobclixAdView mobclixAdView) {
        ULog.d(TAG, "onAdClick");
    }

}
