/*
 * Screen that hosts the purchase fragment. onCreate sets the layout and title and passes the
 * launching intent's extras to MarketPurchaseNotifications; onStart reuses or adds the fragment;
 * the refresh menu item forwards to that fragment; dialogs come from MarketPurchaseNotifications
 * first, with the default handling as fallback.
 */
package tv.velbedex.market;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexFragmentActivityCompat;
import tv.velbedex.kombajn.core.R;

public class MarketPurchaseActivity extends VelbedexFragmentActivityCompat implements MenuItem.OnMenuItemClickListener {
    private static final Logger logger = LoggerFactory.getLogger(MarketPurchaseActivity.class);

    public static Intent createIntent(Context context) {
        return new Intent(context, MarketPurchaseActivity.class);
    }

    public MarketPurchaseActivity() {
        super(true, true, false);
    }

    /**
     * Null until onStart has run, which is why the refresh handler checks it.
     */
    MarketPurchaseFragmentCompat purchaseFragment;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.iaporderactivity);
        setTitle(R.string.iap_title);

        // getExtras() returns null when the intent carries no extras, and that null is passed on
        // unchanged.
        MarketPurchaseNotifications.processNotificationBundle(this, getIntent().getExtras());
    }

    @Override
    protected void onStart() {
        super.onStart();

        String TAG = getResources().getString(R.string.iap_fragment_tag);
        // Looking the fragment up by tag first reuses the one the FragmentManager restored or
        // added on an earlier onStart, so repeated starts or recreation do not put a fresh
        // fragment with lost state into the container.
        purchaseFragment = (MarketPurchaseFragmentCompat)getSupportFragmentManager().findFragmentByTag(TAG);
        if (purchaseFragment == null) {
            purchaseFragment = new MarketPurchaseFragmentCompat();
            getSupportFragmentManager().beginTransaction().replace(R.id.iap_fragment, purchaseFragment, TAG).commit();
        }
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public InstanceState getActivityState() {
        // No InstanceState is kept: this returns null and setActivityState ignores what it is
        // given.
        return null;
    }

    @Override
    public void setActivityState(InstanceState state) {

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The refresh item counts as handled even when no fragment exists yet, so the event is
        // consumed either way.
        if (item.getItemId() == R.id.menu_refresh) {
            logger.debug("MarketPurchaseActivity onOptionsItemSelected : actionbar_compat_item_refresh");
            if (purchaseFragment != null) {
                purchaseFragment.refresh();
            }
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onMenuItemClick (MenuItem item) {
        boolean handled = false;



        // Always false, so menu item clicks are left to other handling.
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = MarketPurchaseNotifications.createDialog(this, id);
        // A null result means MarketPurchaseNotifications has no dialog for this id, so the
        // default Activity handling is used.
        if (result == null) {
            result = super.onCreateDialog(id);
        }
        return result;
    }
}
