/*
 * Calls the Gateway list methods and the GetStream, GetServer and GetAdverts calls against the
 * local server, then checks fields of their results. LocalServer.url() runs once before the class.
 * The server test takes its session from a LocalServer.login with a known password. Expected
 * titles, keys and affixes are the local server's answers for the given search terms and channel
 * codes.
 */
package tv.velbedex.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quince.Optional;

import tv.velbedex.library.player.data.FilterType;
import tv.velbedex.library.player.data.ListOrder;
import tv.velbedex.library.player.impl.gateway.Gateway;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.ve.remoteservice.LocalServer;

/**
 * The AMF gateway calls (RGW posts and CGW gets) against the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayCallsTest {

    @BeforeClass
    public static void pointAtLocalServer() throws Exception {
        LocalServer.url();
    }

    /**
     * Reads the list stored under listKey in the AMF result and collects one string field from
     * each item in order; each gateway call names its list differently.
     */
    private static List<String> values(AmfObject result, String listKey, String field) {
        List<String> values = new ArrayList<>();
        for (AmfObject item : result.chainExtract(listKey).chainValue) {
            values.add(item.chainExtractString(field));
        }
        return values;
    }

    @Test
    public void searchesLiveRecordedAndUpcomingContent() {
        // Each list call gets its own search term and order; getSuccess unwraps the result, and
        // the assertions below expect exactly one match for each.
        AmfObject live = Gateway.getLiveList(1, 20, FilterType.All, "all", ListOrder.Live.MOST_POPULAR, "cooking", false).getSuccess();
        AmfObject recorded = Gateway.getRecordedList(1, 20, FilterType.All, "all", ListOrder.Recorded.MOST_RECENT, "soup", 0).getSuccess();
        AmfObject upcoming = Gateway.getUpcomingList(null, 1, 20, FilterType.All, "all", ListOrder.Upcoming.SOONEST, "cake", 0).getSuccess();

        // List equality checks order and count too, so any extra match fails the test.
        assertEquals(List.of("Alice Cooks"), values(live, "channels", "channelTitle"));
        assertEquals(List.of("Tomato soup"), values(recorded, "recordeds", "videoTitle"));
        assertEquals(List.of("Cake week"), values(upcoming, "upcoming", "eventTitle"));
    }

    @Test
    public void getStreamGivesTheChatAndSocialStreamSettings() throws Exception {
        // Only the presence of a room name is checked, while the social stream prefix and suffix
        // are compared exactly, including their leading or trailing spaces.
        GetStreamCall.GetStreamCallResult stream = new GetStreamCall().call("1001", false);

        assertTrue(stream.chatEnabled);
        assertTrue(stream.chat.roomName.length() > 0);
        assertEquals("[Alice Cooks] ", stream.socialStreamSettings.prefix);
        assertEquals(" #alicecooks", stream.socialStreamSettings.suffix);
    }

    @Test
    public void getServerGivesTheOwnerAnIngestUrl() throws Exception {
        // The ingest URL is requested with a session from a real login of the channel's owner; the
        // last argument is left absent.
        String sessionId = LocalServer.login("alice", "alice123").sessionId;

        GetServerCall.ServerInfo server = new GetServerCall().getServer("1001", sessionId, Optional.<String>absent());

        // The URL itself is the failure message, so a wrong scheme shows what came back.
        assertTrue(server.rtmpUrl, server.rtmpUrl.startsWith("rtmp://"));
    }

    @Test
    public void getAdvertsGivesTheChannelsAds() throws Exception {
        // Channel 1003 is asked for with all three optional arguments absent; the first pre-roll
        // key and the info title identify its adverts.
        AdvertsInfo ads = new GetAdvertsCall().getAdverts(MediaType.Channel, "1003", Optional.<String>absent(),
                Optional.<String>absent(), Optional.<String>absent()).adverts;

        assertEquals("bob-preroll", ads.pre.get(0).key);
        assertEquals("Bob Plays Games", ads.info.title);
    }
}
