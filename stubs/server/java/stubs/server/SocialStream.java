// Part of the local replacement of the app's servers, for development and tests: the social stream
// poll, GET /socialstream/get.json/<channelId>/default | /timeslice/<from>[/<seconds>] | /last/<from>,
// answered from the messages posted with Velbedex.sendSocialStreamMessage (Store.socialMessages).
package stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.Store.Channel;

/**
 * Each reply is {success, range:[from,to], refreshInterval, payload:[...]}, and error_code only when
 * it fails (the chat's poll takes any error_code as a failure), with times in seconds; range[1] is
 * where the next timeslice starts, so polls neither miss nor repeat a message.
 * default gives the last {@value #DEFAULT_COUNT} messages, timeslice/<from>/<n> those of
 * [from, min(from+n, now)), timeslice/<from> those of [from, from+refreshInterval), last/<from> those
 * since from. A payload entry is {type:"msg", uid, text, createdAt, timeElapsed, displayName,
 * profileUserName, profilePictureUrl, profileNetwork, isOwner, network:[{provider, displayName,
 * userName}], flag:[]}; the uid is the message's number in its channel.
 */
final class SocialStream implements Server.Handler {

    static final long REFRESH_INTERVAL = 2;
    static final int DEFAULT_COUNT = 50;
    private static final Pattern PATH = Pattern.compile("/socialstream/get\\.json/(\\d+)/(default|timeslice/(\\d+)(?:/(\\d+))?|last/(\\d+))/?");

    private final Store store;

    SocialStream(Server server) {
        this.store = server.store();
    }

    @Override
    public void handle(Server.Exchange ex) throws IOException {
        Matcher m = PATH.matcher(ex.path());
        if (!m.matches()) {
            ex.json(404, Rgw.map("success", false, "error_code", "E_NOT_FOUND"));
            return;
        }
        long channelId = Long.parseLong(m.group(1));
        long now = Store.now();
        Map<String, Object> reply;
        synchronized (store) {
            Channel ch = store.channel(channelId);
            if (ch == null || !ch.socialStream) {
                ex.json(200, Rgw.map("success", false, "error_code", ch == null ? "E_NO_CHANNEL" : "E_SOCIAL_STREAM_DISABLED",
                        "range", List.of(now, now), "refreshInterval", REFRESH_INTERVAL, "payload", List.of()));
                return;
            }
            List<Map<String, Object>> posted = store.socialMessages.getOrDefault(channelId, List.of());
            long from, to;
            int first = 0;
            if (m.group(2).equals("default")) {
                first = Math.max(0, posted.size() - DEFAULT_COUNT);
                from = first < posted.size() ? Math.min(createdAt(posted.get(first)), now) : now;
                to = now;
            } else if (m.group(3) != null) {
                from = Long.parseLong(m.group(3));
                to = m.group(4) != null ? Math.min(from + Long.parseLong(m.group(4)), now) : from + REFRESH_INTERVAL;
                to = Math.max(from, to);
            } else {
                from = Long.parseLong(m.group(5));
                to = now;
            }
            List<Map<String, Object>> payload = new ArrayList<>();
            for (int i = first; i < posted.size(); i++) {
                Map<String, Object> p = posted.get(i);
                long t = createdAt(p);
                if (t >= from && t < to) payload.add(entry(ex.base(), ch, i + 1, p, now));
            }
            reply = Rgw.map("success", true, "range", List.of(from, to), "refreshInterval", REFRESH_INTERVAL, "payload", payload);
        }
        ex.json(200, reply);
    }

    private static long createdAt(Map<String, Object> posted) {
        return ((Number) posted.get("createdAt")).longValue();
    }

    private Map<String, Object> entry(String base, Channel ch, long uid, Map<String, Object> p, long now) {
        long userId = ((Number) p.get("userId")).longValue();
        String userName = String.valueOf(p.get("userName"));
        String displayName = p.get("displayName") != null ? String.valueOf(p.get("displayName")) : userName;
        List<Map<String, Object>> networks = new ArrayList<>();
        Object posted = p.get("networks");
        if (posted instanceof List) {
            for (Object n : (List<?>) posted) {
                String name = String.valueOf(n).replaceFirst("^socialStream\\[(.*)]$", "$1").toLowerCase(java.util.Locale.ROOT);
                if (name.equals("twitter") || name.equals("facebook") || name.equals("velbedex")) {
                    networks.add(Rgw.map("provider", name, "displayName", displayName, "userName", userName));
                }
            }
        }
        if (networks.isEmpty()) networks.add(Rgw.map("provider", "velbedex", "displayName", displayName, "userName", userName));
        long createdAt = createdAt(p);
        return Rgw.map("type", "msg", "uid", uid, "text", String.valueOf(p.get("message")), "createdAt", createdAt,
                "timeElapsed", Math.max(0, now - createdAt), "displayName", displayName, "profileUserName", userName,
                "profilePictureUrl", Rest.img(base, "user-" + userId, 90, 90), "profileNetwork", networks.get(0).get("provider"),
                "isOwner", ch.ownerId == userId, "network", networks, "flag", List.of());
    }
}
