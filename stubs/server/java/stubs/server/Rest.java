// Part of the local replacement of the app's servers, for development and tests: the REST API
// (channels/{id}.json and the rest of VelbedexApiService, media.json), the OAuth token endpoint and
// the generated pictures that the other answers link to.
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import stubs.server.Store.Channel;
import stubs.server.Store.Event;
import stubs.server.Store.Token;
import stubs.server.Store.User;
import stubs.server.Store.Video;

/**
 * JSON keys are lower_case_with_underscores, dates epoch seconds, pictures maps "WxH" -> URL. A
 * password-locked channel (or a video with a password, or of a locked channel) answers 401 with
 * {"locks":{"password":{}}} until the request carries "Authorization: Bearer <token>" from
 * /oauth2/token for that content. Paged lists give an absolute paging.next URL while more remain.
 */
final class Rest implements Server.Handler {

    private static final Pattern CHANNEL = Pattern.compile("/channels/([^/]+?)(\\.json|/design/ui\\.json|/upcoming-events\\.json|/videos\\.json"
            + "|/links\\.json|/other-channels\\.json|/hashlock\\.json|/components\\.json)");
    private static final Pattern VIDEO = Pattern.compile("/videos/(\\d+)\\.json");
    private static final Pattern IMAGE = Pattern.compile("/img/(.+?)_(\\d+)x(\\d+)_?\\.png");

    private final Server server;
    private final Store store;

    Rest(Server server) {
        this.server = server;
        this.store = server.store();
    }

    /** URL of a generated picture; the name_WxH_ form is the one the list code reads sizes from. */
    static String img(String base, String name, int w, int h) {
        return base + "/img/" + name + "_" + w + "x" + h + "_.png";
    }

