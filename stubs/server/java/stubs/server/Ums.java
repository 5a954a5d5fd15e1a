// Part of the local replacement of the app's servers, for development and tests: the UMS, the
// media session service the player talks to over a WebSocket at /1/media (on its own loopback
// port, the HTTP port + 1, where the app's UMS address points when tv.velbedex.server is set), and
// the HLS playlists and segments its stream URLs name, served under /hls/ on the HTTP port.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.Store.Channel;
import stubs.server.Store.User;
import stubs.server.Store.Video;

/**
 * The UMS protocol: text frames {"cmd":name,"args":[...]}. The client's connect
 * ({application:"channel"|"recorded", media:id, password?, session?, ...}) is answered from the
 * Store: a reject {"nonexistent":{}} for unknown content (or a private video not of the session's
 * user), {"passwordLock":{}} while the content's password is missing or wrong, else a moduleInfo
 * with stream (an HLS URL on this server, with a token for locked content), meta, viewers,
 * allViewers, logo, chat, wentOnlineInUnixTs and ageLock ({@code false} disables a module). After
 * that, modules whose value changes in the Store (a channel going live or off, viewers, title) are
 * sent again, and a ping [ms] goes out every 15 s. The client's pong, playing [bool], seek
 * [from,to] and stats [{...}] are kept per session (the last of each kind); a live channel's
 * viewers are the Store's count plus the sessions whose last playing report is true, a recorded
 * video's those sessions.
 */
final class Ums implements Server.Handler, WebSocketServer.Endpoint {

    static final String PATH = "/1/media";
    /** Seconds per live segment; live playlists hold the last three. */
    static final int LIVE_SEGMENT = 2;
    /** Seconds per segment of a recorded video. */
    static final int VOD_SEGMENT = 10;
    private static final long PING_MILLIS = 15_000;
    private static final Pattern MEDIA = Pattern.compile(
            "/hls/(channel|recorded)/(\\d+)/(playlist\\.m3u8|media\\.m3u8|(\\d+)\\.ts|subs-([a-zA-Z-]+)\\.m3u8|subs-([a-zA-Z-]+?)-(\\d+)\\.vtt)");
    /** Bits per second the master playlist announces for the silent audio (an upper bound). */
    private static final int AUDIO_BITRATE = 8000;

    /** One UMS session: the content asked for and what the client reported. */
    static final class Session {
        final boolean live;
        final long id;
        final String token;
        /** The client's last report of each kind (playing, seek, stats, pong): cmd -> args. */
        final Map<String, JsonElement> reports = new ConcurrentHashMap<>();
        final Map<String, String> sent = new ConcurrentHashMap<>();
        volatile long lastPing;
        /** The client's last playing report: it counts among the content's viewers while true. */
        volatile boolean playing;

        Session(boolean live, long id, String token) {
            this.live = live;
            this.id = id;
            this.token = token;
        }
    }

    private final Server server;
    private final Store store;
    private final Map<WebSocketServer.Connection, Session> sessions = new ConcurrentHashMap<>();

