/*
 * Runs the ad-wrapping player from AdModule under Robolectric against the local server and
 * records, in shared fields, when the ad media is loaded, how many media players are made and when
 * the content player is started. setUp installs ShadowMediaPlayer hooks that fill adMedia,
 * adLoadedAt and adPlayers, and the content player is a dynamic proxy whose play call sets
 * contentPlayAt. playUntilTheContentStarts creates, starts and drives the player until the content
 * has started or its rounds run out. The tests then compare the recorded media, timing and player
 * count.
 */
package velbedex.ad.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import quince.Optional;
import quince.property.impl.SettableProperty;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.loginmodule.UserBenefits;
import tv.velbedex.player.api.MetaData;
import tv.velbedex.player.api.PlayerListener;
import tv.velbedex.player.api.ProgressListener;
import tv.velbedex.player.internal.PrivateVelbedexPlayer;
import tv.velbedex.ve.remoteservice.LocalServer;

import velbedex.ad.player.VelbedexPlayerWithAdsImpl;

/**
 * The pre-roll of the current player: the ad tag comes from Viewer.getAdverts on the replacement
 * server (channel 1005 carries a 15 s pre-roll, channel 1001 none), the ad plays on the ad player and
 * the content player is started after it.
 */
@RunWith(RobolectricTestRunner.class)
public class PreRollTest {
    private static final ContentDescriptor WITH_AD = new ContentDescriptor(ContentType.LIVE, 1005);
    private static final ContentDescriptor WITHOUT_AD = new ContentDescriptor(ContentType.LIVE, 1001);

    private Activity activity;
    private AdModule ads;
    private DataSource adMedia;
    /**
     * Incremented by the create listener for every shadow media player that is made; zero means no
     * ad player was made.
     */
    private int adPlayers;
    /**
     * -1 means "not yet"; the tests check contentPlayAt >= 0 to see that the content was started.
     */
    private long adLoadedAt = -1;
    private long contentPlayAt = -1;