    @Override
    public void handle(Server.Exchange ex) throws IOException {
        String path = ex.path();
        Matcher m;
        if ((m = IMAGE.matcher(path)).matches()) {
            ex.send(200, "image/png", png(m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
            return;
        }
        synchronized (store) {
            if (path.equals("/oauth2/token") && ex.method().equals("POST")) {
                token(ex);
            } else if (path.equals("/media.json")) {
                media(ex);
            } else if ((m = VIDEO.matcher(path)).matches()) {
                video(ex, Long.parseLong(m.group(1)));
            } else if ((m = CHANNEL.matcher(path)).matches()) {
                Channel ch = channelByIdOrSlug(m.group(1));
                if (ch == null) notFound(ex);
                else if (ch.password != null && !store.tokenUnlocks(bearer(ex), ch.id)) locked(ex);
                else channel(ex, ch, m.group(2));
            } else {
                notFound(ex);
            }
        }
    }

    private void channel(Server.Exchange ex, Channel ch, String what) throws IOException {
        String base = ex.base();
        switch (what) {
            case ".json":
                ex.json(200, Rgw.map("channel", channel(base, ch)));
                break;
            case "/design/ui.json":
                ex.json(200, Rgw.map("ui", ui(base, ch)));
                break;
            case "/upcoming-events.json": {
                long now = Store.now();
                List<Event> events = store.events.stream().filter(e -> e.channelId == ch.id && e.start + e.length > now)
                        .sorted(Comparator.comparingLong(e -> e.start)).collect(Collectors.toList());
                ex.json(200, pager(ex, "events", events, this::event, null));
                break;
            }
            case "/videos.json": {
                List<Video> videos = store.videos.stream().filter(v -> v.channelId == ch.id && !v.isPrivate)
                        .sorted(Comparator.comparingLong((Video v) -> v.createdAt).reversed()).collect(Collectors.toList());
                ex.json(200, pager(ex, "videos", videos, v -> video(base, v), ex.queryParam("media_format")));
                break;
            }
            case "/links.json":
                ex.json(200, Rgw.map("links", ch.links));
                break;
            case "/other-channels.json": {
                List<Map<String, Object>> others = new ArrayList<>();
                for (Channel o : store.channelsOf(store.owner(ch))) if (o.id != ch.id) others.add(channel(base, o));
                ex.json(200, Rgw.map("other_channels", others));
                break;
            }
            case "/hashlock.json":
                if (!ch.components.contains("uuchat") || !ch.chat) {
                    notFound(ex);
                } else {
                    User u = store.sessionUser(ex.queryParam("session_id"));
                    ex.json(200, Rgw.map("hash_lock", store.hashLock(ch.id, u, ex.queryParam("rpin"))));
                }
                break;
            case "/components.json":
                ex.json(200, components(ch));
                break;
            default:
                notFound(ex);
        }
    }

    private void video(Server.Exchange ex, long id) throws IOException {
        Video v = store.video(id);
        Channel ch = v == null ? null : store.channel(v.channelId);
        if (v == null || v.isPrivate) notFound(ex);
        else if ((v.password != null || ch.password != null) && !store.tokenUnlocks(bearer(ex), v.id, ch.id)) locked(ex);
        else ex.json(200, Rgw.map("video", video(ex.base(), v)));
    }

    /** media.json?filter[type]=channel&filter[user_id]=..&pagesize=..&p=..: the user's channels. */
    private void media(Server.Exchange ex) throws IOException {
        long userId = ex.queryParam("filter[user_id]", -1), size = Math.max(1, ex.queryParam("pagesize", 20)), p = Math.max(1, ex.queryParam("p", 1));
        String type = ex.queryParam("filter[type]");
        List<Channel> all = store.channels.stream().filter(ch -> (userId < 0 || ch.ownerId == userId))
                .filter(ch -> type == null || type.equals("channel")).collect(Collectors.toList());
        List<Map<String, Object>> items = new ArrayList<>();
        String base = ex.base();
        for (Channel ch : Rgw.page(all, p, size)) {
            User owner = store.owner(ch);
            Map<String, Object> media = new LinkedHashMap<>();
            media.put("id", ch.id);
            media.put("title", ch.title);
            media.put("description", ch.description);
            media.put("status", ch.live ? "live" : "offair");
            media.put("thumbnail", pictures(base, "channel-" + ch.id, 120, 90, 320, 180));
            media.put("picture", pictures(base, "channel-" + ch.id, 320, 180, 640, 360));
            media.put("owner", Rgw.map("id", owner.id, "username", owner.userName,
                    "picture", Rgw.map("href", img(base, "user-" + owner.id, 90, 90), "rel", "avatar")));
            media.put("stats", stats(ch));
            media.put("created_at", ch.createdAt);
            if (ch.live) media.put("stream_started_at", ch.lastBroadcastAt);
            items.add(Rgw.map("href", base + "/channels/" + ch.id + ".json", "rel", "channel", "media", media));
        }
        String self = base + "/media.json?filter[type]=channel&detail_level=compact" + (userId >= 0 ? "&filter[user_id]=" + userId : "")
                + "&pagesize=" + size + (ex.queryParam("media_format") != null ? "&media_format=" + ex.queryParam("media_format") : "") + "&p=";
        Map<String, Object> paging = Rgw.map("actual", Rgw.map("href", self + p));
        if (p > 1) paging.put("previous", Rgw.map("href", self + (p - 1)));
        if (p * size < all.size()) paging.put("next", Rgw.map("href", self + (p + 1)));
        ex.json(200, Rgw.map("items", items, "paging", paging));
    }

    /**
     * grant_type=channel_password (channel_id, password): a bearer token that unlocks that channel or
     * video. grant_type=password (username, password): a token for the user, of the token_type asked.
     * A wrong password answers 400 invalid_grant.
     */
    private void token(Server.Exchange ex) throws IOException {
        Map<String, List<String>> f = ex.form();
        String grant = first(f, "grant_type"), password = first(f, "password");
        if ("channel_password".equals(grant)) {
            long id;
            try {
                id = Long.parseLong(String.valueOf(first(f, "channel_id")));
            } catch (NumberFormatException e) {
                id = -1;
            }
            Channel ch = store.channel(id);
            Video v = ch == null ? store.video(id) : null;
            if (ch == null && v == null) {
                ex.json(400, Rgw.map("error", "invalid_request", "error_description", "Unknown channel_id"));
                return;
            }
            String expected = ch != null ? ch.password : v.password != null ? v.password : store.channel(v.channelId).password;
            if (expected == null || !expected.equals(password)) {
                ex.json(400, Rgw.map("error", "invalid_grant", "error_description", "Wrong password"));
                return;
            }
            Token t = store.issueToken(id, 0);
            ex.json(200, Rgw.map("token_type", "bearer", "access_token", t.value, "expires_in", Store.TOKEN_SECONDS));
        } else if ("password".equals(grant)) {
            User u = store.userByNameOrEmail(first(f, "username"));
            if (u == null || !u.password.equals(password)) {
                ex.json(400, Rgw.map("error", "invalid_grant", "error_description", "Wrong user name or password"));
                return;
            }
            Token t = store.issueToken(0, u.id);
            // The token type is whatever the form's token_type names ("bearer" when absent), while
            // RFC 6749 has the server choose the type of the token it issues.
            String type = first(f, "token_type") != null ? first(f, "token_type") : "bearer";
            Map<String, Object> m = Rgw.map("token_type", type, "access_token", t.value, "expires_in", Store.TOKEN_SECONDS,
                    "created_at", Store.now());
            if (type.equals("mac")) {
                m.put("mac_key", store.newId(16));
                m.put("mac_algorithm", "hmac-sha-256");
            }
            ex.json(200, m);
        } else {
            ex.json(400, Rgw.map("error", "unsupported_grant_type"));
        }
    }

    // ---- shapes

    private Map<String, Object> channel(String base, Channel ch) {
        User owner = store.owner(ch);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", ch.id);
        m.put("title", ch.title);
        m.put("url", ch.url);
        m.put("status", ch.live ? "live" : "offair");
        m.put("picture", pictures(base, "channel-" + ch.id, 320, 180, 640, 360));
        m.put("thumbnail", pictures(base, "channel-" + ch.id, 120, 90, 320, 180));
        m.put("description", ch.description);
        m.put("tags", ch.tags);
        m.put("stats", stats(ch));
        if (ch.lastBroadcastAt > 0) m.put("last_broadcast_at", ch.lastBroadcastAt);
        m.put("tinyurl", base + "/c/" + ch.id);
        m.put("owner", Rgw.map("id", owner.id, "username", owner.userName));
        return m;
    }

    private Map<String, Object> stats(Channel ch) {
        return Rgw.map("viewer_total", ch.totalViews, "viewer", ch.live ? ch.viewers : 0L, "follower", store.followers(ch),
                "video", store.publicVideoCount(ch));
    }

    private Map<String, Object> video(String base, Video v) {
        Channel ch = store.channel(v.channelId);
        User owner = store.owner(ch);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", v.id);
        m.put("title", v.title);
        m.put("description", v.description);
        m.put("length", v.length);
        m.put("created_at", v.createdAt);
        m.put("views", v.views);
        m.put("thumbnail", pictures(base, "video-" + v.id, 120, 90, 320, 180));
        m.put("owner", Rgw.map("id", owner.id, "username", owner.userName));
        m.put("links", Rgw.map("channel", Rgw.map("id", String.valueOf(ch.id), "href", base + "/channels/" + ch.id + ".json")));
        return m;
    }

    private Map<String, Object> event(Event e) {
        return Rgw.map("id", e.id, "title", e.title, "description", e.description, "start", e.start, "length", e.length);
    }

    private Map<String, Object> ui(String base, Channel ch) {
        long now = Store.now();
        List<Map<String, Object>> tabs = new ArrayList<>();
        if (store.publicVideoCount(ch) > 0) tabs.add(Rgw.map("name", "videos"));
        if (store.events.stream().anyMatch(e -> e.channelId == ch.id && e.start + e.length > now)) tabs.add(Rgw.map("name", "upcoming"));
        tabs.add(Rgw.map("name", "about"));
        if (store.channelsOf(store.owner(ch)).size() > 1) tabs.add(Rgw.map("name", "channels"));
        for (int i = 0; i < tabs.size(); i++) tabs.get(i).put("is_default", i == 0);
        return Rgw.map("cover", pictures(base, "cover-" + ch.id, 1280, 360, 640, 180), "tabs", tabs,
                "display_views", true, "display_videos", store.publicVideoCount(ch) > 0);
    }

    /** Components the channel shows: the seed's list less the chats and social stream that are off. */
    private Map<String, Object> components(Channel ch) {
        List<String> list = new ArrayList<>();
        for (String c : ch.components) {
            if ((c.equals("irc_chat") || c.equals("uuchat")) && !ch.chat) continue;
            if (c.equals("social_stream") && !ch.socialStream) continue;
            list.add(c);
        }
        String def = list.stream().filter(c -> !c.equals("videos")).findFirst().orElse(list.isEmpty() ? "videos" : list.get(0));
        String host = server.settings().chatHost;
        Map<String, Object> configs = Rgw.map(
                "social_stream", Rgw.map("prefix", ch.socialPrefix, "suffix", ch.socialSuffix),
                "irc_chat", Rgw.map("server", host, "room_name", "#" + ch.url),
                "uuchat", Rgw.map("server", host, "room_name", String.valueOf(ch.id)));
        return Rgw.map("components", list, "default", def, "configs", configs);
    }

    private static Map<String, Object> pictures(String base, String name, int w1, int h1, int w2, int h2) {
        return Rgw.map(w1 + "x" + h1, img(base, name, w1, h1), w2 + "x" + h2, img(base, name, w2, h2));
    }

    /** {key: page items, paging: {next: absolute URL while more remain}} from pagesize and page. */
    private static <T> Map<String, Object> pager(Server.Exchange ex, String key, List<T> all, java.util.function.Function<T, Map<String, Object>> shape,
                                                 String mediaFormat) {
        long size = Math.max(1, ex.queryParam("pagesize", 20)), page = Math.max(1, ex.queryParam("page", 1));
        Map<String, Object> paging = new LinkedHashMap<>();
        if (page * size < all.size()) {
            paging.put("next", ex.base() + ex.path() + "?pagesize=" + size + "&page=" + (page + 1)
                    + (mediaFormat != null ? "&media_format=" + mediaFormat : ""));
        }
        return Rgw.map(key, Rgw.page(all, page, size).stream().map(shape).collect(Collectors.toList()), "paging", paging);
    }

    // ---- helpers

    private Channel channelByIdOrSlug(String s) {
        if (s.matches("\\d+")) return store.channel(Long.parseLong(s));
        for (Channel ch : store.channels) if (ch.url.equals(s)) return ch;
        return null;
    }

    private static String bearer(Server.Exchange ex) {
        String h = ex.header("Authorization");
        return h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : null;
    }

    private static String first(Map<String, List<String>> f, String k) {
        List<String> v = f.get(k);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static void locked(Server.Exchange ex) throws IOException {
        ex.json(401, Rgw.map("error", "locked", "locks", Rgw.map("password", Rgw.map())));
    }

    private static void notFound(Server.Exchange ex) throws IOException {
        ex.json(404, Rgw.map("error", "not_found"));
    }

    /** A plain picture of the asked size, its colour drawn from the name. */
    private static byte[] png(String name, int w, int h) throws IOException {
        w = Math.max(1, Math.min(w, 1920));
        h = Math.max(1, Math.min(h, 1080));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color c = Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.5f, 0.8f);
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.darker());
        g.fillRect(0, h * 2 / 3, w, h - h * 2 / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
