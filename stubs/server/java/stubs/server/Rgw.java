// Part of the local replacement of the app's servers, for development and tests: the RGW gateway
// methods ("Service.method"), shared by the JSON gateway (/json.php) and the AMF gateways
// (/gateway.php, /rgw/...amf). Every answer is computed from the Store and the request.
package stubs.server;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubs.server.Store.Ads;
import stubs.server.Store.Category;
import stubs.server.Store.Channel;
import stubs.server.Store.Event;
import stubs.server.Store.Session;
import stubs.server.Store.User;
import stubs.server.Store.Video;

/**
 * Answers are maps in the RgwResponse shape: {success, error{code,message}, errorTokens} plus the
 * fields of the call. Numbers are Long/Integer/Double, flags Boolean, dates "yyyy-MM-dd HH:mm:ss"
 * strings or epoch seconds where the client reads them so. Error codes are the ones the clients
 * map: "201" bad credentials / unknown user, "301" invalid fields, "303" wrong verification code,
 * "E_VALIDATION_FAILED", "E_SESSION" for an unknown or expired session.
 */
final class Rgw {

    /** One gateway call: its method name, its parameters and the base URL the client used. */
    static final class Call {
        final String method, base;
        final Map<String, Object> params;

        Call(String method, Map<String, Object> params, String base) {
            this.method = method;
            this.params = params;
            this.base = base;
        }

        String param(String k) {
            Object v = params.get(k);
            if (v instanceof List) v = ((List<?>) v).isEmpty() ? null : ((List<?>) v).get(0);
            if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
            return v == null ? null : v.toString();
        }

        long longParam(String k, long def) {
            String v = param(k);
            try {
                return v == null || v.isEmpty() ? def : (long) Double.parseDouble(v.replace(',', '.'));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        boolean boolParam(String k, boolean def) {
            String v = param(k);
            if (v == null) return def;
            v = v.toLowerCase(Locale.ROOT);
            return v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("on") || v.equals("enabled");
        }

        /** A list parameter: AMF array, repeated form field ("k" or "k[]"), or one comma separated string. */
        List<String> list(String k) {
            Object v = params.containsKey(k) ? params.get(k) : params.get(k + "[]");
            List<String> out = new ArrayList<>();
            if (v instanceof List) {
                for (Object o : (List<?>) v) if (o != null && !o.toString().trim().isEmpty()) out.add(o.toString().trim());
            } else if (v != null) {
                for (String t : v.toString().split(",")) if (!t.trim().isEmpty()) out.add(t.trim());
            }
            return out;
        }
    }

    /** Ends a call with an error answer. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        final Map<String, Object> tokens;

        Fail(String code, String message) {
            this(code, message, null);
        }

        Fail(String code, String message, Map<String, Object> tokens) {
            super(message);
            this.code = code;
            this.tokens = tokens;
        }
    }

    private final Server server;
    private final Store store;
    private final Map<String, Function<Call, Map<String, Object>>> methods = new LinkedHashMap<>();

    Rgw(Server server) {
        this.server = server;
        this.store = server.store();
        on("Broadcaster.loginMobile", this::login);
        on("Broadcaster.refreshSession", this::refreshSession);
        on("Broadcaster.getServer", this::getServer);
        on("Broadcaster.getChannelsBySessionId", this::channelsBySession);
        on("Broadcaster.getUserSettings", this::userSettings);
        on("Broadcaster.setBroadcastTitle", this::setBroadcastTitle);
        on("Broadcaster.setTagline", this::setTagline);
        on("Broadcaster.inviteByEmail", this::invite);
        on("Broadcaster.reportInvitations", this::invite);
        on("Broadcaster.sendStatusUpdate", this::statusUpdate);
        on("Velbedex.sendStatusUpdate", this::statusUpdate);
        on("Velbedex.sendSocialStreamMessage", this::socialStreamMessage);
        on("Velbedex.searchBroadcast", this::searchBroadcast);
        on("Velbedex.searchRecorded", this::searchRecorded);
        on("Velbedex.searchUpcoming", this::searchUpcoming);
        on("Velbedex.searchMedia", this::searchMedia);
        on("Velbedex.getUpcomingFeatured", this::upcomingFeatured);
        on("Velbedex.listFollowedChannels", this::followedChannels);
        on("Velbedex.listFollowedUpcoming", this::followedUpcoming);
        on("Velbedex.followUser", c -> follow(c, true));
        on("Velbedex.unfollowUser", c -> follow(c, false));
        on("Velbedex.unFollowUser", c -> follow(c, false));
        on("Velbedex.followEvent", c -> attend(c, true));
        on("Velbedex.unfollowEvent", c -> attend(c, false));
        on("Velbedex.isFollowedChannel", this::isFollowed);
        on("Velbedex.getChannelStatus", this::channelStatus);
        on("Velbedex.getShowProfile", this::showProfile);
        on("Velbedex.getEventProfile", this::eventProfile);
        on("Velbedex.getVideoInfo", this::videoInfo);
        on("Velbedex.getMediaByStreamId", this::mediaByStreamId);
        on("Velbedex.listChannelCategories", this::categories);
        on("Velbedex.createChannel", this::createChannel);
        on("Velbedex.registerUser", this::registerUser);
        on("Velbedex.forgotPassword", this::forgotPassword);
        on("Velbedex.changePassword", this::changePassword);
        on("Velbedex.registerMobileTosAccept", this::acceptTos);
        on("Velbedex.feedback", this::feedback);
        on("Channel.setPasswordLock", this::channelPasswordLock);
        on("Channel.setSocialFeatures", this::socialFeatures);
        on("Video.getAllByUser", this::videosOfUser);
        on("Video.dropVideo", this::dropVideo);
        on("Video.updateByUser", this::updateVideo);
        on("Video.getMainInfo", this::mainInfo);
        on("Video.setPasswordLock", this::videoPasswordLock);
        on("Viewer.getStream", this::getStream);
        on("Viewer.getAdverts", this::getAdverts);
        on("Purchase.getUserBenefits", this::benefits);
        on("Purchase.getPaymentHistory", c -> {
            user(c);
            return put(ok(), "payments", List.of());
        });
        on("Purchase.getProductList", c -> put(ok(), "products", store.products));
        on("Purchase.startAndroidMarketPurchase", c -> {
            user(c);
            throw new Fail("E_PURCHASE", "Purchases are not available on this server");
        });
        on("Purchase.checkPurchaseStatus", c -> {
            user(c);
            return put(ok(), "status", "unpaid");
        });
    }

    private void on(String method, Function<Call, Map<String, Object>> f) {
        methods.put(method, f);
    }

    /** Runs one call under the store's lock and always returns an answer map. */
    Map<String, Object> call(Call c) {
        Function<Call, Map<String, Object>> f = methods.get(c.method);
        try {
            if (f == null) throw new Fail("E_UNKNOWN_METHOD", "Unknown method " + c.method);
            synchronized (store) {
                return f.apply(c);
            }
        } catch (Fail e) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("success", false);
            m.put("error", err(e.code, e.getMessage()));
            if (e.tokens != null) {
                m.put("errorTokens", e.tokens);
                m.put("errors", e.tokens);
            }
            return m;
        }
    }

