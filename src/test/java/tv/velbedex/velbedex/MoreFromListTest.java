/*
 * Three Robolectric tests run against LocalServer: two drive the tablet event screen's player, and
 * one loads a single image into two views. In both player tests, a dispatch activity built from a
 * live-channel intent starts the event screen, and the test runs that screen under the thread
 * returned by ContentScreens.runClock. Each player test polls until the player's buffering label
 * reads 0% and reports the player's surfaces to ContentScreens.showSurfaces on every poll. The
 * first player test reads the MoreFromListFragment's items, and the second toggles playback. Each
 * player test destroys the screen before it interrupts the clock.
 */
package tv.velbedex.velbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.velbedex.chat.ChatTesting.until;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import tv.velbedex.channel.Channel;
import tv.velbedex.library.player.data.LiveChannel;
import tv.velbedex.list.fragments.MoreFromListFragment;
import tv.velbedex.utils.image.PreviewManager;
import tv.velbedex.ve.remoteservice.LocalServer;
import tv.velbedex.velbedex.eventscreen.UrlToImageViewLoader;
import tv.velbedex.velbedex.fragments.PlayerFragment;

/**
 * Watching on a tablet: opening a channel starts the event screen, whose player starts (the native
 * player's stand-in reports that nothing is buffered yet) and whose first
 * tab lists the channel's upcoming events and recorded videos from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreFromListTest {

    /**
     * Holds the surfaces already given to ContentScreens.showSurfaces, so every poll in one test
     * shares them; JUnit builds a new instance for each test method, so the set starts empty each
     * time.
     */
    private final Set<SurfaceView> shown = new HashSet<>();

    @Test
    @Config(qualifiers = "large")
    public void openingAChannelOnATabletStartsThePlayerAndListsMoreFromIt() throws Exception {
        // The result is discarded; the call only makes LocalServer.url() run before any screen
        // contacts the server.
        LocalServer.url();
        Intent open = PlayerDispatch.createIntent(RuntimeEnvironment.getApplication(), new LiveChannel(1001));
        // setup() takes the dispatch activity through its lifecycle; it is only used to learn
        // which activity it starts next.
        PlayerDispatch dispatch = Robolectric.buildActivity(PlayerDispatch.class, open).setup().get();
        Intent next = shadowOf(dispatch).getNextStartedActivity();
        // Under the "large" qualifier, the dispatch picks the tablet event screen.
        assertEquals(TabletEventScreen.class.getName(), next.getComponent().getClassName());

        // The clock starts before the event screen is built and is interrupted only after the
        // screen is destroyed.
        Thread clock = ContentScreens.runClock();
        ActivityController<TabletEventScreen> controller = Robolectric.buildActivity(TabletEventScreen.class, next).setup();
        TabletEventScreen screen = controller.get();
        PlayerFragment player = ContentScreens.fragment(screen, PlayerFragment.class);
        TextView buffered = (TextView) player.getView().findViewById(R.id.bufferingPercent);
        // Each round reports the player's surfaces as shown and then checks whether the player has
        // come up with nothing buffered, shown as exactly "0%".
        until(() -> {
            ContentScreens.showSurfaces(player.getView(), shown);
            return "0%".equals(buffered.getText().toString());
        });

        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(0);
        List<String> titles = new ArrayList<>();
        // Only the titles of the fragment's items are kept; the 3 is passed through to
        // ContentScreens.items.
        for (Channel channel : ContentScreens.items(ContentScreens.fragment(screen, MoreFromListFragment.class), 3)) {
            titles.add(channel.title);
        }
        // Order and any extra titles are ignored, and the message lists every title found, so a
        // failure shows what the tab held.
        assertTrue(titles.toString(), titles.contains("Cake week") && titles.contains("Sourdough from scratch"));
        // The screen goes through pause, stop and destroy in that order before the clock thread is
        // stopped.
        controller.pause().stop().destroy();
        clock.interrupt();
    }

    @Test
    @Config(qualifiers = "large")
    public void resumingAPausedVideoShowsNoBufferingOnceThePlayButtonFades() throws Exception {
        LocalServer.url();
        Intent open = PlayerDispatch.createIntent(RuntimeEnvironment.getApplication(), new LiveChannel(1001));
        Intent next = shadowOf(Robolectric.buildActivity(PlayerDispatch.class, open).setup().get()).getNextStartedActivity();

        Thread clock = ContentScreens.runClock();
        ActivityController<TabletEventScreen> controller = Robolectric.buildActivity(TabletEventScreen.class, next).setup();
        PlayerFragment player = ContentScreens.fragment(controller.get(), PlayerFragment.class);
        TextView buffered = (TextView) player.getView().findViewById(R.id.bufferingPercent);
        until(() -> {
            ContentScreens.showSurfaces(player.getView(), shown);
            return "0%".equals(buffered.getText().toString());
        });
        // Playback is resumed directly on the fragment, and the test waits until the buffering
        // indicator is no longer VISIBLE.
        player.onResumePlayback();
        View indicator = player.getView().findViewById(R.id.bufferingIndicator);
        until(() -> indicator.getVisibility() != View.VISIBLE);

        View playPause = player.getView().findViewById(R.id.stop_start_button);
        // Two clicks pause and then resume, as the test name describes, so the button ends where
        // it began.
        playPause.performClick();
        playPause.performClick();
        // Advancing the main looper by one simulated second lets the button's fade finish before
        // both views are expected to be GONE.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, playPause.getVisibility());
        assertEquals(View.GONE, indicator.getVisibility());
        controller.pause().stop().destroy();
        clock.interrupt();
    }

    @Test
    public void twoViewsAskingForOneImageBeforeItLoadsBothShowIt() throws Exception {
        // The image path is appended to the server root, so it names channel 1001's preview, the
        // channel the player tests open.
        String url = LocalServer.url() + "/img/channel-1001_64x48_.png";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        ImageView first = new ImageView(activity);
        ImageView second = new ImageView(activity);
        layout.addView(first);
        layout.addView(second);
        activity.setContentView(layout);

        // A list that an earlier test left open while it loaded keeps the shared image loader
        // paused; this case starts on a fresh one.
        ReflectionHelpers.setStaticField(PreviewManager.class, "instance", null);
        // Both loads are requested back to back, before either image arrives, and the wait ends
        // only when both views have a drawable.
        UrlToImageViewLoader loader = new UrlToImageViewLoader();
        loader.load(url, first);
        loader.load(url, second);
        until(() -> first.getDrawable() != null && second.getDrawable() != null);
    }
}
