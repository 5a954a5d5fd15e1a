package tv.velbedex.velbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tv.velbedex.activity.ContentUrlHandlerActivity;
import tv.velbedex.ve.remoteservice.LocalServer;
import tv.velbedex.velbedex.helper.URLMatcher;

/**
 * Opening a shared stream link: the link handler asks the server which content the stream is and
 * opens the player for it.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedLinkTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the link as the system would and returns what the handler started, or null. */
    private Intent open(String link) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        assertEquals(ContentUrlHandlerActivity.class.getName(), handler(view));
        view.setClassName(app, ContentUrlHandlerActivity.class.getName());
        ContentUrlHandlerActivity activity = Robolectric.buildActivity(ContentUrlHandlerActivity.class, view).setup().get();
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The activity the manifest gives the intent to. */
    private String handler(Intent intent) {
        return app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    @Test
    public void streamLinksOpenThePlayerForTheirContent() throws Exception {
        LocalServer.url();
        // Alice's channel is live, so its stream is the channel.
        Intent live = open("http://www.streamsite.example/stream/100101?m=email");
        assertEquals("velbedex:///c/1001", live.getDataString());
        assertEquals(PlayerDispatch.class.getName(), handler(live));
        assertEquals(URLMatcher.UrlCommand.Play, new URLMatcher(live.getData()).getCommand());
        // The council is off air: its stream is the recorded meeting, with the link's password.
        Intent locked = open("https://www.streamsite.example/stream/100601?p=secret");
        assertEquals("velbedex:///r/5006/secret", locked.getDataString());
        assertEquals("secret", new URLMatcher(locked.getData()).getMediaPassword().get());
        assertEquals("velbedex:///c/1003", open("velbedex://www.streamsite.example/stream/100301").getDataString());

        assertNull(open("http://www.streamsite.example/stream/42"));
        assertEquals(app.getString(R.string.url_resolve_video_missing), ShadowToast.getTextOfLatestToast());
    }
}