    // ---- session and account

    private Map<String, Object> login(Call c) {
        Session s = store.login(c.param("userName") != null ? c.param("userName") : c.param("email"), c.param("password"));
        if (s == null) throw new Fail("201", "Invalid user name or password");
        User u = store.user(s.userId);
        Map<String, Object> m = ok();
        m.put("sessionId", s.id);
        m.put("userId", u.id);
        m.put("userName", u.userName);
        m.put("displayName", u.displayName);
        m.put("fullName", u.fullName);
        m.put("email", u.email);
        m.put("profilePicture", Rest.img(c.base, "user-" + u.id, 90, 90));
        m.put("accountType", u.accountType);
        m.put("benefits", u.benefits);
        m.put("isRecurring", false);
        m.put("isCanceled", false);
        m.put("channels", store.channelsOf(u).stream().map(ch -> userChannel(c, ch)).collect(Collectors.toList()));
        m.put("update", "");
        m.put("isPostingToFacebookEnabled", false);
        m.put("isUploadingToYoutubeEnabled", false);
        m.put("isTosAcceptNeeded", !u.tosAccepted);
        return m;
    }

    private Map<String, Object> refreshSession(Call c) {
        if (!store.refresh(c.param("sessionId"))) throw sessionFail();
        return ok();
    }

    private Map<String, Object> userSettings(Call c) {
        user(c);
        Map<String, Object> m = ok();
        m.put("isPostingToFacebookEnabled", false);
        m.put("isUploadingToYoutubeEnabled", false);
        return m;
    }

    private Map<String, Object> benefits(Call c) {
        User u = user(c);
        Map<String, Object> m = ok();
        m.put("accountType", u.accountType);
        m.put("benefits", u.benefits);
        m.put("isRecurring", false);
        m.put("isCanceled", false);
        return m;
    }

    private Map<String, Object> registerUser(Call c) {
        Captcha.check(c);
        String email = c.param("email"), password = c.param("password");
        Map<String, Object> tokens = new LinkedHashMap<>();
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) tokens.put("email", "invalid");
        else if (store.userByNameOrEmail(email) != null) tokens.put("email", "taken");
        if (!tokens.isEmpty()) throw new Fail("301", "Invalid registration fields", tokens);
        if (password == null || password.length() < 6) {
            throw new Fail("E_VALIDATION_FAILED", "Password must be at least 6 characters", Map.of("password", "short"));
        }
        String name = email.substring(0, email.indexOf('@')).replaceAll("[^A-Za-z0-9_]", "");
        String userName = name;
        for (int i = 2; store.userByName(userName) != null; i++) userName = name + i;
        User u = new User();
        u.id = Store.nextId(store.users, x -> x.id);
        u.userName = userName;
        u.displayName = userName;
        u.fullName = userName;
        u.email = email;
        u.password = password;
        store.users.add(u);
        Map<String, Object> m = ok();
        m.put("userName", userName);
        return m;
    }

    private Map<String, Object> forgotPassword(Call c) {
        Captcha.check(c);
        User u = store.userByNameOrEmail(c.param("email"));
        if (u == null) u = store.userByNameOrEmail(c.param("userName"));
        if (u == null) throw new Fail("201", "Unknown user name or e-mail");
        String code = store.newCode();
        store.verificationCodes.put(u.id, code);
        System.out.println("[stub-server] verification code for " + u.userName + " <" + u.email + ">: " + code);
        return ok();
    }

    private Map<String, Object> changePassword(Call c) {
        User u = store.userByNameOrEmail(c.param("email"));
        if (u == null) throw new Fail("201", "Unknown user name or e-mail");
        String code = store.verificationCodes.get(u.id);
        if (code == null || !code.equals(c.param("verificationCode"))) throw new Fail("303", "Wrong verification code");
        String password = c.param("password");
        if (password == null || password.length() < 6) throw new Fail("E_VALIDATION_FAILED", "Password must be at least 6 characters");
        u.password = password;
        store.verificationCodes.remove(u.id);
        return ok();
    }

