/*
 * Each test builds a PhoneDashboard from createIntent(..., true), finds its banner pager and polls
 * with ChatTesting.until until pages with the expected titles are bound. Attendance on the server
 * is read back through PhoneUpcomingActivityTest.attended with an event id, and tests that log in
 * log out in a finally block so the next test starts logged out. The last test restores the pager
 * on a saved page index and steps the main looper and the scroll by hand.
 */
package tv.velbedex.velbedex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tv.velbedex.chat.ChatTesting.until;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.velbedex.chat.ChatTesting;
import tv.velbedex.library.player.data.Channel;
import tv.velbedex.ve.remoteservice.LocalServer;

/**
 * The dashboard's banner of featured upcoming events: reminding of an event and cancelling it.
 */
@RunWith(RobolectricTestRunner.class)
public class FeaturedBannerTest {

    /** The banner page of the pager that shows the event's title. */
    static View banner(ViewGroup pager, String title) {
        // Only the pager's direct children are searched, each being one page; null means the page
        // is not bound yet, which is what the until conditions poll for.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView shown = pager.getChildAt(i).findViewById(R.id.textview_title);
            // contentEquals compares characters, so a styled CharSequence from getText still
            // matches the plain title.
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
            // until takes only a condition, so the page is looked up again once it exists.
            until(() -> banner(pager, "Town hall questions") != null);
            View townHall = banner(pager, "Town hall questions");
            // These views are kept and read again after each click, so the later waits pass only
            // if the page updates them in place.
            View remind = townHall.findViewById(R.id.button_remind_me);
            View cancel = townHall.findViewById(R.id.button_cancel_remind_me);
            assertEquals(View.VISIBLE, remind.getVisibility());

            remind.performClick();
            // The server's count for event 7004 is awaited first, then the swap of the two
            // buttons.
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
        // The login happens while the dashboard is already showing, so the banner must update Cake
        // week without being rebuilt, while the other event keeps its remind button.
        ChatTesting.login("carol", "carol123");
        try {
            until(() -> cakeWeek.findViewById(R.id.button_cancel_remind_me).getVisibility() == View.VISIBLE
                    && cakeWeek.findViewById(R.id.button_remind_me).getVisibility() != View.VISIBLE);
            assertEquals(View.VISIBLE, banner(pager, "24h speed run marathon").findViewById(R.id.button_remind_me).getVisibility());
        } finally {
            ChatTesting.logout();
        }
    }

    @Test
    public void fromARestoredBannerTheNextOneIsReportedAsTheOneShown() throws Exception {
        LocalServer.url();
        Bundle saved = new Bundle();
        // Restores the pager on page index 1, as if the activity were being recreated.
        saved.putInt("ViewPagerPageIdx", 1);
        PhoneDashboard dashboard = Robolectric.buildActivity(PhoneDashboard.class,
                PhoneDashboard.createIntent(RuntimeEnvironment.getApplication(), true)).setup(saved).get();
        InfiniteViewPager pager = dashboard.findViewById(R.id.banner_viewpager);
        // Waiting until the pager needs no channels means its pages are filled before the listener
        // is set, so reported[0] records only the change made by the automatic advance.
        until(() -> !pager.needChannels());
        Channel[] reported = new Channel[1];
        pager.setPageChangedListener(new InfiniteViewPagerListener() {
            @Override public void onPageChanged(int index, Channel channel) { reported[0] = channel; }
            @Override public void onPageSelected(int index, Channel channel) { }
        });
        // the pager advances on its own after 7 s; its scroll is stepped here as frames would
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // Fifty steps of 20 ms give one second of scrolling, each ending with computeScroll as a
        // drawn frame would call it.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            pager.computeScroll();
        }
        View shown = null;
        // The page shown is the child whose left edge sits at the pager's current scroll offset.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) shown = pager.getChildAt(i);
        }
        assertEquals(((TextView) shown.findViewById(R.id.textview_title)).getText().toString(), reported[0].getTitle());
    }
}
