package tv.velbedex.velbedex;

import static org.junit.Assert.assertEquals;
import static tv.velbedex.chat.ChatTesting.until;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.velbedex.chat.ChatTesting;
import tv.velbedex.ve.remoteservice.LocalServer;

/**
 * The dashboard's banner of featured upcoming events: reminding of an event and cancelling it.
 */
@RunWith(RobolectricTestRunner.class)
public class FeaturedBannerTest {

    /** The banner page of the pager that shows the event's title. */
    static View banner(ViewGroup pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView shown = pager.getChildAt(i).findViewById(R.id.textview_title);
            if (shown != null && title.contentEquals(shown.getText())) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void remindMeAttendsTheFeaturedEventAndCancelUndoesIt() throws Exception {
        ChatTesting.login("dave", "dave1234");
        try {
            PhoneDashboard dashboard = Robolectric.buildActivity(PhoneDashboard.class,
                    PhoneDashboard.createIntent(RuntimeEnvironment.getApplication(), true)).setup().get();
            InfiniteViewPager pager = dashboard.findViewById(R.id.banner_viewpager);
            until(() -> banner(pager, "Town hall questions") != null);
            View townHall = banner(pager, "Town hall questions");
            View remind = townHall.findViewById(R.id.button_remind_me);
            View cancel = townHall.findViewById(R.id.button_cancel_remind_me);
            assertEquals(View.VISIBLE, remind.getVisibility());

            remind.performClick();
            until(() -> PhoneUpcomingActivityTest.attended(7004) == 1);
            until(() -> cancel.getVisibility() == View.VISIBLE && remind.getVisibility() != View.VISIBLE);

            cancel.performClick();
            until(() -> PhoneUpcomingActivityTest.attended(7004) == 0);
            until(() -> remind.getVisibility() == View.VISIBLE);
        } finally {
            ChatTesting.logout();
        }
    }

    @Test
    public void aLoginShowsTheEventsTheUserAttendsOnTheServer() throws Exception {
        LocalServer.url();
        PhoneDashboard dashboard = Robolectric.buildActivity(PhoneDashboard.class,
                PhoneDashboard.createIntent(RuntimeEnvironment.getApplication(), true)).setup().get();
        InfiniteViewPager pager = dashboard.findViewById(R.id.banner_viewpager);
        until(() -> banner(pager, "Cake week") != null && banner(pager, "24h speed run marathon") != null);
        View cakeWeek = banner(pager, "Cake week");
        assertEquals(View.VISIBLE, cakeWeek.findViewById(R.id.button_remind_me).getVisibility());
        ChatTesting.login("carol", "carol123");
        try {
            until(() -> cakeWeek.findViewById(R.id.button_cancel_remind_me).getVisibility() == View.VISIBLE
                    && cakeWeek.findViewById(R.id.button_remind_me).getVisibility() != View.VISIBLE);
            assertEquals(View.VISIBLE, banner(pager, "24h speed run marathon").findViewById(R.id.button_remind_me).getVisibility());
        } finally {
            ChatTesting.logout();
        }
    }
}