    private Map<String, Object> acceptTos(Call c) {
        user(c).tosAccepted = true;
        return ok();
    }

    private Map<String, Object> feedback(Call c) {
        Map<String, Object> entry = new LinkedHashMap<>(c.params);
        entry.put("receivedAt", Store.now());
        store.feedback.add(entry);
        return ok();
    }

    // ---- broadcaster

    private Map<String, Object> getServer(Call c) {
        User u = user(c);
        Channel ch = store.channel(c.longParam("channelCode", -1));
        if (ch == null || ch.ownerId != u.id) throw new Fail("E_SESSION", "Channel is not one of the session user's channels");
        return put(ok(), "serverUrl", rtmpUrl());
    }

    private Map<String, Object> channelsBySession(Call c) {
        User u = user(c);
        return put(ok(), "channels", store.channelsOf(u).stream().map(ch -> userChannel(c, ch)).collect(Collectors.toList()));
    }

    private Map<String, Object> setBroadcastTitle(Call c) {
        Channel ch = ownChannel(c, c.longParam("channelId", -1));
        String title = c.param("title");
        if (title == null || title.trim().isEmpty()) throw new Fail("301", "Title is empty", Map.of("title", "empty"));
        ch.title = title.trim();
        return ok();
    }

    private Map<String, Object> setTagline(Call c) {
        Channel ch = ownChannel(c, c.longParam("channelCode", c.longParam("channelId", -1)));
        ch.tagline = c.param("tagline") == null ? "" : c.param("tagline");
        return ok();
    }

    private Map<String, Object> invite(Call c) {
        User u = user(c);
        Map<String, Object> invitation = new LinkedHashMap<>(c.params);
        invitation.remove("sessionId");
        invitation.put("userId", u.id);
        invitation.put("at", Store.now());
        store.invitations.add(invitation);
        return ok();
    }

    /**
     * Broadcaster.sendStatusUpdate names its networks in a list beside the session id;
     * Velbedex.sendStatusUpdate sends an object of networks, with the session id hidden (as
     * SocialGateway hides it) in networks.velbedex.sessionId.
     */
    private Map<String, Object> statusUpdate(Call c) {
        Map<?, ?> networks = c.params.get("networks") instanceof Map ? (Map<?, ?>) c.params.get("networks") : Map.of();
        Object hidden = networks.get("velbedex") instanceof Map ? ((Map<?, ?>) networks.get("velbedex")).get("sessionId") : null;
        User u = c.param("sessionId") != null ? user(c) : hidden != null ? hiddenSessionUser(hidden) : null;
        String message = c.param("message");
        if (message == null || message.isEmpty()) throw new Fail("301", "Message is empty", Map.of("message", "empty"));
        List<String> names = networks.isEmpty() ? c.list("networks") : networks.keySet().stream().map(Object::toString).collect(Collectors.toList());
        if (u != null) for (Channel ch : store.channelsOf(u)) socialPost(ch, u, message, names);
        return ok();
    }

    /** The user of the session whose id, hidden as the app hides it, is the given one. */
    private User hiddenSessionUser(Object hidden) {
        User u = store.sessionUser(store.sessions.keySet().stream().filter(id -> hide(id).equals(hidden)).findFirst().orElse(null));
        if (u == null) throw sessionFail();
        return u;
    }

