package tv.velbedex.velbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.velbedex.chat.ChatTesting.until;

import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import tv.velbedex.android.BirthdayPickerDialog;
import tv.velbedex.library.player.data.LiveChannel;
import tv.velbedex.library.player.data.RecordedChannel;
import tv.velbedex.ve.remoteservice.LocalServer;

/**
 * Watching on a phone: a live event of the dashboard's banner opens the phone player screen, whose
 * player starts (after streaming starts it fetches the stream's chat settings from the server), and
 * the channel's title, completed from the server, shows when the user comes back to the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PhonePlayerScreenTest {

    private final Set<SurfaceView> shown = new HashSet<>();

    @Test
    public void aLiveBannerEventPlaysItsChannelOnAPhone() throws Exception {
        LocalServer.url();
        PhoneDashboard dashboard = Robolectric.buildActivity(PhoneDashboard.class,
                PhoneDashboard.createIntent(RuntimeEnvironment.getApplication(), true)).setup().get();
        ViewGroup pager = dashboard.findViewById(R.id.banner_viewpager);
        until(() -> FeaturedBannerTest.banner(pager, "Cake week") != null);
        FeaturedBannerTest.banner(pager, "Cake week").findViewById(R.id.image).performClick();
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        PlayerDispatch dispatch = Robolectric.buildActivity(PlayerDispatch.class, open).setup().get();
        Intent next = shadowOf(dispatch).getNextStartedActivity();
        assertEquals(PhonePlayerScreen.class.getName(), next.getComponent().getClassName());

        Thread clock = ContentScreens.runClock();
        ActivityController<PhonePlayerScreen> controller = Robolectric.buildActivity(PhonePlayerScreen.class, next).setup();
        controller.windowFocusChanged(true);
        PhonePlayerScreen screen = controller.get();
        until(() -> {
            ContentScreens.showSurfaces(screen.findViewById(R.id.pl_root), shown);
            return screen.chatView.canReceive();
        });

        // The player reports the channel with only its id; the screen completes it from the server.
        screen.onChannelInfo(new LiveChannel(1001));
        until(() -> "Alice Cooks".equals(screen.state.channel.getChannelTitle()));
        controller.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
        TextView title = (TextView) screen.findViewById(R.id.resume_showname);
        assertEquals("Alice Cooks", title.getText().toString());
        controller.pause().stop().destroy();
        clock.interrupt();
    }

    @Test
    public void anAgeLockReportedBeforeThePictureAsksForTheBirthDate() throws Exception {
        LocalServer.url();
        // The members' game night is for 18 and over; the player may report that before its picture.
        Intent open = PlayerDispatch.createIntent(RuntimeEnvironment.getApplication(), new RecordedChannel(5007));
        Intent next = shadowOf(Robolectric.buildActivity(PlayerDispatch.class, open).setup().get()).getNextStartedActivity();
        PhonePlayerScreen screen = Robolectric.buildActivity(PhonePlayerScreen.class, next).setup().get();
        screen.onAgeLockChanged(18);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog() instanceof BirthdayPickerDialog);
    }
}
