package tv.velbedex.player.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.player.api.ErrorListener;
import tv.velbedex.player.api.MediaTrackChangeListener;
import tv.velbedex.player.api.MetaDataListener;
import tv.velbedex.player.api.PlayerListener;
import tv.velbedex.player.api.ViewerCountListener;
import tv.velbedex.player.api.trackselection.MediaTrackGroupHolder;
import tv.velbedex.player.api.trackselection.MediaTrackSelection;
import tv.velbedex.player.internal.PrivateVelbedexPlayer;
import tv.velbedex.ve.remoteservice.LocalServer;

/**
 * The player as the watch screen's PlayerController drives it (VelbedexPlayerFactory, initWithContent,
 * the listeners, attach, connect, play once the content is ready), against the UMS and HLS streams
 * of the local server (stubs/server). ExoPlayer can't decode under Robolectric; the player tells
 * the UMS that it plays once the stream URL passed the check and went to the media player, and the
 * UMS counts it in the viewer count it sends back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VelbedexPlayerUmsTest {

    private final List<String> calls = new CopyOnWriteArrayList<>();
    private volatile MediaTrackGroupHolder tracks;
    private volatile MediaTrackSelection textSelection;
    private PrivateVelbedexPlayer player;

    @BeforeClass
    public static void pointAtLocalServer() throws Exception {
        LocalServer.url();
    }

    @After
    public void destroy() {
        if (player != null && player.isInitialized()) player.destroy();
    }

    @Test
    public void liveChannelPlays() {
        watch(ContentType.LIVE, 1001);

        // 42 viewers in the server's data, and this player once it plays
        waitFor("onCurrentViewersUpdated[43]");
        assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("onMetaData[MetaData{title='Alice Cooks'")));
    }

    @Test
    public void offlineChannelWaits() {
        watch(ContentType.LIVE, 1002);

        waitFor("onWaitingForContent");
    }

    @Test
    public void passwordLockPlaysWithTheRightPassword() {
        watch(ContentType.LIVE, 1004);
        waitFor("onPasswordLock");

        calls.clear();
        player.setPassword("wrong");
        player.connect();
        waitFor("onPasswordLock");

        player.setPassword("letmein");
        player.connect();
        waitFor("onCurrentViewersUpdated[8]");
    }

    @Test
    public void nonexistentChannelIsNoSuchContent() {
        watch(ContentType.LIVE, 9999);

        waitFor("onNoSuchContent");
    }

    @Test
    public void recordedVideoPlaysAndItsSubtitleTrackIsSelected() {
        watch(ContentType.RECORDED, 5001);
        waitFor("onCurrentViewersUpdated[1]");
        // the stream's subtitle renditions: English, German
        until(() -> tracks != null && tracks.textTracks.size() == 2, "two text tracks");

        player.selectTrackForRenderer(tracks.textTracks.get(1), null);

        until(() -> textSelection != null && textSelection.trackGroup.equals(tracks.textTracks.get(1)), "German selected");
    }

    private void watch(ContentType type, long id) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the player names the app by its package and signing certificate, which an installed app has
        Shadows.shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};
        player = new VelbedexPlayerFactory(null, 333, activity).createVelbedexPlayer("session-" + id);
        player.initWithContent(new ContentDescriptor(type, id));
        player.setPlayerListener(recorder(PlayerListener.class));
        player.setErrorListener(recorder(ErrorListener.class));
        player.setViewerCountListener(recorder(ViewerCountListener.class));
        player.setMetaDataListener(recorder(MetaDataListener.class));
        player.setMediaTracksChangeListener(recorder(MediaTrackChangeListener.class));
        player.attach();
        player.connect();
    }

    /** Records every call; onContentReady plays, as PlayerController does. */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            if (method.getName().equals("onMediaTracksChanged")) tracks = (MediaTrackGroupHolder) args[0];
            if (method.getName().equals("onTextTrackSelectionChanged")) textSelection = (MediaTrackSelection) args[0];
            calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            if (method.getName().equals("onContentReady")) player.play();
            return null;
        }));
    }

    private void waitFor(String callPrefix) {
        until(() -> calls.stream().anyMatch(c -> c.startsWith(callPrefix)), callPrefix);
    }

    /** The listeners are called on the main looper, which runs when idled. */
    private void until(BooleanSupplier condition, String what) {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + what + " in 20 s; calls: " + new ArrayList<>(calls));
    }
}