    /** As SocialGateway.createAccessToken: RC4 under the app's gateway key, Base64 without '+', '/' and '='. */
    private static String hide(String s) {
        try {
            byte[] key = HexFormat.of().parseHex("9cc78a888dbea8ad9ecdaab4");
            for (int i = 0; i < key.length; i++) key[i] ^= 0xff;
            Cipher rc4 = Cipher.getInstance("ARCFOUR");
            rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
            return Base64.getEncoder().encodeToString(rc4.doFinal(s.getBytes())).replaceAll("[+/=]", "");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> socialStreamMessage(Call c) {
        User u = user(c);
        Channel ch = channel(c.longParam("channelId", -1));
        String message = c.param("message");
        if (message == null || message.isEmpty()) throw new Fail("301", "Message is empty", Map.of("message", "empty"));
        if (!ch.socialStream) throw new Fail("E_SOCIAL_STREAM", "Social stream is off on this channel");
        Map<String, Object> networks = new LinkedHashMap<>(c.params);
        for (String k : List.of("channelId", "message", "sessionId", "userName", "appType", "appVersion", "appFlavor", "brandId", "deviceOS", "locale")) networks.remove(k);
        socialPost(ch, u, ch.socialPrefix + message + ch.socialSuffix, new ArrayList<>(networks.keySet()));
        return ok();
    }

    private void socialPost(Channel ch, User u, String message, List<String> networks) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("userId", u.id);
        msg.put("userName", u.userName);
        msg.put("displayName", u.displayName);
        msg.put("message", message);
        msg.put("networks", networks);
        msg.put("createdAt", Store.now());
        store.socialMessages.computeIfAbsent(ch.id, k -> new ArrayList<>()).add(msg);
    }

    private Map<String, Object> channelPasswordLock(Call c) {
        Channel ch = ownChannel(c, c.longParam("channelId", -1));
        String pw = c.param("password");
        ch.password = pw == null || pw.isEmpty() ? null : pw;
        return ok();
    }

    private Map<String, Object> socialFeatures(Call c) {
        Channel ch = ownChannel(c, c.longParam("channelId", -1));
        if (c.param("chat") != null) ch.chat = c.boolParam("chat", ch.chat);
        if (c.param("socialstream") != null) ch.socialStream = c.boolParam("socialstream", ch.socialStream);
        Map<String, Object> m = ok();
        m.put("socialStream", ch.socialStream ? "enabled" : "disabled");
        if (ch.chat) m.put("chat", map("room", room(ch), "ircserver", server.settings().chatHost));
        return m;
    }

    // ---- lists

    private Map<String, Object> searchBroadcast(Call c) {
        User viewer = optionalUser(c);
        boolean includeOffline = c.boolParam("includeOffline", false), locked = c.boolParam("listPwProtected", false);
        boolean featured = "featured".equalsIgnoreCase(c.param("filter"));
        String text = c.param("tag"), category = c.param("category");
        List<Channel> found = store.channels.stream()
                .filter(ch -> (ch.live || includeOffline) && (locked || ch.password == null) && (!featured || ch.featured))
                .filter(ch -> inCategory(ch.category, category) && score(text, ch) > 0)
                .sorted(channelOrder(c.param("order"), text)).collect(Collectors.toList());
        return paged(c, "channels", found, ch -> gwChannel(c, ch, viewer));
    }

    private Map<String, Object> searchRecorded(Call c) {
        String text = c.param("tag"), category = c.param("category");
        long channelId = c.longParam("channelId", 0);
        boolean featured = "featured".equalsIgnoreCase(c.param("filter"));
        String order = c.param("order") == null ? "most-popular" : c.param("order");
        long window = order.endsWith("-day") ? 86400 : order.endsWith("-week") ? 7 * 86400 : order.endsWith("-month") ? 30 * 86400 : 0;
        List<Video> found = store.videos.stream()
                .filter(v -> visible(v) && (channelId == 0 || v.channelId == channelId) && (!featured || v.featured))
                .filter(v -> window == 0 || v.createdAt >= Store.now() - window)
                .filter(v -> inCategory(store.channel(v.channelId).category, category) && score(text, v) > 0)
                .sorted(videoOrder(order)).collect(Collectors.toList());
        return paged(c, "recordeds", found, v -> gwVideo(c, v));
    }

    private Map<String, Object> searchUpcoming(Call c) {
        User viewer = optionalUser(c);
        String text = c.param("tag"), category = c.param("category");
        long channelId = c.longParam("channelId", 0);
        boolean featured = "featured".equalsIgnoreCase(c.param("filter"));
        List<Event> found = upcoming(e -> (channelId == 0 || e.channelId == channelId) && (!featured || e.featured)
                && inCategory(store.channel(e.channelId).category, category) && score(text, e) > 0);
        found.sort(eventOrder(c.param("order")));
        return paged(c, "upcoming", found, e -> gwEvent(c, e, viewer));
    }

    private Map<String, Object> searchMedia(Call c) {
        boolean includeOffline = c.boolParam("includeOffline", false);
        String text = c.param("tag"), category = c.param("category");
        List<Object> found = new ArrayList<>();
        for (Channel ch : store.channels) {
            if ((ch.live || includeOffline) && ch.password == null && inCategory(ch.category, category) && score(text, ch) > 0) found.add(ch);
        }
        for (Video v : store.videos) {
            if (visible(v) && inCategory(store.channel(v.channelId).category, category) && score(text, v) > 0) found.add(v);
        }
        found.sort(Comparator.comparingLong((Object o) -> o instanceof Channel ? ((Channel) o).totalViews : ((Video) o).views).reversed());
        return paged(c, "medias", found, o -> gwMedia(c, o));
    }

    private Map<String, Object> upcomingFeatured(Call c) {
        User viewer = optionalUser(c);
        String category = c.param("categoryId") != null ? c.param("categoryId") : c.param("category");
        List<Event> found = upcoming(e -> e.featured && inCategory(store.channel(e.channelId).category, category));
        found.sort(Comparator.comparingLong(e -> e.start));
        return paged(c, "upcoming", found, e -> gwEvent(c, e, viewer));
    }

    private Map<String, Object> followedChannels(Call c) {
        User u = user(c);
        boolean locked = c.boolParam("includePasswordProtected", true);
        List<Channel> found = store.channels.stream().filter(ch -> u.following.contains(ch.id) && (locked || ch.password == null))
                .sorted(Comparator.comparing((Channel ch) -> !ch.live).thenComparing(ch -> ch.title.toLowerCase(Locale.ROOT)))
                .collect(Collectors.toList());
        return paged(c, "channels", found, ch -> gwChannel(c, ch, u));
    }

    private Map<String, Object> followedUpcoming(Call c) {
        User u = user(c);
        List<Event> found = upcoming(e -> u.attending.contains(e.id) || u.following.contains(e.channelId));
        found.sort(Comparator.comparingLong(e -> e.start));
        return paged(c, "upcoming", found, e -> gwEvent(c, e, u));
    }

    private Map<String, Object> categories(Call c) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Category cat : store.categories) list.add(map("urlid", cat.urlid, "name", cat.name, "depth", cat.depth));
        return put(ok(), "categories", list);
    }

    // ---- follow

    private Map<String, Object> follow(Call c, boolean on) {
        User u = user(c);
        Channel ch = channel(c.longParam("channelId", -1));
        if (on) u.following.add(ch.id);
        else u.following.remove(ch.id);
        return put(ok(), "channelId", ch.id);
    }

    private Map<String, Object> attend(Call c, boolean on) {
        User u = user(c);
        Event e = store.event(c.longParam("eventId", -1));
        if (e == null) throw new Fail("E_NOT_FOUND", "No such event");
        if (on) u.attending.add(e.id);
        else u.attending.remove(e.id);
        return put(ok(), "eventId", e.id);
    }

    private Map<String, Object> isFollowed(Call c) {
        User u = user(c);
        return put(ok(), "followed", u.following.contains(channel(c.longParam("channelId", -1)).id));
    }

    // ---- single items

    private Map<String, Object> channelStatus(Call c) {
        return put(ok(), "status", channel(c.longParam("channelId", -1)).live ? "online" : "offline");
    }

    private Map<String, Object> showProfile(Call c) {
        Channel ch = channel(c.longParam("channelId", -1));
        return put(ok(), "channel", gwChannel(c, ch, optionalUser(c)));
    }

    private Map<String, Object> eventProfile(Call c) {
        Event e = store.event(c.longParam("eventId", -1));
        if (e == null) throw new Fail("E_NOT_FOUND", "No such event");
        Map<String, Object> event = gwEvent(c, e, optionalUser(c));
        event.put("textOnlyDescription", e.description);
        return put(ok(), "event", event);
    }

    private Map<String, Object> videoInfo(Call c) {
        Video v = store.video(c.longParam("videoId", -1));
        if (v == null || v.isPrivate) throw new Fail("E_NOT_FOUND", "No such video");
        Map<String, Object> video = gwVideo(c, v);
        video.put("videoDate", Store.datePst(v.createdAt));
        return put(ok(), "video", video);
    }

    private Map<String, Object> mediaByStreamId(Call c) {
        long streamId = c.longParam("streamId", -1);
        for (Channel ch : store.channels) if (ch.streamId == streamId && ch.live) return put(put(ok(), "id", ch.id), "type", "live");
        for (Video v : store.videos) if (v.streamId == streamId) return put(put(ok(), "id", v.id), "type", "video");
        throw new Fail("E_NOT_FOUND", "No media for stream " + streamId);
    }

    private Map<String, Object> createChannel(Call c) {
        User u = user(c);
        String title = c.param("channelTitle");
        if (title == null || title.trim().isEmpty()) throw new Fail("301", "Channel title is empty", Map.of("channelTitle", "empty"));
        title = title.trim();
        String slug = title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        for (Channel other : store.channels) {
            if (other.title.equalsIgnoreCase(title) || other.url.equals(slug)) throw new Fail("301", "Channel title is taken", Map.of("channelTitle", "taken"));
        }
        Channel ch = new Channel();
        ch.id = Store.nextId(store.channels, x -> x.id);
        ch.ownerId = u.id;
        ch.title = title;
        ch.url = slug.isEmpty() ? "channel-" + ch.id : slug;
        ch.description = "";
        ch.category = "entertainment";
        ch.streamId = ch.id * 100;
        ch.components.add("irc_chat");
        ch.createdAt = Store.now();
        store.channels.add(ch);
        return put(ok(), "channel", map("channelId", String.valueOf(ch.id)));
    }

    // ---- own videos

    private Map<String, Object> videosOfUser(Call c) {
        User u = user(c);
        long channelId = c.longParam("channel", 0);
        if (channelId != 0) ownChannel(c, channelId);
        boolean showPrivate = c.boolParam("showPrivateVideos", true);
        List<Video> found = store.videos.stream()
                .filter(v -> store.channel(v.channelId).ownerId == u.id && (channelId == 0 || v.channelId == channelId) && (showPrivate || !v.isPrivate))
                .sorted(Comparator.comparingLong((Video v) -> v.createdAt).reversed()).collect(Collectors.toList());
        long limit = c.longParam("limit", c.longParam("itemPerPage", 20));
        Map<String, Object> m = ok();
        m.put("videos", page(found, c.longParam("page", 1), limit).stream().map(v -> gwVideo(c, v)).collect(Collectors.toList()));
        m.put("numberOfAllVideo", found.size());
        return m;
    }

    private Map<String, Object> dropVideo(Call c) {
        store.videos.remove(ownVideo(c, false));
        return ok();
    }

    private Map<String, Object> updateVideo(Call c) {
        Video v = ownVideo(c, true);
        if (c.param("title") != null) v.title = c.param("title");
        if (c.param("description") != null) v.description = c.param("description");
        v.isPrivate = c.boolParam("isPrivate", v.isPrivate);
        v.tags = c.list("tags");
        return put(ok(), "videoId", v.id);
    }

    private Map<String, Object> mainInfo(Call c) {
        Video v = ownVideo(c, false);
        Map<String, Object> m = ok();
        m.put("siteUrl", c.base + "/v/" + v.id);
        m.put("videoId", v.id);
        m.put("fileSize", v.fileSize);
        m.put("duration", v.length);
        return m;
    }

    private Map<String, Object> videoPasswordLock(Call c) {
        Video v = ownVideo(c, false);
        String pw = c.param("password");
        v.password = pw == null || pw.isEmpty() ? null : pw;
        return ok();
    }

    /**
     * The session user's video named by videoId or by file name (videoFileName / fileName). With
     * create set, an unknown file name is a recording just made: it becomes a new video on the
     * user's live channel (else the first one).
     */
    private Video ownVideo(Call c, boolean create) {
        User u = user(c);
        long id = c.longParam("videoId", 0);
        String file = c.param("videoFileName") != null ? c.param("videoFileName") : c.param("fileName");
        for (Video v : store.videos) {
            if ((id != 0 && v.id == id) || (id == 0 && file != null && file.equals(v.fileName))) {
                if (store.channel(v.channelId).ownerId != u.id) throw new Fail("E_ACCESS", "Not the session user's video");
                return v;
            }
        }
        List<Channel> own = store.channelsOf(u);
        if (!create || id != 0 || file == null || own.isEmpty()) throw new Fail("E_NOT_FOUND", "No such video");
        Video v = new Video();
        v.id = Store.nextId(store.videos, x -> x.id);
        v.channelId = own.stream().filter(ch -> ch.live).findFirst().orElse(own.get(0)).id;
        v.streamId = store.channel(v.channelId).streamId;
        v.fileName = file;
        v.title = file;
        v.createdAt = Store.now();
        store.videos.add(v);
        return v;
    }

    // ---- viewer

    private Map<String, Object> getStream(Call c) {
        Channel ch = channel(c.longParam("channelCode", c.longParam("channelId", -1)));
        Map<String, Object> m = ok();
        m.put("chatEnabled", ch.chat);
        m.put("socialStreamEnabled", ch.socialStream);
        m.put("shortenedUrl", c.base + "/c/" + ch.id);
        if (ch.chat) m.put("chat", map("server", server.settings().chatHost, "roomName", room(ch)));
        if (ch.socialStream) m.put("socialStreamSettings", map("prefix", ch.socialPrefix, "suffix", ch.socialSuffix));
        return m;
    }

    private Map<String, Object> getAdverts(Call c) {
        String type = c.param("mediaType");
        long id = c.longParam("mediaId", -1);
        Ads ads;
        String title, description, url, category;
        List<String> keywords;
        if ("channel".equals(type)) {
            Channel ch = channel(id);
            ads = ch.ads;
            title = ch.title;
            description = ch.description;
            url = c.base + "/channel/" + ch.url;
            category = ch.category;
            keywords = ch.tags;
        } else if ("recorded".equals(type) || "video".equals(type)) {
            Video v = store.video(id);
            if (v == null) throw new Fail("E_NOT_FOUND", "No such video");
            Channel ch = store.channel(v.channelId);
            ads = v.ads != null ? v.ads : ch.ads;
            title = v.title;
            description = v.description;
            url = c.base + "/v/" + v.id;
            category = ch.category;
            keywords = v.tags;
        } else {
            throw new Fail("301", "Unknown media type", Map.of("mediaType", String.valueOf(type)));
        }
        Map<String, Object> m = ok();
        if (ads == null) return m; // no "ads" key: the content carries none
        Map<String, Object> info = map("id", String.valueOf(id), "title", title, "description", description, "url", url);
        info.put("rating", 0);
        info.put("categoryIds", map("main", String.valueOf(Vast.categoryId(store, category)), "sub", "0"));
        info.put("categories", List.of(category));
        info.put("keywords", keywords);
        String kind = "channel".equals(type) ? "channel" : "recorded";
        Map<String, Object> a = map("pre", Vast.withUrls(c.base, kind, id, "pre", ads.pre), "mid", Vast.withUrls(c.base, kind, id, "mid", ads.mid),
                "post", Vast.withUrls(c.base, kind, id, "post", ads.post));
        a.put("info", info);
        m.put("ads", a);
        return m;
    }

    // ---- shapes

    private Map<String, Object> userChannel(Call c, Channel ch) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", ch.id);
        m.put("channelId", ch.id);
        m.put("channelCode", String.valueOf(ch.id));
        m.put("title", ch.title);
        m.put("description", ch.description);
        m.put("picture", Rest.img(c.base, "channel-" + ch.id, 640, 360));
        m.put("thumbnail", Rest.img(c.base, "channel-" + ch.id, 120, 90));
        m.put("ircRoomName", room(ch));
        m.put("ircServer", server.settings().chatHost);
        m.put("room", room(ch));
        m.put("ircserver", server.settings().chatHost);
        m.put("rtmpUrl", rtmpUrl());
        m.put("tinyUrl", c.base + "/c/" + ch.id);
        m.put("url", c.base + "/channel/" + ch.url);
        m.put("socialStreamEnabled", ch.socialStream);
        m.put("isVerizon", false);
        m.put("socialChatSettings", map("prefix", ch.socialPrefix, "suffix", ch.socialSuffix));
        return m;
    }

    private Map<String, Object> gwChannel(Call c, Channel ch, User viewer) {
        User owner = store.owner(ch);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("channelId", ch.id);
        m.put("channelTitle", ch.title);
        m.put("broadcasterName", owner.userName);
        m.put("broadcasterAvatarUrl", Rest.img(c.base, "user-" + owner.id, 90, 90));
        m.put("tagline", ch.tagline);
        m.put("textOnlyDescription", ch.description);
        m.put("category", ch.category);
        m.put("status", ch.live ? "live" : "offline");
        m.put("islive", ch.live ? "1" : "0");
        m.put("statusOfChat", ch.chat ? "enabled" : "disabled");
        m.put("statusOfSocialStream", ch.socialStream ? "enabled" : "disabled");
        m.put("viewerNumber", ch.live ? ch.viewers : 0L);
        m.put("totalViewerNumber", ch.totalViews);
        long followers = store.followers(ch);
        m.put("followerNumber", followers);
        m.put("crowdSize", (double) followers);
        m.put("thumbnailUrl", Rest.img(c.base, "channel-" + ch.id, 320, 180));
        m.put("channelThumbnails", List.of(thumb(c, "channel-" + ch.id, 320, 180), thumb(c, "channel-" + ch.id, 640, 360)));
        m.put("liveHttpUrl", c.base + "/hls/" + ch.id + "/index.m3u8");
        m.put("tinyUrl", c.base + "/c/" + ch.id);
        m.put("startDate", Store.datePst(ch.lastBroadcastAt));
        m.put("streamId", String.valueOf(ch.streamId));
        m.put("isFeatured", ch.featured);
        m.put("isGeoLocked", false);
        m.put("is3d", false);
        m.put("followed", viewer != null && viewer.following.contains(ch.id));
        return m;
    }

    private Map<String, Object> gwVideo(Call c, Video v) {
        Channel ch = store.channel(v.channelId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("videoId", v.id);
        m.put("videoTitle", v.title);
        m.put("title", v.title);
        m.put("description", v.description);
        m.put("channelId", ch.id);
        m.put("channelCode", String.valueOf(ch.id));
        m.put("channelTitle", ch.title);
        m.put("broadcasterName", store.owner(ch).userName);
        m.put("thumbnailUrl", Rest.img(c.base, "video-" + v.id, 320, 180));
        m.put("videoDate", v.createdAt);
        m.put("recordedAt", Store.datePst(v.createdAt));
        m.put("totalViewerNumber", v.views);
        m.put("numberOfViews", v.views);
        m.put("duration", v.length);
        m.put("liveHttpUrl", c.base + "/vod/" + v.id + "/index.m3u8");
        m.put("tinyUrl", c.base + "/v/" + v.id);
        m.put("fileName", v.fileName == null ? "" : v.fileName);
        m.put("streamId", String.valueOf(v.streamId));
        m.put("isPrivate", v.isPrivate);
        m.put("isFeatured", v.featured);
        m.put("is3d", false);
        m.put("password", v.password == null ? "" : v.password);
        m.put("tags", v.tags);
        return m;
    }

    private Map<String, Object> gwEvent(Call c, Event e, User viewer) {
        Channel ch = store.channel(e.channelId);
        User owner = store.owner(ch);
        boolean attending = viewer != null && viewer.attending.contains(e.id);
        long attenders = store.attenders(e);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("eventId", e.id);
        m.put("eventTitle", e.title);
        m.put("rawEventTitle", e.title);
        m.put("eventDescription", e.description);
        m.put("eventStartPst", Store.datePst(e.start));
        m.put("eventStartUtcTs", e.start);
        m.put("eventLength", e.length);
        m.put("eventIsFeatured", e.featured);
        m.put("isFeatured", e.featured);
        m.put("eventFollower", attenders);
        m.put("eventAttender", attenders);
        m.put("eventAttending", attending);
        m.put("followed", attending);
        m.put("userId", owner.id);
        m.put("userName", owner.userName);
        m.put("userFullname", owner.fullName);
        m.put("channelId", ch.id);
        m.put("channelTitle", ch.title);
        m.put("channelIsLive", ch.live);
        m.put("channelIsFeatured", ch.featured);
        m.put("channelUrl", c.base + "/channel/" + ch.url);
        m.put("channelPicture", Rest.img(c.base, "channel-" + ch.id, 320, 180));
        m.put("channelPictureFeatured", Rest.img(c.base, "channel-" + ch.id, 640, 360));
        m.put("thumbnailUrl", Rest.img(c.base, "channel-" + ch.id, 320, 180));
        m.put("tinyUrl", c.base + "/e/" + e.id);
        m.put("statusOfChat", ch.chat);
        m.put("statusOfSocialStream", ch.socialStream);
        return m;
    }

    private Map<String, Object> gwMedia(Call c, Object o) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (o instanceof Channel) {
            Channel ch = (Channel) o;
            m.put("mediaType", "channel");
            m.put("mediaId", ch.id);
            m.put("title", ch.title);
            m.put("createdAt", Store.date(ch.createdAt));
            m.put("thumbnailUrl", Rest.img(c.base, "channel-" + ch.id, 320, 180));
            m.put("tinyUrl", c.base + "/c/" + ch.id);
            if (ch.live) m.put("startedAt", Store.date(ch.lastBroadcastAt));
            m.put("liveViews", ch.live ? ch.viewers : 0L);
            m.put("totalViews", ch.totalViews);
            m.put("status", ch.live ? "LIVE" : "OFFLINE");
        } else {
            Video v = (Video) o;
            m.put("mediaType", "video");
            m.put("mediaId", v.id);
            m.put("title", v.title);
            m.put("createdAt", Store.date(v.createdAt));
            m.put("thumbnailUrl", Rest.img(c.base, "video-" + v.id, 320, 180));
            m.put("tinyUrl", c.base + "/v/" + v.id);
            m.put("videoLength", v.length);
            m.put("totalViews", v.views);
        }
        return m;
    }

    private static Map<String, Object> thumb(Call c, String name, int w, int h) {
        return map("url", Rest.img(c.base, name, w, h), "width", w, "height", h);
    }

    // ---- search helpers

    private List<Event> upcoming(Predicate<Event> p) {
        long now = Store.now();
        return store.events.stream().filter(e -> e.start + e.length > now && p.test(e)).collect(Collectors.toList());
    }

    private boolean visible(Video v) {
        return !v.isPrivate && v.password == null && store.channel(v.channelId).password == null;
    }

    /** "all", empty and absent match every category; otherwise the urlid or the name must match. */
    private boolean inCategory(String contentCategory, String wanted) {
        if (wanted == null || wanted.isEmpty() || wanted.equalsIgnoreCase("all")) return true;
        if (wanted.equalsIgnoreCase(contentCategory)) return true;
        for (Category cat : store.categories) {
            if (cat.urlid.equalsIgnoreCase(contentCategory) && cat.name.equalsIgnoreCase(wanted)) return true;
        }
        return false;
    }

    /** 1 when there is no search text; otherwise a relevance score, 0 for no match. */
    private int score(String text, Object o) {
        if (text == null || text.trim().isEmpty()) return 1;
        String t = text.trim().toLowerCase(Locale.ROOT);
        String title, rest;
        List<String> tags;
        if (o instanceof Channel) {
            Channel ch = (Channel) o;
            title = ch.title;
            tags = ch.tags;
            rest = ch.description + ' ' + ch.tagline + ' ' + ch.category + ' ' + store.owner(ch).userName;
        } else if (o instanceof Video) {
            Video v = (Video) o;
            Channel ch = store.channel(v.channelId);
            title = v.title;
            tags = v.tags;
            rest = v.description + ' ' + ch.title + ' ' + store.owner(ch).userName;
        } else {
            Event e = (Event) o;
            title = e.title;
            tags = List.of();
            rest = e.description + ' ' + store.channel(e.channelId).title;
        }
        int s = 0;
        if (title.toLowerCase(Locale.ROOT).contains(t)) s += 3;
        for (String tag : tags) if (tag.toLowerCase(Locale.ROOT).contains(t)) s += 2;
        if (rest.toLowerCase(Locale.ROOT).contains(t)) s += 1;
        return s;
    }

    private Comparator<Channel> channelOrder(String order, String text) {
        Comparator<Channel> popular = Comparator.comparingLong((Channel ch) -> ch.live ? ch.viewers : 0L).thenComparingLong(ch -> ch.totalViews);
        if (order == null) order = "most-popular";
        switch (order) {
            case "least-popular": return popular;
            case "most-recent": return Comparator.comparingLong((Channel ch) -> ch.lastBroadcastAt).reversed();
            case "least-recent": return Comparator.comparingLong(ch -> ch.lastBroadcastAt);
            case "most-relevant":
            case "predictive-search": return Comparator.comparingInt((Channel ch) -> score(text, ch)).thenComparing(popular).reversed();
            default:
                if (order.startsWith("most-views-all")) return Comparator.comparingLong((Channel ch) -> ch.totalViews).reversed();
                return popular.reversed();
        }
    }

    private static Comparator<Video> videoOrder(String order) {
        switch (order) {
            case "least-popular": return Comparator.comparingLong(v -> v.views);
            case "most-recent": return Comparator.comparingLong((Video v) -> v.createdAt).reversed();
            case "least-recent": return Comparator.comparingLong(v -> v.createdAt);
            default: return Comparator.comparingLong((Video v) -> v.views).reversed();
        }
    }

    private Comparator<Event> eventOrder(String order) {
        Comparator<Event> soonest = Comparator.comparingLong(e -> e.start);
        if (order == null || order.equals("soonest")) return soonest;
        Comparator<Event> attending = Comparator.comparingLong(store::attenders);
        return order.equals("least-attending") ? attending.thenComparing(soonest) : attending.reversed().thenComparing(soonest);
    }

    /** One page (1-based "page", "limit" items) under key, with "total"; past the end the list is empty. */
    private static <T> Map<String, Object> paged(Call c, String key, List<T> all, Function<T, Map<String, Object>> shape) {
        Map<String, Object> m = ok();
        m.put("total", all.size());
        m.put(key, page(all, c.longParam("page", 1), c.longParam("limit", 20)).stream().map(shape).collect(Collectors.toList()));
        return m;
    }

    static <T> List<T> page(List<T> all, long page, long limit) {
        if (limit < 1) limit = 20;
        long from = Math.max(0, (page < 1 ? 0 : page - 1) * limit);
        if (from >= all.size()) return List.of();
        return all.subList((int) from, (int) Math.min(all.size(), from + limit));
    }

    // ---- small helpers

    private String rtmpUrl() {
        return "rtmp://" + server.settings().rtmpHost + ":" + server.settings().rtmpPort + "/live";
    }

    private static String room(Channel ch) {
        return "#" + ch.url;
    }

    private User user(Call c) {
        User u = store.sessionUser(c.param("sessionId"));
        if (u == null) throw sessionFail();
        return u;
    }

    /** The session's user, or null for calls that also serve guests (a bad session counts as guest). */
    private User optionalUser(Call c) {
        return store.sessionUser(c.param("sessionId"));
    }

    private Channel channel(long id) {
        Channel ch = store.channel(id);
        if (ch == null) throw new Fail("E_NOT_FOUND", "No such channel " + id);
        return ch;
    }

    private Channel ownChannel(Call c, long id) {
        User u = user(c);
        Channel ch = channel(id);
        if (ch.ownerId != u.id) throw new Fail("E_ACCESS", "Not the session user's channel");
        return ch;
    }

    private static Fail sessionFail() {
        return new Fail("E_SESSION", "Invalid or expired session");
    }

    private static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        return m;
    }

    private static Map<String, Object> err(String code, String message) {
        return map("code", code, "message", message);
    }

    private static Map<String, Object> put(Map<String, Object> m, String k, Object v) {
        m.put(k, v);
        return m;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
