// Part of the local replacement of the app's servers, for development and tests: the in-memory
// state (users, sessions, channels, videos, events, categories, follows, tokens), seeded from
// stubs/server/data.json at start.
package stubs.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.ToLongFunction;

/** Whole state of the replacement server. Callers hold the Store's monitor while they use it. */
public final class Store {

    public static final long SESSION_SECONDS = 12 * 3600;
    public static final long TOKEN_SECONDS = 3600;

    public static final class User {
        public long id;
        public String userName, password, email, displayName, fullName;
        public String accountType = "free";
        public List<String> benefits = new ArrayList<>();
        public boolean tosAccepted = true;
        public Set<Long> following = new LinkedHashSet<>();
        public Set<Long> attending = new LinkedHashSet<>();
    }

    public static final class Channel {
        public long id, ownerId, streamId;
        public String title, url, description, tagline = "", category;
        public List<String> tags = new ArrayList<>();
        public boolean live, featured, chat = true, socialStream;
        public long viewers, totalViews;
        /** Non-null locks the channel: REST answers 401 with a password lock until an OAuth token is given. */
        public String password;
        /** Above 0, the UMS sends an age lock of this many years. */
        public int minimumAge;
        public String socialPrefix = "", socialSuffix = "";
        public List<String> components = new ArrayList<>();
        public List<Map<String, String>> links = new ArrayList<>();
        public Ads ads;
        public long createdAt, lastBroadcastAt;
        double createdHoursAgo, lastBroadcastHoursAgo; // seed only
    }

    public static final class Video {
        public long id, channelId, streamId, views, fileSize;
        public String title, description = "", fileName;
        public double length;
        public boolean isPrivate, featured;
        public String password;
        /** Above 0, the UMS sends an age lock of this many years. */
        public int minimumAge;
        /** Languages (BCP 47 tags) of the video's subtitles, offered in its HLS stream. */
        public List<String> subtitles = new ArrayList<>();
        public List<String> tags = new ArrayList<>();
        public Ads ads;
        public long createdAt;
        double createdHoursAgo; // seed only
    }

    public static final class Event {
        public long id, channelId, start, length;
        public String title, description = "";
        public boolean featured;
        double startsInHours; // seed only
    }

    public static final class Category {
        public String urlid, name;
        public int depth;
    }

    /** Ad entries as the content carries them; each entry is passed to the client field for field. */
    public static final class Ads {
        public List<Map<String, Object>> pre = new ArrayList<>(), mid = new ArrayList<>(), post = new ArrayList<>();
    }

    public static final class Session {
        public final String id;
        public final long userId;
        public long expires;

        Session(String id, long userId, long expires) {
            this.id = id;
            this.userId = userId;
            this.expires = expires;
        }
    }

    /** An OAuth token: for one password-locked channel or video (contentId), or for a user (userId). */
    public static final class Token {
        public final String value;
        public final long contentId, userId, expires;

        Token(String value, long contentId, long userId, long expires) {
            this.value = value;
            this.contentId = contentId;
            this.userId = userId;
            this.expires = expires;
        }
    }

    /** Layout of data.json. */
    static final class Seed {
        List<User> users = new ArrayList<>();
        List<Channel> channels = new ArrayList<>();
        List<Video> videos = new ArrayList<>();
        List<Event> events = new ArrayList<>();
        List<Category> categories = new ArrayList<>();
        List<Map<String, Object>> products = new ArrayList<>();
        String remoteConfig = "<remoteconfig></remoteconfig>";
    }

    public final List<User> users;
    public final List<Channel> channels;
    public final List<Video> videos;
    public final List<Event> events;
    public final List<Category> categories;
    /** The premium products on sale: productId, name, description, period, price. */
    public final List<Map<String, Object>> products;
    /** The remote config document the app fetches at its start (its features and their params). */
    public final String remoteConfig;
    public final Map<String, Session> sessions = new HashMap<>();
    public final Map<String, Token> tokens = new HashMap<>();
    /** hash lock value -> {channelId, userId (0 for a guest)}, for the chat server to check. */
    public final Map<String, long[]> hashLocks = new HashMap<>();
    /** userId -> verification code sent by forgotPassword. */
    public final Map<Long, String> verificationCodes = new HashMap<>();
    public final List<Map<String, Object>> feedback = new ArrayList<>();
    public final List<Map<String, Object>> invitations = new ArrayList<>();
    /** channelId -> messages posted with sendSocialStreamMessage / sendStatusUpdate. */
    public final Map<Long, List<Map<String, Object>>> socialMessages = new HashMap<>();

    private final SecureRandom random = new SecureRandom();
    private final String secret;

    private Store(Seed seed) {
        long now = now();
        users = seed.users;
        channels = seed.channels;
        videos = seed.videos;
        events = seed.events;
        categories = seed.categories;
        products = seed.products;
        remoteConfig = seed.remoteConfig;
        for (Channel c : channels) {
            c.createdAt = now - (long) (c.createdHoursAgo * 3600);
            c.lastBroadcastAt = c.live ? now - 600 : now - (long) (c.lastBroadcastHoursAgo * 3600);
            if (!c.live) c.viewers = 0;
        }
        for (Video v : videos) v.createdAt = now - (long) (v.createdHoursAgo * 3600);
        for (Channel c : channels) wholeNumbers(c.ads);
        for (Video v : videos) wholeNumbers(v.ads);
        for (Event e : events) e.start = now + (long) (e.startsInHours * 3600);
        secret = newId(16);
    }

