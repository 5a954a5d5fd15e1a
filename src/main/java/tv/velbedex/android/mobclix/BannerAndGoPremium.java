/*
 * Adds a go-premium area to the plain banner helper. The constructor wires the go-premium button
 * to a click handler, and that handler opens a purchase screen that depends on the device's user
 * interface type. Each call to showHideBanner runs the banner logic first and then sets the
 * go-premium container's visibility from the same show flag.
 */
package tv.velbedex.android.mobclix;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.mobclix.android.sdk.MobclixAdView;

import tv.velbedex.android.IActivity;
import tv.velbedex.android.client.HWDep;
import tv.velbedex.market.MarketPurchaseActivity;
import tv.velbedex.market.TabletMarketPurchaseDialog;

final class BannerAndGoPremium extends OnlyBanner {

    private final View goPremiumContainer;

    BannerAndGoPremium(
            final IActivity base,
            final ViewGroup adContainer,
            final MobclixAdView mobclixAdView,
            final View goPremiumContainer,
            final View goPremiumButton) {
        super(base, adContainer, mobclixAdView);
        this.goPremiumContainer = goPremiumContainer;

        // The listener field's initializer has already run after super() returns, so it is
        // non-null here even though it is declared below the constructor.
        goPremiumButton.setOnClickListener(onGoPremiumClicked);
    }

    private final View.OnClickListener onGoPremiumClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Phone layouts open a full purchase activity, while both tablet kinds show a dialog
            // through the fragment manager; any other interface value does nothing.
            switch (HWDep.getUserInterface()) {
                case Phone:
                    // The cast requires the activity behind base to be a Context, otherwise it
                    // throws ClassCastException.
                    v.getContext().startActivity(MarketPurchaseActivity.createIntent((Context) base));
                    break;
                case Tablet:
                case SonyTabletP:
                    TabletMarketPurchaseDialog.showInstance(base.getFragmentManager());
                    break;
            }
        }
    };

    @Override
    void showHideBanner(final boolean show) {
        super.showHideBanner(show);
        // GONE rather than INVISIBLE, so the hidden container takes no layout space.
        goPremiumContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

}
