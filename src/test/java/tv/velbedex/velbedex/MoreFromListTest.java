package tv.velbedex.velbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import tv.velbedex.channel.Channel;
import tv.velbedex.library.player.data.LiveChannel;
import tv.velbedex.list.fragments.MoreFromListFragment;
import tv.velbedex.ve.remoteservice.LocalServer;
import tv.velbedex.velbedex.fragments.PlayerFragment;

/**
 * Watching on a tablet: opening a channel starts the event screen, whose player starts (the native
 * player's stand-in reports that nothing is buffered yet) and whose first
 * tab lists the channel's upcoming events and recorded videos from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreFromListTest {

    /** Surfaces Robolectric never creates; the player waits for its surface before it starts. */
    private final Set<SurfaceView> shown = new HashSet<>();

    private void showSurfaces(View view) {
        if (view instanceof SurfaceView && shown.add((SurfaceView) view)) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            showSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    @Config(qualifiers = "large")
    public void openingAChannelOnATabletStartsThePlayerAndListsMoreFromIt() throws Exception {
        LocalServer.url();
        ContentScreens.noPlayServices();
        Intent open = PlayerDispatch.createIntent(RuntimeEnvironment.getApplication(), new LiveChannel(1001));
        PlayerDispatch dispatch = Robolectric.buildActivity(PlayerDispatch.class, open).setup().get();
        Intent next = shadowOf(dispatch).getNextStartedActivity();
        assertEquals(TabletEventScreen.class.getName(), next.getComponent().getClassName());

        // The player waits up to 2 s for its surface while the screen's live check may restart it on the main thread;
        // the test's clock stands still while the main thread waits, so it is moved on with the real one.
        Thread clock = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(100);
                    ShadowSystemClock.advanceBy(Duration.ofMillis(100));
                }
            } catch (InterruptedException e) {
                // the test is over
            }
        });
        clock.setDaemon(true);
        clock.start();
        ActivityController<TabletEventScreen> controller = Robolectric.buildActivity(TabletEventScreen.class, next).setup();
        TabletEventScreen screen = controller.get();
        PlayerFragment player = ContentScreens.fragment(screen, PlayerFragment.class);
        TextView buffered = (TextView) player.getView().findViewById(R.id.bufferingPercent);
        ContentScreens.waitFor(() -> {
            showSurfaces(player.getView());
            return "0%".equals(buffered.getText().toString());
        });

        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(0);
        List<String> titles = new ArrayList<>();
        for (Channel channel : ContentScreens.items(ContentScreens.fragment(screen, MoreFromListFragment.class), 3)) {
            titles.add(channel.title);
        }
        assertTrue(titles.toString(), titles.contains("Cake week") && titles.contains("Sourdough from scratch"));
        controller.pause().stop().destroy();
        clock.interrupt();
    }
}