    /** Gson reads every number of the ads' free-form entries as a double; whole ones become Longs. */
    private static void wholeNumbers(Ads ads) {
        if (ads == null) return;
        for (List<Map<String, Object>> list : List.of(ads.pre, ads.mid, ads.post)) {
            for (Map<String, Object> entry : list) {
                entry.replaceAll((k, v) -> v instanceof Double && (Double) v == Math.rint((Double) v) ? (Object) ((Double) v).longValue() : v);
            }
        }
    }

    public static Store load(Path dataFile) throws IOException {
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            return new Store(new Gson().fromJson(r, Seed.class));
        }
    }

    /** The seed file: system property stubs.server.data, else stubs/server/data.json above the working or class directory. */
    public static Path defaultDataFile() throws IOException {
        String prop = System.getProperty("stubs.server.data");
        if (prop != null) return Paths.get(prop);
        List<Path> starts = new ArrayList<>();
        starts.add(Paths.get("").toAbsolutePath());
        try {
            starts.add(Paths.get(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (URISyntaxException | RuntimeException ignored) {
        }
        for (Path start : starts) {
            for (Path p = start; p != null; p = p.getParent()) {
                Path candidate = p.resolve("stubs/server/data.json");
                if (Files.isRegularFile(candidate)) return candidate;
            }
        }
        throw new IOException("stubs/server/data.json not found; set -Dstubs.server.data=<file>");
    }

    public static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    // ---- lookups

    public User user(long id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    public User userByName(String name) {
        if (name == null) return null;
        for (User u : users) if (u.userName.equalsIgnoreCase(name)) return u;
        return null;
    }

    public User userByNameOrEmail(String s) {
        if (s == null) return null;
        for (User u : users) if (u.userName.equalsIgnoreCase(s) || s.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    public Channel channel(long id) {
        for (Channel c : channels) if (c.id == id) return c;
        return null;
    }

    public Video video(long id) {
        for (Video v : videos) if (v.id == id) return v;
        return null;
    }

    public Event event(long id) {
        for (Event e : events) if (e.id == id) return e;
        return null;
    }

    public List<Channel> channelsOf(User u) {
        List<Channel> out = new ArrayList<>();
        for (Channel c : channels) if (c.ownerId == u.id) out.add(c);
        return out;
    }

    public User owner(Channel c) {
        return user(c.ownerId);
    }

    public long followers(Channel c) {
        long n = 0;
        for (User u : users) if (u.following.contains(c.id)) n++;
        return n;
    }

    public long attenders(Event e) {
        long n = 0;
        for (User u : users) if (u.attending.contains(e.id)) n++;
        return n;
    }

    public long publicVideoCount(Channel c) {
        long n = 0;
        for (Video v : videos) if (v.channelId == c.id && !v.isPrivate) n++;
        return n;
    }

    // ---- sessions and tokens

    /** Returns the new session, or null when the name/e-mail and password don't match a user. */
    public Session login(String userNameOrEmail, String password) {
        User u = userByNameOrEmail(userNameOrEmail);
        if (u == null || password == null || !u.password.equals(password)) return null;
        Session s = new Session(newId(16), u.id, now() + SESSION_SECONDS);
        sessions.put(s.id, s);
        return s;
    }

    /** The user of a live session, or null for an unknown or expired one. */
    public User sessionUser(String sessionId) {
        Session s = sessionId == null ? null : sessions.get(sessionId);
        if (s == null) return null;
        if (s.expires < now()) {
            sessions.remove(sessionId);
            return null;
        }
        return user(s.userId);
    }

    public boolean refresh(String sessionId) {
        if (sessionUser(sessionId) == null) return false;
        sessions.get(sessionId).expires = now() + SESSION_SECONDS;
        return true;
    }

    public Token issueToken(long contentId, long userId) {
        Token t = new Token(newId(20), contentId, userId, now() + TOKEN_SECONDS);
        tokens.put(t.value, t);
        return t;
    }

    /** True when the token is live and issued for one of the given content ids. */
    public boolean tokenUnlocks(String token, long... contentIds) {
        Token t = token == null ? null : tokens.get(token);
        if (t == null || t.expires < now()) return false;
        for (long id : contentIds) if (t.userId == 0 && t.contentId == id) return true;
        return false;
    }

    public String hashLock(long channelId, User user, String rpin) {
        String value = sha256(secret + ':' + channelId + ':' + (user == null ? "guest" : user.id) + ':' + rpin).substring(0, 40);
        hashLocks.put(value, new long[] {channelId, user == null ? 0 : user.id});
        return value;
    }

    public String newId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public String newCode() {
        return String.format("%06d", random.nextInt(1_000_000));
    }

    public static <T> long nextId(List<T> list, ToLongFunction<T> id) {
        long max = 0;
        for (T t : list) max = Math.max(max, id.applyAsLong(t));
        return max + 1;
    }

    // ---- formats shared by the gateways

    /** "yyyy-MM-dd HH:mm:ss" in this machine's zone, as the client parses the media dates (GwMediaConverter). */
    public static String date(long epochSeconds) {
        return format(epochSeconds, TimeZone.getDefault());
    }

    /** "yyyy-MM-dd HH:mm:ss" in Pacific time, the gateway's zone, as the client parses its other dates (rgwDateToLong). */
    public static String datePst(long epochSeconds) {
        return format(epochSeconds, TimeZone.getTimeZone("America/Los_Angeles"));
    }

    private static String format(long epochSeconds, TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(zone);
        return f.format(new Date(epochSeconds * 1000L));
    }

    static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
