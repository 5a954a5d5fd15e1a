package tv.velbedex.velbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.android.grafika.GlSurfaceStandIn;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tv.velbedex.android.client.HWDep;
import tv.velbedex.ve.remoteservice.LocalServer;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.velbedex.settings.SettingsBroadcast;
import tv.velbedex.widget.InstantBcWidgetProvider;

import velbedex.bc.camera.CameraType;

/**
 * Going live from the broadcast screen, against the local server's broadcaster gateway and RTMP
 * ingest, through the native stand-in (stubs/native, on java.library.path). Robolectric's camera
 * is the device; its GLSurfaceView gets no surface, so GlSurfaceStandIn plays the GL thread.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastScreenTest {

    /** alice's channel that is off air in the seed data. */
    private static final String CHANNEL = "1002";
    /** The last video of the server's seed (data.json); later ones are the tests' recordings. */
    private static final long LAST_SEED_VIDEO = 5007;
    /** The screen's "connecting" dialog, removed once the stream is published. */
    private static final int CONNECT_DIALOG = 0;
    /** The screen's save dialog after a broadcast, and its session error dialog. */
    private static final int SAVE_DIALOG = 14;
    private static final int SESSION_ERROR_DIALOG = 100;
    /** The default show list of the broadcast settings. */
    private static final String SHOWS = "velbedex.defaultRoom";

    private ActivityController<OldPhoneBroadcastScreen> screen;
    private String sessionId;

    @BeforeClass
    public static void pointAtLocalServer() throws IOException {
        LocalServer.url();
    }

    @Before
    public void loggedInUserWithTwoCameras() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        HWDep.initialize(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        settle(); // the app's start-up session check answers before the login is stored
        RemoteUser alice = LocalServer.login("alice", "alice123");
        sessionId = alice.sessionId;
        BroadcasterSession session = DI.getComponent().session();
        session.saveSession(alice, "alice123");
        for (RemoteUser.UserChannel channel : alice.channels) {
            if (channel.channelCode.equals(CHANNEL)) session.setChannel(channel);
        }
        waitUntil(() -> session.getSessionId() != null);
    }

    /** Leaves the screen, and the server's channels as the other tests know them: no new public video. */
    @After
    @SuppressWarnings("unchecked")
    public void leaveTheScreen() throws Exception {
        if (screen != null) screen.pause().stop().destroy();
        settle();
        get("/json.php/Broadcaster.setBroadcastTitle?sessionId=" + sessionId + "&channelId=" + CHANNEL + "&title=Alice+Travels");
        for (String channel : new String[] {"1001", CHANNEL}) {
            for (Map<String, Object> video : (List<Map<String, Object>>) get("/channels/" + channel + "/videos.json").get("videos")) {
                if (((Number) video.get("id")).longValue() > LAST_SEED_VIDEO) {
                    get("/json.php/Video.dropVideo?sessionId=" + sessionId + "&videoId=" + ((Number) video.get("id")).longValue());
                }
            }
        }
    }

    @Test
    public void goLiveWithATitleThenSaveTheRecording() throws Exception {
        OldPhoneBroadcastScreen activity = open(DI.getComponent().getActivityDispatchTable().selectBroadcastScreen());
        EditText title = activity.findViewById(R.id.title_edit);
        title.setText("Cooking live");
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);

        activity.findViewById(R.id.btn_bcbroadcast).performClick();
        waitUntil(() -> isLive(activity));
        waitUntil(() -> "live".equals(channel().get("status")) && "Cooking live".equals(channel().get("title")));
        TextView viewers = activity.findViewById(R.id.viewercount);
        waitUntil(() -> viewers.getText().toString().equals(activity.getString(R.string.viewers_count_format, "0")));

        Thread.sleep(5_000); // a shorter broadcast is dropped, not offered for saving
        activity.findViewById(R.id.btn_bcbroadcast).performClick();
        AlertDialog saveDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper(); // the dialog is shown
        ((EditText) saveDialog.findViewById(R.id.edit_text)).setText("Sunday soup");
        saveDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> videoTitles().contains("Sunday soup"));
        assertEquals("offair", channel().get("status"));

        // the stream is published again: a second broadcast starts from the same screen
        waitUntil(() -> activity.findViewById(R.id.btn_bcbroadcast).isEnabled());
        activity.findViewById(R.id.btn_bcbroadcast).performClick();
        waitUntil(() -> "live".equals(channel().get("status")));
    }

    @Test
    public void cancelledPermissionRequestDoesNotOpenTheScreen() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        PhoneVideoScreenStarter from = Robolectric.buildActivity(PhoneVideoScreenStarter.class,
                DI.getComponent().getActivityDispatchTable().selectBroadcastScreen()).setup().get();
        // the permissions are asked for first
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(from).getNextStartedActivity().getAction());

        // the request was interrupted: a result without any grant
        from.onRequestPermissionsResult(1, permissions, new int[0]);
        assertNull(shadowOf(from).getNextStartedActivity());
    }

    @Test
    public void showPickedInTheBroadcastSettingsGoesLive() throws Exception {
        BroadcasterSession session = DI.getComponent().session();
        session.setChannel(session.getChannels().get(0)); // the show before CHANNEL
        session.setDefaultCamera(CameraType.DEFAULT); // the session was built before the cameras were there
        SettingsBroadcast settings = Robolectric.buildActivity(SettingsBroadcast.class).setup().get();
        ListPreference shows = (ListPreference) settings.findPreference(SHOWS);
        shows.performClick(settings.getPreferenceScreen());
        android.app.AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(shows.findIndexOfValue(CHANNEL));
        list.dismiss(); // what the pick posts to the dialog's window, which Robolectric's dialog lacks
        ShadowLooper.idleMainLooper(); // the dialog closes
        settings = Robolectric.buildActivity(SettingsBroadcast.class).setup().get();
        assertEquals(shows.getEntries()[shows.findIndexOfValue(CHANNEL)], settings.findPreference(SHOWS).getSummary().toString());

        OldPhoneBroadcastScreen activity = open(DI.getComponent().getActivityDispatchTable().selectBroadcastScreen());
        activity.findViewById(R.id.btn_bcbroadcast).performClick();
        waitUntil(() -> "live".equals(channel().get("status")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void goLiveThenShareToFacebook() throws Exception {
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        // what the Facebook login hands back once publishing is granted (as in SocialConnectTest)
        AccessToken.setCurrentAccessToken(new AccessToken("token-of-alice", FacebookSdk.getApplicationId(), "1",
                Collections.singleton("publish_actions"), null, AccessTokenSource.WEB_VIEW, null, null));
        OldPhoneBroadcastScreen activity = open(DI.getComponent().getActivityDispatchTable().selectBroadcastScreen());
        activity.findViewById(R.id.btn_bcbroadcast).performClick();
        waitUntil(() -> isLive(activity));
        activity.findViewById(R.id.btn_share_facebook_while_broadcast).performClick();
        activity.findViewById(R.id.btn_bcshare).performClick();
        ((EditText) activity.findViewById(R.id.tweet_edit)).setText("Come and watch");
        activity.findViewById(R.id.sendShare).performClick();
        // the server keeps the post in the social stream of alice's channel that has one
        waitUntil(() -> ((List<Map<String, Object>>) get("/socialstream/get.json/1001/default").get("payload")).stream()
                .anyMatch(p -> p.get("text").toString().startsWith("Come and watch") && p.get("network").toString().contains("provider=facebook")));
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void shortBroadcastIsDroppedNotOffered() throws Exception {
        String videosOfChannel = "/json.php/Video.getAllByUser?sessionId=" + sessionId + "&channel=" + CHANNEL;
        double before = ((Number) get(videosOfChannel).get("numberOfAllVideo")).doubleValue();
        OldPhoneBroadcastScreen activity = open(DI.getComponent().getActivityDispatchTable().selectBroadcastScreen());
        activity.findViewById(R.id.btn_bcbroadcast).performClick();
        waitUntil(() -> isLive(activity) && ((Number) get(videosOfChannel).get("numberOfAllVideo")).doubleValue() == before + 1);

        activity.findViewById(R.id.btn_bcbroadcast).performClick();
        waitUntil(() -> ((Number) get(videosOfChannel).get("numberOfAllVideo")).doubleValue() == before);
        assertNull(shadowOf(activity).getDialogById(SAVE_DIALOG));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recordingOfTheBroadcastIsPublic() throws Exception {
        String videosOfChannel = "/json.php/Video.getAllByUser?sessionId=" + sessionId + "&channel=" + CHANNEL;
        OldPhoneBroadcastScreen activity = open(DI.getComponent().getActivityDispatchTable().selectBroadcastScreen());
        activity.findViewById(R.id.btn_bcbroadcast).performClick();
        // the broadcaster tags the recording as public once it starts
        Map<String, Object>[] recording = new Map[1];
        waitUntil(() -> {
            for (Map<String, Object> video : (List<Map<String, Object>>) get(videosOfChannel).get("videos")) {
                if (((Number) video.get("videoId")).longValue() > LAST_SEED_VIDEO && ((List<Object>) video.get("tags")).contains("android")) {
                    recording[0] = video;
                }
            }
            return recording[0] != null;
        });
        assertEquals(false, recording[0].get("isPrivate"));
    }

    @Test
    public void sessionErrorAsksToLogInAgain() throws Exception {
        LocalServer.expire(sessionId);
        OldPhoneBroadcastScreen activity = open(DI.getComponent().getActivityDispatchTable().selectBroadcastScreen());
        AlertDialog error = (AlertDialog) shadowOf(activity).getDialogById(SESSION_ERROR_DIALOG);
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(); // the dialog hands the click on

        assertEquals(PhoneVideoScreenStarter.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(DI.getComponent().session().getSessionId());
        // The search for a server stops with the error instead of asking again every 5 s.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getSimpleName().equals("GetNewServerThread")));
    }

    @Test
    public void widgetStartsTheBroadcastOncePublished() throws Exception {
        // the preview's surface may come after the stream is published; the start waits for it
        OldPhoneBroadcastScreen activity = open(clickWidget(), false);
        GlSurfaceStandIn.surfaceCreated(activity.findViewById(tv.velbedex.broadcaster.R.id.camerapreview));
        waitUntil(() -> isLive(activity));
        assertEquals("live", channel().get("status"));
    }

    @Test
    public void leavingRightAfterTheWidgetStartEndsTheBroadcast() throws Exception {
        open(clickWidget());
        screen.pause().stop().destroy();
        screen = null;
        Thread.sleep(1_500); // the broadcaster reports its start after a second
        waitUntil(() -> "offair".equals(channel().get("status")));
    }

    @Test
    public void muteAndDefaultCameraCarryOverToTheNextBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // what the settings screen stores for "default camera: front"
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(BroadcasterSession.SettingsKey.DEFAULT_CAMERA.name(), CameraType.FRONT_FACING.name()).commit();
        OldPhoneBroadcastScreen first = open(DI.getComponent().getActivityDispatchTable().selectBroadcastScreen());
        first.findViewById(R.id.btn_bcbroadcast).performClick();
        waitUntil(() -> isLive(first));
        first.findViewById(R.id.btn_bcmute).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(BroadcasterSession.MUTE_ON_START_KEY, false));
        screen.pause().stop().destroy();

        OldPhoneBroadcastScreen next = open(DI.getComponent().getActivityDispatchTable().selectBroadcastScreen());
        assertEquals(CameraType.FRONT_FACING, DI.getComponent().session().getCurrentCamera());
        next.findViewById(R.id.btn_bcbroadcast).performClick();
        waitUntil(() -> isLive(next));
        assertFalse(((CompoundButton) next.findViewById(R.id.btn_bcmute)).isChecked());
    }

    @Test
    public void screenStartsBeforeTheSessionIsConfirmed() {
        // as right after the app's start: user and channel are stored, the session id not yet confirmed
        DI.getComponent().sessionData().setSessionId(null);
        assertNull(DI.getComponent().session().getSessionId());
        Robolectric.buildActivity(OldPhoneBroadcastScreen.class).create().start().stop().destroy();
    }

    /**
     * Starts the way in (PhoneVideoScreenStarter) with the intent, then the broadcast screen it
     * opens, gives the preview its surface (unless told it comes later) and waits until the stream
     * is published.
     */
    private OldPhoneBroadcastScreen open(Intent intent) throws Exception {
        return open(intent, true);
    }

    private OldPhoneBroadcastScreen open(Intent intent, boolean surfaceFirst) throws Exception {
        PhoneVideoScreenStarter starter = Robolectric.buildActivity(PhoneVideoScreenStarter.class, intent).setup().get();
        Intent next = shadowOf(starter).getNextStartedActivity();
        assertEquals(OldPhoneBroadcastScreen.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(OldPhoneBroadcastScreen.class, next).create().start().postCreate(null).resume();
        OldPhoneBroadcastScreen activity = screen.get();
        // as on a device, the preview's surface is usually there before the stream is published
        if (surfaceFirst) GlSurfaceStandIn.surfaceCreated(activity.findViewById(tv.velbedex.broadcaster.R.id.camerapreview));
        screen.visible();
        waitUntil(() -> shadowOf(activity).getDialogById(CONNECT_DIALOG) == null);
        return activity;
    }

    /** Taps the home-screen widget's button; returns the intent it starts. */
    private static Intent clickWidget() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(InstantBcWidgetProvider.class, R.layout.widget_instant_bc_1x1);
        widgets.getViewFor(widget).findViewById(R.id.instantrecord).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The screen's "now broadcasting live" message has come. */
    private static boolean isLive(OldPhoneBroadcastScreen activity) {
        return activity.getString(R.string.msg_ur_now_broadcasting_live).equals(ShadowToast.getTextOfLatestToast());
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The REST API's view of the channel. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> channel() throws IOException {
        return (Map<String, Object>) get("/channels/" + CHANNEL + ".json").get("channel");
    }

    /** The REST API's list of the channel's public videos. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> videos() throws IOException {
        return (List<Map<String, Object>>) get("/channels/" + CHANNEL + "/videos.json").get("videos");
    }

    private static List<Object> videoTitles() throws IOException {
        List<Object> titles = new ArrayList<>();
        for (Map<String, Object> v : videos()) titles.add(v.get("title"));
        return titles;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> get(String path) throws IOException {
        try (InputStreamReader in = new InputStreamReader(new URL(LocalServer.url() + path).openStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, Map.class);
        }
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the condition holds; the broadcaster and the network run on their own threads. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }
}

