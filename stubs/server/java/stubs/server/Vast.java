// Part of the local replacement of the app's servers, for development and tests: the stand-in of the
// ad servers. /vast/... serves, for one ad entry of a content in the Store, a VAST 2.0 document, the
// ad's media file and its tracking calls; /a/t/... answers the older AdapTV ad requests with the
// content's AdapTV pre-roll, as a wrapper or inline as the request's artEid asks.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.Store.Ads;
import stubs.server.Store.Channel;
import stubs.server.Store.Video;

/** Ads are addressed by content and slot: /vast/{channel|recorded}/{id}/{pre|mid|post}/{index}. */
final class Vast implements Server.Handler {

    private static final Pattern AD = Pattern.compile("/vast/(channel|recorded)/(\\d+)/(pre|mid|post)/(\\d+)(/media\\.mp4|/track/(\\w+))?");
    private static final String EMPTY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"2.0\"/>\n";

    private final Store store;

    Vast(Server server) {
        this.store = server.store();
    }

    /** Where the VAST document of one ad entry is served; Viewer.getAdverts hands it out as provider_url. */
    static String url(String base, String type, long id, String slot, int index) {
        return base + "/vast/" + type + "/" + id + "/" + slot + "/" + index;
    }

    /** The entries as Viewer.getAdverts sends them: each with the url of its VAST document as provider_url. */
    static List<Map<String, Object>> withUrls(String base, String type, long id, String slot, List<Map<String, Object>> entries) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> entry : entries) {
            Map<String, Object> e = new LinkedHashMap<>(entry);
            e.put("provider_url", url(base, type, id, slot, out.size()));
            out.add(e);
        }
        return out;
    }

    /** A category's number, as the ad requests carry it: its place in the Store's list, from 1 (0: none). */
    static int categoryId(Store store, String urlid) {
        for (int i = 0; i < store.categories.size(); i++) {
            if (store.categories.get(i).urlid.equals(urlid)) return i + 1;
        }
        return 0;
    }

    @Override
    public void handle(Server.Exchange ex) throws IOException {
        String path = ex.path();
        Matcher m = AD.matcher(path);
        if (path.startsWith("/a/t/")) {
            adapTv(ex);
        } else if (!m.matches()) {
            ex.json(404, Rgw.map("error", "not_found"));
        } else {
            String type = m.group(1), slot = m.group(3);
            long id = Long.parseLong(m.group(2));
            int index = Integer.parseInt(m.group(4));
            String page, vast;
            Map<String, Object> entry;
            synchronized (store) {
                Ads ads = adsOf(type, id);
                page = page(ex.base(), type, id);
                entry = ads == null ? null : entry(ads, slot, index);
                vast = page == null || entry == null ? null : inline(url(ex.base(), type, id, slot, index), page, entry);
            }
            if (page == null) {
                ex.json(404, Rgw.map("error", "not_found"));
            } else if (m.group(5) == null) {
                xml(ex, vast != null ? vast : EMPTY); // no such entry: an empty answer, "no ad"
            } else if (entry == null) {
                ex.send(404, "text/plain", new byte[0]);
            } else if (m.group(6) == null) {
                ex.send(200, "video/mp4", mp4(seconds(entry)));
            } else {
                ex.send(204, "text/plain", new byte[0]);
            }
        }
    }

    /**
     * /a/t/{publisher}?id={content id}&artEid=...: the first AdapTV pre-roll of the channel or video
     * with that id. artEid=vast_2_0_wrapper gets a wrapper that points at the inline document.
     */
    private void adapTv(Server.Exchange ex) throws IOException {
        long id = ex.queryParam("id", -1);
        String answer = EMPTY;
        synchronized (store) {
            String type = store.channel(id) != null ? "channel" : "recorded";
            Ads ads = adsOf(type, id);
            for (int i = 0; ads != null && i < ads.pre.size(); i++) {
                if (!"adaptv".equals(ads.pre.get(i).get("provider"))) continue;
                String url = url(ex.base(), type, id, "pre", i);
                answer = "vast_2_0_wrapper".equals(ex.queryParam("artEid"))
                        ? wrapper(url + "?cb=[CACHE_BREAKER]", ads.pre.get(i))
                        : inline(url, page(ex.base(), type, id), ads.pre.get(i));
                break;
            }
        }
        xml(ex, answer);
    }

    /** A video's own ads, else its channel's; null for an unknown content. */
    private Ads adsOf(String type, long id) {
        if (type.equals("channel")) {
            Channel ch = store.channel(id);
            return ch == null ? null : ch.ads;
        }
        Video v = store.video(id);
        if (v == null) return null;
        return v.ads != null ? v.ads : store.channel(v.channelId).ads;
    }

    /** The content's page, where a click on its ad leads; null for an unknown content. */
    private String page(String base, String type, long id) {
        if (type.equals("channel")) {
            Channel ch = store.channel(id);
            return ch == null ? null : base + "/channel/" + ch.url;
        }
        return store.video(id) == null ? null : base + "/v/" + id;
    }

    private static Map<String, Object> entry(Ads ads, String slot, int index) {
        List<Map<String, Object>> list = slot.equals("pre") ? ads.pre : slot.equals("mid") ? ads.mid : ads.post;
        return index < list.size() ? list.get(index) : null;
    }

    private static long seconds(Map<String, Object> entry) {
        Object d = entry.get("duration");
        return d instanceof Number && ((Number) d).longValue() > 0 ? ((Number) d).longValue() : 15;
    }

    /** One linear ad: the entry's key and duration, its media file, impression, tracking and click urls. */
    private static String inline(String url, String page, Map<String, Object> entry) {
        long s = seconds(entry);
        String key = String.valueOf(entry.get("key"));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"2.0\">\n");
        x.append("  <Ad id=\"").append(esc(key)).append("\">\n    <InLine>\n");
        x.append("      <AdSystem>stub-server</AdSystem>\n");
        x.append("      <AdTitle>").append(esc(key)).append("</AdTitle>\n");
        x.append("      <Impression>").append(esc(url + "/track/impression")).append("</Impression>\n");
        x.append("      <Creatives>\n        <Creative>\n          <Linear>\n");
        x.append(String.format("            <Duration>%02d:%02d:%02d</Duration>\n", s / 3600, s / 60 % 60, s % 60));
        x.append("            <TrackingEvents>\n");
        for (String event : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume"}) {
            x.append("              <Tracking event=\"").append(event).append("\">").append(esc(url + "/track/" + event)).append("</Tracking>\n");
        }
        x.append("            </TrackingEvents>\n            <VideoClicks>\n");
        x.append("              <ClickThrough>").append(esc(page)).append("</ClickThrough>\n");
        x.append("              <ClickTracking>").append(esc(url + "/track/click")).append("</ClickTracking>\n");
        x.append("            </VideoClicks>\n            <MediaFiles>\n");
        x.append("              <MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\" bitrate=\"500\">")
                .append(esc(url + "/media.mp4")).append("</MediaFile>\n");
        x.append("            </MediaFiles>\n          </Linear>\n        </Creative>\n      </Creatives>\n");
        x.append("    </InLine>\n  </Ad>\n</VAST>\n");
        return x.toString();
    }

    private static String wrapper(String tagUrl, Map<String, Object> entry) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"2.0\">\n  <Ad id=\"" + esc(String.valueOf(entry.get("key")))
                + "\">\n    <Wrapper>\n      <AdSystem>stub-server</AdSystem>\n      <VASTAdTagURI>" + esc(tagUrl)
                + "</VASTAdTagURI>\n    </Wrapper>\n  </Ad>\n</VAST>\n";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void xml(Server.Exchange ex, String vast) throws IOException {
        ex.send(200, "application/xml; charset=utf-8", vast.getBytes(StandardCharsets.UTF_8));
    }

    /** A small MP4 file of the ad's length: the ftyp box and a movie header (mvhd) without tracks. */
    private static byte[] mp4(long seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        word(out, 24);
        out.writeBytes("ftypisom".getBytes(StandardCharsets.US_ASCII));
        word(out, 0x200); // minor version
        out.writeBytes("isommp41".getBytes(StandardCharsets.US_ASCII));
        word(out, 8 + 108);
        out.writeBytes("moov".getBytes(StandardCharsets.US_ASCII));
        word(out, 108);
        out.writeBytes("mvhd".getBytes(StandardCharsets.US_ASCII));
        // version and flags, created, modified, timescale (1/1000 s), duration, rate 1.0
        for (int w : new int[] {0, 0, 0, 1000, (int) (seconds * 1000), 0x00010000}) word(out, w);
        out.write(0x01); // volume 1.0
        out.write(0x00);
        out.writeBytes(new byte[10]); // reserved
        for (int w : new int[] {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000}) word(out, w); // unity matrix
        out.writeBytes(new byte[24]); // pre-defined
        word(out, 1); // next track id
        return out.toByteArray();
    }

    private static void word(ByteArrayOutputStream out, int w) {
        out.write(w >>> 24);
        out.write(w >>> 16);
        out.write(w >>> 8);
        out.write(w);
    }
}