    Ums(Server server) {
        this.server = server;
        this.store = server.store();
        try {
            WebSocketServer ws = new WebSocketServer(server.port() + 1).endpoint(PATH, this);
            ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "stub-ums");
                t.setDaemon(true);
                return t;
            });
            timer.scheduleWithFixedDelay(this::tick, 1, 1, TimeUnit.SECONDS);
            server.onStop(ws);
            server.onStop(timer::shutdownNow);
        } catch (IOException e) {
            System.err.println("stub server: no UMS, port " + (server.port() + 1) + " is taken: " + e);
        }
    }

    // ---- WebSocket: the UMS protocol

    @Override
    public void onOpen(WebSocketServer.Connection c) {
    }

    @Override
    public void onText(WebSocketServer.Connection c, String message) {
        JsonObject msg = JsonParser.parseString(message).getAsJsonObject();
        String cmd = msg.has("cmd") ? msg.get("cmd").getAsString() : "";
        JsonArray args = msg.has("args") && msg.get("args").isJsonArray() ? msg.getAsJsonArray("args") : new JsonArray();
        Session s = sessions.get(c);
        if (cmd.equals("connect") && s == null) {
            connect(c, args.size() > 0 && args.get(0).isJsonObject() ? args.get(0).getAsJsonObject() : new JsonObject());
        } else if (s != null && (cmd.equals("playing") || cmd.equals("seek") || cmd.equals("stats") || cmd.equals("pong"))) {
            s.reports.put(cmd, args);
            if (cmd.equals("playing") && args.size() > 0) s.playing = args.get(0).getAsBoolean();
        }
    }

    @Override
    public void onClose(WebSocketServer.Connection c) {
        sessions.remove(c);
    }

    private void connect(WebSocketServer.Connection c, JsonObject a) {
        String application = str(a, "application"), password = str(a, "password");
        long id;
        try {
            id = Long.parseLong(String.valueOf(str(a, "media")));
        } catch (NumberFormatException e) {
            id = -1;
        }
        boolean live = "channel".equals(application);
        Map<String, Object> modules;
        synchronized (store) {
            Channel ch = live ? store.channel(id) : null;
            Video v = !live && "recorded".equals(application) ? store.video(id) : null;
            if (v != null && v.isPrivate) {
                User u = store.sessionUser(str(a, "session"));
                if (u == null || store.channel(v.channelId).ownerId != u.id) v = null;
            }
            if (ch == null && v == null) {
                reject(c, "nonexistent", Rgw.map("messageToken", "nonexistent"));
                return;
            }
            String expected = ch != null ? ch.password : v.password != null ? v.password : store.channel(v.channelId).password;
            if (expected != null && !expected.equals(password)) {
                reject(c, "passwordLock", Rgw.map("generatedPassword", false));
                return;
            }
            Session s = new Session(live, id, expected != null ? store.issueToken(id, 0).value : null);
            s.lastPing = System.currentTimeMillis();
            sessions.put(c, s);
            modules = modules(s);
            s.sent.clear();
            for (Map.Entry<String, Object> m : modules.entrySet()) s.sent.put(m.getKey(), Server.GSON.toJson(m.getValue()));
        }
        send(c, "moduleInfo", modules);
    }

    private void reject(WebSocketServer.Connection c, String reason, Map<String, Object> info) {
        send(c, "reject", Rgw.map(reason, info));
    }

    private static void send(WebSocketServer.Connection c, String cmd, Object arg) {
        c.send(Server.GSON.toJson(Rgw.map("cmd", cmd, "args", List.of(arg))));
    }

    /** Every second: the modules that changed in the Store since they were sent, and the pings. */
    private void tick() {
        try {
            update(System.currentTimeMillis());
        } catch (RuntimeException e) {
            e.printStackTrace(); // the timer goes on
        }
    }

    private void update(long now) {
        for (Map.Entry<WebSocketServer.Connection, Session> e : sessions.entrySet()) {
            WebSocketServer.Connection c = e.getKey();
            Session s = e.getValue();
            if (!c.isOpen()) {
                sessions.remove(c);
                continue;
            }
            Map<String, Object> changed = new LinkedHashMap<>();
            synchronized (store) {
                Map<String, Object> modules = modules(s);
                if (modules == null) {
                    reject(c, "nonexistent", Rgw.map("messageToken", "nonexistent"));
                    sessions.remove(c);
                    continue;
                }
                for (Map.Entry<String, Object> m : modules.entrySet()) {
                    String json = Server.GSON.toJson(m.getValue());
                    if (!json.equals(s.sent.put(m.getKey(), json))) changed.put(m.getKey(), m.getValue());
                }
            }
            if (!changed.isEmpty()) send(c, "moduleInfo", changed);
            if (now - s.lastPing >= PING_MILLIS) {
                s.lastPing = now;
                c.send(Server.GSON.toJson(Rgw.map("cmd", "ping", "args", List.of(now))));
            }
        }
    }

    /** The module values for the session's content as the Store has it now; null once it is gone. */
    private Map<String, Object> modules(Session s) {
        String base = server.baseUrl();
        Map<String, Object> m = new LinkedHashMap<>();
        if (s.live) {
            Channel ch = store.channel(s.id);
            if (ch == null) return null;
            User owner = store.owner(ch);
            m.put("stream", stream(ch.live, ch.streamId, base + "/hls/channel/" + ch.id + "/playlist.m3u8", s.token));
            Map<String, Object> meta = meta(ch, owner, base);
            meta.put("tagline", ch.tagline);
            if (ch.live) meta.put("wentOnlineInUnixTs", ch.lastBroadcastAt);
            m.put("meta", meta);
            m.put("viewers", ch.live ? ch.viewers + playing(true, ch.id) : 0L);
            m.put("allViewers", ch.totalViews);
            m.put("logo", logo(ch, owner, base));
            boolean irc = ch.components.contains("irc_chat"), uuchat = ch.components.contains("uuchat");
            m.put("chat", Rgw.map("chatEnabled", ch.chat && (irc || uuchat),
                    "chat", Rgw.map("server", server.settings().chatHost, "roomName", irc ? "#" + ch.url : String.valueOf(ch.id)),
                    "socialStreamEnabled", ch.socialStream,
                    "socialStreamSettings", Rgw.map("prefix", ch.socialPrefix, "suffix", ch.socialSuffix)));
            m.put("wentOnlineInUnixTs", ch.live ? (Object) ch.lastBroadcastAt : Boolean.FALSE);
            m.put("ageLock", ch.minimumAge > 0 ? (Object) String.valueOf(ch.minimumAge) : Boolean.FALSE);
        } else {
            Video v = store.video(s.id);
            Channel ch = v == null ? null : store.channel(v.channelId);
            if (ch == null) return null;
            User owner = store.owner(ch);
            m.put("stream", stream(true, v.streamId, base + "/hls/recorded/" + v.id + "/playlist.m3u8", s.token));
            Map<String, Object> meta = meta(ch, owner, base);
            meta.put("title", v.title);
            meta.put("filesize", v.fileSize);
            meta.put("videoLength", v.length);
            meta.put("date", Store.datePst(v.createdAt));
            meta.put("originalDate", Store.datePst(v.createdAt));
            meta.put("dateUtcTs", v.createdAt);
            meta.put("originalDateUtcTs", v.createdAt);
            m.put("meta", meta);
            m.put("viewers", playing(false, v.id));
            m.put("allViewers", v.views);
            m.put("logo", logo(ch, owner, base));
            m.put("chat", false);
            m.put("wentOnlineInUnixTs", false);
            m.put("ageLock", v.minimumAge > 0 ? (Object) String.valueOf(v.minimumAge) : Boolean.FALSE);
        }
        return m;
    }

    /** The sessions whose client reports playing this content. */
    private long playing(boolean live, long id) {
        return sessions.values().stream().filter(o -> o.live == live && o.id == id && o.playing).count();
    }

    /** StreamOutline: one DIRECT hls/rfc format while the content is available, none otherwise. */
    private static Map<String, Object> stream(boolean available, long sourceMedia, String url, String token) {
        Map<String, Object> formats = new LinkedHashMap<>();
        if (available) {
            Map<String, Object> access = Rgw.map("data", Rgw.map("provider", "local", "url", token == null ? url : url + "?token=" + token));
            formats.put("hls/rfc", Rgw.map("contentAccess", Rgw.map("accessMode", "DIRECT", "accessList", List.of(access))));
        }
        return Rgw.map("contentAvailable", available, "sourceMedia", sourceMedia, "version", 1, "streamFormats", formats);
    }

    private Map<String, Object> meta(Channel ch, User owner, String base) {
        Map<String, Object> meta = Rgw.map("streamId", ch.streamId, "title", ch.title, "url", ch.url, "userName", owner.userName,
                "pageUrl", base + "/c/" + ch.id);
        for (int i = 0; i < store.categories.size(); i++) {
            if (store.categories.get(i).urlid.equals(ch.category)) {
                meta.put("mainCategoryId", i + 1);
                meta.put("mainCategoryName", store.categories.get(i).name);
            }
        }
        return meta;
    }

    /** Premium owners show their own logo (a link to the channel); the others the service's own mark. */
    private static List<Map<String, Object>> logo(Channel ch, User owner, String base) {
        if ("premium".equals(owner.accountType)) {
            return List.of(Rgw.map("align", 2, "margin", 10, "mobile", true, "url", Rest.img(base, "logo-" + ch.id, 120, 40),
                    "clickUrl", base + "/c/" + ch.id));
        }
        return List.of(Rgw.map("align", 8, "margin", 10, "mobile", true));
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // ---- HTTP: the streams the stream URLs name

    /**
     * /hls/{channel|recorded}/{id}/: playlist.m3u8 (the master playlist: the video's subtitle
     * renditions, one per language the Store lists, and media.m3u8), media.m3u8 (a live channel's
     * window of the last three segments since it went live, 202 until the first one is there and 404
     * while it is off the air; a recorded video's whole list), N.ts (MPEG-TS of silent AAC audio),
     * subs-LANG.m3u8 and subs-LANG-N.vtt (WebVTT cues with the video's title). Password-locked
     * content needs the token the UMS put in the URL.
     */
    @Override
    public void handle(Server.Exchange ex) throws IOException {
        Matcher m = MEDIA.matcher(ex.path());
        if (!m.matches()) {
            respond(ex, 404, "text/plain", new byte[0]);
            return;
        }
        boolean live = m.group(1).equals("channel");
        long id = Long.parseLong(m.group(2));
        String file = m.group(3), token = ex.queryParam("token"), query = token != null ? "?token=" + token : "";
        String title;
        double length;
        long segments, first;
        List<String> subtitles;
        synchronized (store) {
            Channel ch = live ? store.channel(id) : null;
            Video v = live ? null : store.video(id);
            Channel owner = v != null ? store.channel(v.channelId) : ch;
            if (owner == null || live && !ch.live) {
                respond(ex, 404, "text/plain", new byte[0]);
                return;
            }
            if ((owner.password != null || v != null && v.password != null) && !store.tokenUnlocks(token, id)) {
                respond(ex, 403, "text/plain", new byte[0]);
                return;
            }
            title = live ? ch.title : v.title;
            length = live ? (Store.now() - ch.lastBroadcastAt) : v.length;
            segments = live ? (long) length / LIVE_SEGMENT : Math.max(1, (long) Math.ceil(length / VOD_SEGMENT));
            first = live ? Math.max(0, segments - 3) : 0;
            subtitles = live ? List.of() : new ArrayList<>(v.subtitles);
        }
        int seconds = live ? LIVE_SEGMENT : VOD_SEGMENT;
        if (segments < 1) {
            respond(ex, 202, "text/plain", new byte[0]);
        } else if (file.equals("playlist.m3u8")) {
            StringBuilder sb = new StringBuilder("#EXTM3U\n");
            for (String lang : subtitles) {
                sb.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"").append(Locale.forLanguageTag(lang).getDisplayLanguage(Locale.ENGLISH))
                        .append("\",LANGUAGE=\"").append(lang).append("\",DEFAULT=NO,AUTOSELECT=YES,URI=\"subs-").append(lang).append(".m3u8").append(query).append("\"\n");
            }
            sb.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(AUDIO_BITRATE).append(",CODECS=\"mp4a.40.2\"").append(subtitles.isEmpty() ? "" : ",SUBTITLES=\"subs\"")
                    .append("\nmedia.m3u8").append(query).append('\n');
            respond(ex, 200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
        } else if (file.equals("media.m3u8") || m.group(5) != null && subtitles.contains(m.group(5))) {
            String name = file.equals("media.m3u8") ? "" : "subs-" + m.group(5) + "-", ext = file.equals("media.m3u8") ? ".ts" : ".vtt";
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:").append(seconds)
                    .append(live ? "" : "\n#EXT-X-PLAYLIST-TYPE:VOD").append("\n#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
            for (long i = first; i < segments; i++) {
                sb.append("#EXTINF:").append(String.format(Locale.US, "%.3f", Math.min(seconds, length - i * seconds))).append(",\n")
                        .append(name).append(i).append(ext).append(query).append('\n');
            }
            if (!live) sb.append("#EXT-X-ENDLIST\n");
            respond(ex, 200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
        } else if (m.group(4) != null && Long.parseLong(m.group(4)) < segments) {
            long i = Long.parseLong(m.group(4));
            respond(ex, 200, "video/mp2t", segment(i * seconds, Math.min(seconds, length - i * seconds)));
        } else if (m.group(6) != null && subtitles.contains(m.group(6)) && Long.parseLong(m.group(7)) < segments) {
            long i = Long.parseLong(m.group(7));
            String cue = "WEBVTT\nX-TIMESTAMP-MAP=MPEGTS:" + pts(i * seconds) + ",LOCAL:" + vttTime(i * seconds) + "\n\n"
                    + vttTime(i * seconds) + " --> " + vttTime(i * seconds + Math.min(seconds, length - i * seconds)) + "\n"
                    + title + " [" + Locale.forLanguageTag(m.group(6)).getDisplayLanguage(Locale.ENGLISH) + "]\n";
            respond(ex, 200, "text/vtt", cue.getBytes(StandardCharsets.UTF_8));
        } else {
            respond(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** A HEAD request (the player's check of the stream URL) gets the status and headers only. */
    private static void respond(Server.Exchange ex, int status, String type, byte[] body) throws IOException {
        if (ex.method().equals("HEAD")) {
            ex.http.getResponseHeaders().set("Content-Type", type);
            ex.http.sendResponseHeaders(status, -1);
        } else {
            ex.send(status, type, body);
        }
    }

    /** The 90 kHz presentation time of a stream position; streams start at 10 s. */
    private static long pts(double seconds) {
        return (long) ((seconds + 10) * 90_000);
    }

    private static String vttTime(double seconds) {
        long ms = Math.round(seconds * 1000);
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000);
    }

    /**
     * One segment: the PAT (program 1, PMT on PID 0x1000), the PMT (AAC in ADTS on PID 0x100) and
     * one PES of silent AAC-LC frames (mono, 8 kHz) covering the segment's time.
     */
    private static byte[] segment(double start, double seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        section(out, 0x0000, new int[] {0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00});
        section(out, 0x1000, new int[] {0x02, 0xB0, 0x12, 0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x00, 0xF0, 0x00, 0x0F, 0xE1, 0x00, 0xF0, 0x00});
        // ADTS header (AAC LC, 8000 Hz, 1 channel, 11-byte frame) and an empty single channel element
        byte[] frame = {(byte) 0xFF, (byte) 0xF1, 0x6C, 0x40, 0x01, 0x7F, (byte) 0xFC, 0x00, 0x00, 0x00, 0x07};
        int frames = (int) Math.ceil(seconds * 8000 / 1024);
        long pts = pts(start);
        ByteArrayOutputStream pes = new ByteArrayOutputStream();
        int length = 8 + frames * frame.length;
        pes.write(new byte[] {0x00, 0x00, 0x01, (byte) 0xC0, (byte) (length >> 8), (byte) length, (byte) 0x80, (byte) 0x80, 0x05,
                (byte) (0x21 | (pts >> 29) & 0x0E), (byte) (pts >> 22), (byte) (0x01 | (pts >> 14) & 0xFE), (byte) (pts >> 7), (byte) (0x01 | (pts << 1) & 0xFE)}, 0, 14);
        for (int i = 0; i < frames; i++) pes.write(frame, 0, frame.length);
        byte[] data = pes.toByteArray();
        for (int off = 0, cc = 0; off < data.length; cc = (cc + 1) & 0x0F) {
            byte[] p = new byte[188];
            int n = Math.min(184, data.length - off), stuffing = 184 - n;
            p[0] = 0x47;
            p[1] = (byte) ((off == 0 ? 0x40 : 0x00) | 0x01);
            p[2] = 0x00;
            p[3] = (byte) ((stuffing > 0 ? 0x30 : 0x10) | cc);
            if (stuffing > 0) {
                p[4] = (byte) (stuffing - 1);
                if (stuffing > 1) p[5] = 0x00;
                Arrays.fill(p, 6, 4 + stuffing, (byte) 0xFF);
            }
            System.arraycopy(data, off, p, 4 + stuffing, n);
            out.write(p, 0, p.length);
            off += n;
        }
        return out.toByteArray();
    }

    /** One packet holding a PSI section (CRC-32/MPEG-2 appended), padded with 0xFF. */
    private static void section(ByteArrayOutputStream out, int pid, int[] section) {
        byte[] p = new byte[188];
        Arrays.fill(p, (byte) 0xFF);
        p[0] = 0x47;
        p[1] = (byte) (0x40 | pid >> 8);
        p[2] = (byte) pid;
        p[3] = 0x10;
        p[4] = 0x00; // pointer field
        for (int i = 0; i < section.length; i++) p[5 + i] = (byte) section[i];
        long crc = crc32Mpeg(p, 5, section.length);
        for (int i = 0; i < 4; i++) p[5 + section.length + i] = (byte) (crc >> (24 - 8 * i));
        out.write(p, 0, p.length);
    }

    private static long crc32Mpeg(byte[] data, int off, int len) {
        long crc = 0xFFFFFFFFL;
        for (int i = off; i < off + len; i++) {
            crc ^= (data[i] & 0xFFL) << 24;
            for (int b = 0; b < 8; b++) crc = (crc & 0x80000000L) != 0 ? ((crc << 1) ^ 0x04C11DB7L) & 0xFFFFFFFFL : (crc << 1) & 0xFFFFFFFFL;
        }
        return crc;
    }
}
