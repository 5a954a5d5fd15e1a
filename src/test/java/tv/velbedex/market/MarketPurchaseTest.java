package tv.velbedex.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.velbedex.chat.ChatTesting.idle;
import static tv.velbedex.chat.ChatTesting.until;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.Store;

import tv.velbedex.kombajn.core.R;
import tv.velbedex.loginmodule.activities.ServerState;
import tv.velbedex.ve.remoteservice.LocalServer;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.DI;

/**
 * Going premium: the purchase screen offers the replacement server's products, and a purchase
 * goes to the billing service, whose stand-in answers unpaid, so no premium benefit is granted.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketPurchaseTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LoginState loginState = DI.getComponent().loginState();
    private final BroadcasterSession session = DI.getComponent().session();

    @BeforeClass
    public static void pointAtLocalServer() throws Exception {
        LocalServer.url();
    }

    @Before
    public void setUp() throws Exception {
        idle(300);
    }

    @After
    public void logout() {
        session.logout();
    }

    @Test
    public void productsComeFromTheServerAndAnUnpaidPurchaseGrantsNothing() throws Exception {
        session.saveSession(LocalServer.login("alice", "alice123"), "alice123");
        until(() -> session.getSessionId() != null);

        MarketPurchaseActivity activity;
        Store server = ServerState.store();
        synchronized (server) {
            // The billing service connects while the server's answers are on their way, as on
            // a device.
            activity = Robolectric.buildActivity(MarketPurchaseActivity.class, MarketPurchaseActivity.createIntent(app)).setup().get();
            idle(100);
        }
        MarketPurchaseFragmentImpl.Impl impl = activity.purchaseFragment.impl;
        // The screen is ready once the server's lists are in and the billing service is bound.
        until(() -> impl.visualState == MarketPurchaseVisualStateManager.VisualState.BASIC);
        assertTrue(MarketBillingService.mService != null);
        ((CheckBox) activity.findViewById(R.id.TOS_checkbox)).performClick();
        activity.findViewById(R.id.button_iaporder_go_premium).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();

        DialogFragment products = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ListView list = ((AlertDialog) products.getDialog()).getListView();
        assertEquals("Premium, one year (49.99)", list.getAdapter().getItem(1).toString());
        list.performItemClick(null, 1, 1);
        ((AlertDialog) products.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);

        // The purchase was asked for and stays open: the billing service never confirms it.
        assertTrue(new MarketPurchaseDB(app).hasPurchaseRecord(session.getUserId(), "PM"));
        assertEquals(MarketPurchaseVisualStateManager.VisualState.WAITING_FOR_GATEWAY, impl.visualState);
        assertFalse(session.getPremiumMembershipStatus().isPremiumUser());
        assertFalse(session.getPremiumMembershipStatus().isAdFreeView());
        assertTrue(LocalServer.login("alice", "alice123").benefits.isEmpty());

        // Signed purchase data is refused, as no key can check it: a notice that cancels the order
        // leaves the purchase record in place.
        Robolectric.buildActivity(MarketPurchaseActivity.class, MarketPurchaseActivity.createIntent(app)
                .putExtra("inapp_signature", "unchecked").putExtra("inapp_signed_data", "{\"orders\":[{\"purchaseState\":1,"
                        + "\"productId\":\"premium_yearly\",\"purchaseTime\":0,\"developerPayload\":\"" + session.getUserId() + "\"}]}")).create();
        assertTrue(new MarketPurchaseDB(app).hasPurchaseRecord(session.getUserId(), "PM"));
    }
}
