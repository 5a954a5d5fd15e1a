/*
 * Drives the pre-roll flow on a Robolectric player screen. Each screen test feeds RemoteConfig an
 * XML answer, builds an AdapTVHelper on the ad root view with a callback that stamps the content
 * start time, then pumps the main looper until that callback runs. No media is decoded:
 * ShadowMediaPlayer's info provider reports a fixed duration and, in the first test, also records
 * which source was loaded and when. The last test calls the VAST parser and the media picker
 * directly, without any screen.
 */
package tv.velbedex.adaptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tv.velbedex.chat.ChatTest;
import tv.velbedex.library.player.data.LiveChannel;
import tv.velbedex.remoteconfig.RemoteConfig;
import tv.velbedex.ve.remoteservice.LocalServer;
import tv.velbedex.velbedex.R;

/**
 * The older pre-roll of the native player screens: Viewer.getAdverts through the gateway, the
 * AdapTV request to the replacement ad server (a wrapper, then the inline VAST document), the ad
 * streamed on a MediaPlayer, then the content. Channel 1003 carries a 15 s AdapTV pre-roll.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapTVHelperTest {

    /**
     * Set once per class from the local server; the ad media URL that the first test expects is
     * built from it.
     */
    private static String server;
    private DataSource adMedia;
    /**
     * Both times stay at -1 until they are set. waitForTheContent keeps pumping while contentAt is
     * negative, and the final asserts read it as the simulated uptime at which the content
     * started.
     */
    private long adLoadedAt = -1;
    private long contentAt = -1;

    @BeforeClass
    public static void pointAtLocalServer() throws Exception {
        server = LocalServer.url();
    }

    @Test
    public void thePreRollPlaysBeforeTheContent() throws Exception {
        Activity activity = Robolectric.buildActivity(ChatTest.PlayerLayoutScreen.class).setup().get();
        // the app starts RemoteConfig; its answer here turns the pre-roll on
        RemoteConfig.getInstance().configReceived(("<remoteconfig><feature name=\"adaptvpreroll\" enabled=\"true\">"
                + "<param name=\"zid\" value=\"mobile\" /><param name=\"minimumTimeToTheNextAd\" value=\"300\" /></feature></remoteconfig>")
                .getBytes(StandardCharsets.UTF_8));
        // The provider runs when the player is given a source, so adMedia and adLoadedAt mark the
        // moment the ad was loaded. The reported 15000 ms is the length the player has to run
        // through before it completes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            adMedia = source;
            adLoadedAt = SystemClock.uptimeMillis();
            return new ShadowMediaPlayer.MediaInfo(15000, 0);
        });
        View adRoot = activity.findViewById(R.id.AdapTvRoot);

        // as PhonePlayerScreen.showAdViewOrPlayerView does
        AdapTVHelper helper = new AdapTVHelper(adRoot, activity.getApplicationContext(), () -> contentAt = SystemClock.uptimeMillis());
        helper.setAdVisibility(true);
        showSurface((AdView) adRoot.findViewById(R.id.surface_view));
        helper.initializeAds(new LiveChannel(1003));
        waitForTheContent();

        // Both sides go through DataSource.toDataSource, so equality compares objects of the same
        // kind; the path is the channel's pre-roll media on the local server.
        assertEquals(DataSource.toDataSource(activity, Uri.parse(server + "/vast/channel/1003/pre/0/media.mp4")), adMedia);
        // Time here is Robolectric's simulated uptime, advanced by idleFor. If the ad loaded at t,
        // the content must start no earlier than t + 15000 ms, so it did not cut the ad short.
        assertTrue(contentAt - adLoadedAt >= 15000);
    }

    @Test
    public void aPreRollShorterThanFourPollsStillReportsItsStart() throws Exception {
        Activity activity = Robolectric.buildActivity(ChatTest.PlayerLayoutScreen.class).setup().get();
        RemoteConfig.getInstance().configReceived(("<remoteconfig><feature name=\"adaptvpreroll\" enabled=\"true\">"
                + "<param name=\"zid\" value=\"mobile\" /></feature></remoteconfig>").getBytes(StandardCharsets.UTF_8));
        // a 3 s ad: the first 1 s progress poll is already past its first quartile
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        View adRoot = activity.findViewById(R.id.AdapTvRoot);
        AdapTVHelper helper = new AdapTVHelper(adRoot, activity.getApplicationContext(), () -> contentAt = SystemClock.uptimeMillis());
        List<Object> events = new ArrayList<>();
        // A dynamic proxy sits between AdapTV and the helper. It copies the first argument of each
        // onAdapTVPlaybackEvent call into events, then forwards every listener call to the helper.
        // The helper must therefore implement the same interface, or method.invoke fails.
        AdapTV.getInstance().registerListener((AdapTV.AdapTVEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AdapTV.AdapTVEventListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onAdapTVPlaybackEvent")) events.add(args[0]);
                    return method.invoke(helper, args);
                }));
        helper.setAdVisibility(true);
        showSurface((AdView) adRoot.findViewById(R.id.surface_view));
        helper.initializeAds(new LiveChannel(1003));
        waitForTheContent();

        assertTrue(contentAt >= 0);
        // With 3000 ms the first quartile falls at 750 ms. Both STARTED and FIRSTQ must appear in
        // events, in any order and among any other events; the list's text serves as the failure
        // message.
        assertTrue(events.toString(), events.containsAll(Arrays.asList(AdapTV.PlaybackEvent.STARTED, AdapTV.PlaybackEvent.FIRSTQ)));
    }

    @Test
    public void withoutAnAdZoneTheContentStillStarts() throws Exception {
        Activity activity = Robolectric.buildActivity(ChatTest.PlayerLayoutScreen.class).setup().get();
        // the pre-roll is on, but the remote config names no zid, so the ad request can't be built
        RemoteConfig.getInstance().configReceived("<remoteconfig><feature name=\"adaptvpreroll\" enabled=\"true\" /></remoteconfig>"
                .getBytes(StandardCharsets.UTF_8));
        // Neither the ad visibility nor a surface is set up here; only the content callback is
        // checked.
        AdapTVHelper helper = new AdapTVHelper(activity.findViewById(R.id.AdapTvRoot), activity.getApplicationContext(),
                () -> contentAt = SystemClock.uptimeMillis());
        helper.initializeAds(new LiveChannel(1003));
        waitForTheContent();

        assertTrue(contentAt >= 0);
    }

    @Test
    public void aMediaFileWithoutItsSizeIsStillPlayable() throws Exception {
        VASTParserResult vast = VASTParser.parse("<VAST version=\"2.0\"><Ad id=\"a\"><InLine><Creatives><Creative><Linear><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\">" + server + "/ad.mp4</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        // String.valueOf turns a null pick into the text "null", so a missing choice fails the
        // equality check instead of throwing.
        assertEquals(server + "/ad.mp4", String.valueOf(AdData.findBestVideo(vast.videos)));
    }

    private void waitForTheContent() throws InterruptedException {
        // Each round advances the main looper by 200 ms of simulated time and sleeps 10 ms of real
        // time so work on other threads can go on. The loop stops once contentAt is set, or after
        // 300 rounds (60 s of simulated time), and leaves the asserts to report a timeout.
        for (int i = 0; i < 300 && contentAt < 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(10);
        }
    }

    /** On a device the window creates the surface of the shown ad view; Robolectric's needs telling. */
    private static void showSurface(AdView adView) {
        // Every callback registered on the fake holder gets surfaceCreated with the view's own
        // holder.
        for (SurfaceHolder.Callback callback : shadowOf(adView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(adView.getHolder());
        }
    }
}
