/*
 * Checks that a pre-roll's VAST document downloads and parses end to end against the local server.
 * The advert gateway client supplies the document's URL for a live channel, the VAST downloader
 * fetches it, and the test inspects the first linear ad. The downloader answers through a listener
 * on the main looper, so download() keeps either answer in one shared reference.
 */
package tv.velbedex.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.vast.data.LinearAd;
import tv.velbedex.vast.data.VastData;
import tv.velbedex.vast.network.VastXmlDownloader;
import tv.velbedex.ve.remoteservice.LocalServer;

import velbedex.ad.rgw.AdvertsResponse;
import velbedex.ad.rgw.RgwClient;

/**
 * The VAST document of a content's pre-roll, at the url Viewer.getAdverts names, fetched and read by
 * the app's VAST downloader.
 */
@RunWith(RobolectricTestRunner.class)
public class VastXmlDownloaderTest {

    @Test
    public void readsTheLinearAdOfAChannelsPreRoll() throws Exception {
        Object result = download(preRollUrl(1005));

        // An error reason is a String, so this cast throws on a failed download; a timed-out one
        // leaves null and fails on the field access instead.
        LinearAd ad = ((VastData) result).linearAds.get(0);
        assertEquals("00:00:15", ad.duration);
        assertEquals("video/mp4", ad.files.get(0).type);
        // The media file is served by the same local server.
        assertTrue(ad.files.get(0).url.startsWith(LocalServer.url()));
        assertEquals(1, ad.tracking.getTrackingUrls("complete").size());
    }

    private static String preRollUrl(long channelId) throws Exception {
        // Starts or finds the server before RgwClient is built, because some clients read the
        // server setting only once.
        LocalServer.url();
        AdvertsResponse adverts = new RgwClient().getAdverts(new ContentDescriptor(ContentType.LIVE, channelId), null, false)
                .execute().body();
        // Only the first pre-roll's provider URL is used.
        return adverts.ads.pre.get(0).provider_url;
    }

    /** The parsed document, or the reason the download failed. */
    private static Object download(String url) throws InterruptedException {
        // Holds a VastData on success or the reason String on error; null means no answer yet,
        // which is the condition idleUntil waits on.
        final AtomicReference<Object> result = new AtomicReference<>();
        new VastXmlDownloader(url, new VastXmlDownloader.AdDownloaderListener() {
            @Override
            public void onVastDownloaded(VastData vast) {
                result.set(vast);
            }

            @Override
            public void onVastDownloadError(String reason) {
                result.set(reason);
            }
        }).startDownload();
        LocalServer.idleUntil(result);
        return result.get();
    }
}