    @BeforeClass
    public static void pointAtLocalServer() throws IOException {
        LocalServer.url();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The lambda given to AdModule returns null for any provider it is asked about.
        ads = new AdModule(activity, provider -> null);
        // Every media source set on a shadow player is treated as the ad: the source and its load
        // time are kept, and it is reported as 15000 ms long with no preparation delay, so it
        // plays for 15 s of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            adMedia = source;
            adLoadedAt = SystemClock.uptimeMillis();
            return new ShadowMediaPlayer.MediaInfo(15000, 0);
        });
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> adPlayers++);
    }

    @Test
    public void theContentStartsWhenTheAdHasPlayed() throws Exception {
        VelbedexPlayerWithAds player = playUntilTheContentStarts(WITH_AD);

        assertTrue(player instanceof VelbedexPlayerWithAdsImpl);
        assertEquals(serverAd(), adMedia);
        // The content must start at least the ad's 15000 ms after the ad loaded: loaded at 1000
        // and started at 16200 passes, started at 9000 fails.
        assertTrue(contentPlayAt - adLoadedAt >= 15000);
        assertTrue(player.isAdFinished());
    }

    @Test
    public void theAdapTvAdPlaysBeforeTheContent() throws Exception {
        playUntilTheContentStarts(new ContentDescriptor(ContentType.LIVE, 1003));

        assertEquals(DataSource.toDataSource(LocalServer.url() + "/vast/channel/1003/pre/0/media.mp4"), adMedia);
        assertTrue(contentPlayAt - adLoadedAt >= 15000);
    }

    @Test
    public void theContentStartsAfterAnAdError() throws Exception {
        // The shadow player throws this IOException when the ad's source is set, so the ad fails
        // at once.
        ShadowMediaPlayer.addException(serverAd(), new IOException("unreadable ad"));

        playUntilTheContentStarts(WITH_AD);

        assertTrue(contentPlayAt >= 0);
        // Exactly one player was made, the one for the failing ad; no second player was made for a
        // retry.
        assertEquals(1, adPlayers);
    }

    @Test
    public void theContentStartsAtOnceWithoutAnAdTag() throws Exception {
        playUntilTheContentStarts(WITHOUT_AD);

        assertTrue(contentPlayAt >= 0);
        assertEquals(0, adPlayers);
    }

    @Test
    public void aUserWithTheAdFreeBenefitGetsNoAd() throws Exception {
        UserBenefits benefits = new UserBenefits(LocalServer.login("carol", "carol123").benefits);
        // The ad-free flag comes from the benefits that the local server returns for this user's
        // login.
        ads.setAdFree(benefits.isAdFreeView());

        playUntilTheContentStarts(WITH_AD);

        assertTrue(contentPlayAt >= 0);
        assertEquals(0, adPlayers);
    }

    @Test
    public void anAdapTvChannelWithoutOwnerNameStillStartsItsContent() throws Exception {
        // The same channel as the adapTv test, but the metadata has null where the default has its
        // third value, and the description is absent.
        playUntilTheContentStarts(new ContentDescriptor(ContentType.LIVE, 1003),
                new MetaData("Bob Plays Games", null, null, null, null, false), Optional.<String>absent());

        assertTrue(contentPlayAt >= 0);
        assertEquals(0, adPlayers);
    }

    /** Plays the content as the player screen does, on a content player that records when it is started. */
    private VelbedexPlayerWithAds playUntilTheContentStarts(ContentDescriptor content) throws InterruptedException {
        return playUntilTheContentStarts(content, new MetaData("Morning Sports", null, "carol", null, null, false),
                Optional.of("Local football and running club news each morning."));
    }

    private VelbedexPlayerWithAds playUntilTheContentStarts(ContentDescriptor content, MetaData metaData,
            Optional<String> description) throws InterruptedException {
        PrivateVelbedexPlayer contentPlayer = stub(PrivateVelbedexPlayer.class);
        // The metadata and description providers are anonymous SettableProperty subclasses that
        // return the same fixed value for any content.
        VelbedexPlayerWithAds player = ads.createPlayer(activity, contentPlayer, adSurface(), new FrameLayout(activity),
                c -> new SettableProperty<MetaData>(metaData) {
                },
                c -> new SettableProperty<Optional<String>>(description) {
                });
        player.setPlayerListener(stub(PlayerListener.class));
        player.setProgressListener(stub(ProgressListener.class));
        player.initWithContent(content);
        player.play();
        // At most 300 rounds of 200 ms looper time, 60 s in all, which is enough for a 15 s ad;
        // the loop stops early as soon as the content has started.
        for (int i = 0; i < 300 && contentPlayAt < 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The real-time sleep lets work on other threads move forward between the looper
            // rounds.
            Thread.sleep(10);
        }
        return player;
    }

    /** The media file of channel 1005's pre-roll on the replacement server. */
    private static DataSource serverAd() throws IOException {
        return DataSource.toDataSource(LocalServer.url() + "/vast/channel/1005/pre/0/media.mp4");
    }

    /** Robolectric's SurfaceView holds no Surface; on a device it always has one. */
    private SurfaceView adSurface() {
        // The surface wraps a SurfaceTexture, and the holder proxy returns it for getSurface and
        // null for every other call.
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
        return new SurfaceView(activity) {
            @Override
            public SurfaceHolder getHolder() {
                return holder;
            }
        };
    }

    /** Records the time the content player is started; every other call does nothing. */
    private <T> T stub(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Only play on the content player sets the time; the listener stubs use the same
            // handler and record nothing.
            if (type == PrivateVelbedexPlayer.class && method.getName().equals("play")) {
                contentPlayAt = SystemClock.uptimeMillis();
            }
            Class<?> r = method.getReturnType();
            // A proxy whose handler returns null for a primitive return type throws
            // NullPointerException, so boolean and long calls get false and 0L.
            return r == boolean.class ? (Object) false : r == long.class ? (Object) 0L : null;
        }));
    }
}
