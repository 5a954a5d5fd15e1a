/*
 * Calls the REST service built by VelbedexMobileApiClient against the local server. It reads
 * channel details, the channel's UI design and a two-page list of videos, executing each call
 * synchronously and reading its body directly.
 */
package tv.velbedex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.velbedex.api.data.Channel;
import tv.velbedex.api.data.ChannelStatus;
import tv.velbedex.api.data.VideoPager;
import tv.velbedex.api.data.design.DesignHolder;
import tv.velbedex.api.data.design.TabType;
import tv.velbedex.ve.VelbedexMobileApiClient;
import tv.velbedex.ve.remoteservice.LocalServer;

/**
 * The REST API through the client the app's DI provides.
 */
@RunWith(RobolectricTestRunner.class)
public class VelbedexApiClientTest {

    /**
     * Built once for the class, after LocalServer.url() has been called.
     */
    private static VelbedexApiService api;

    @BeforeClass
    public static void pointAtLocalServer() throws Exception {
        LocalServer.url();
        api = new VelbedexMobileApiClient().getVelbedexApiService();
    }

    @Test
    public void channelAndItsDesign() throws Exception {
        // Both requests are for the same channel id; the design's first tab must be the videos
        // tab.
        Channel channel = api.getChannelDetails(1001, null).execute().body().channel;
        DesignHolder design = api.getUiDesignOfChannel(1001).execute().body();

        assertEquals("Alice Cooks", channel.title);
        assertEquals(ChannelStatus.live, channel.status);
        assertEquals("alice", channel.owner.username);
        assertEquals(TabType.videos, design.ui.tabs.get(0).name);
    }

    @Test
    public void videosArePagedThroughTheNextUrl() throws Exception {
        VideoPager first = api.getVideosOfChannel(1001, 1, 1, VelbedexApiClient.MEDIA_FORMAT_HLS_MP4).execute().body();
        // The second page is fetched by the absolute next URL from the first page's paging, not by
        // page number, and its null next marks it as the last page.
        VideoPager second = api.getVideosOfChannelPaginate(first.paging.next.toString()).execute().body();

        assertEquals("Sourdough from scratch", first.videos.get(0).title);
        assertEquals("1001", first.videos.get(0).links.get("channel").id);
        assertNotNull(first.videos.get(0).createdAt);
        assertEquals("Tomato soup", second.videos.get(0).title);
        assertNull(second.paging.next);
    }
}
