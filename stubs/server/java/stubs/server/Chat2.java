// Part of the local replacement of the app's servers, for development and tests: the "chat2"
// WebSocket chat. GET /nodes/websocket on the HTTP port lists the chat nodes; the one node is a
// WebSocket listener on its own loopback port (WebSocketServer), path /chat?room=<id>&token=<hash lock>.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.Store.Channel;
import stubs.server.Store.User;

/**
 * Rooms are content ids; a connection is let in with a hash lock the REST API issued for that
 * channel (else error 401 and the connection ends). Frames are JSON {"cmd":..,"payload":..} or
 * {"error":{"code","message"}}. On entering the client gets info (its user), the room's pause and
 * slow modes (changeState), users and the last messages; the others get userChange connect.
 * Handled commands: message (to everyone in the room, the sender too; 406 for a guest without a
 * chosen nick, 460 in pause mode, 461 within the slow mode delay - moderators are exempt),
 * lastMessages, users, changeNick (402 when another member of the room has it), and the
 * moderator's deleteMessage, clearRoom and changeState. The channel's owner is the moderator.
 */
final class Chat2 implements Server.Handler, WebSocketServer.Endpoint {

    static final String PATH = "/chat";
    static final int ERROR_UNAUTHORIZED = 401, ERROR_FORBIDDEN = 403, ERROR_NICK_IN_USE = 402, ERROR_GUEST_CANT_SPEAK = 406,
            ERROR_PAUSE_MODE = 460, ERROR_SLOW_MODE = 461, ERROR_BAD_REQUEST = 400;
    private static final int HISTORY = 100;

    /** One member of a room: a user of the Store, or a guest (who must pick a nick to speak). */
    static final class Member {
        final WebSocketServer.Connection connection;
        final Room room;
        final String userId;
        final boolean guest, moderator;
        volatile String nick;
        volatile boolean nickChosen;
        volatile long lastSeen, lastSentMillis;

        Member(WebSocketServer.Connection connection, Room room, String userId, String nick, boolean guest, boolean moderator) {
            this.connection = connection;
            this.room = room;
            this.userId = userId;
            this.nick = nick;
            this.guest = guest;
            this.moderator = moderator;
            this.nickChosen = !guest;
            this.lastSeen = Store.now();
        }

        Map<String, Object> user() {
            return Rgw.map("userId", userId, "isModerator", moderator, "nick", nick);
        }
    }

    /** A room's members, its recent messages and its modes. */
    static final class Room {
        final String id;
        final List<Member> members = new CopyOnWriteArrayList<>();
        final List<Map<String, Object>> messages = new ArrayList<>();
        long nextMessageId = 1;
        boolean paused, slow;
        long slowModeDelayMillis;

        Room(String id) {
            this.id = id;
        }
    }

    private final Server server;
    private final Store store;
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private WebSocketServer ws;

    Chat2(Server server) {
        this.server = server;
        this.store = server.store();
        try {
            ws = new WebSocketServer(0).endpoint(PATH, this);
            server.onStop(ws);
        } catch (IOException e) {
            System.err.println("stub server: no chat2 WebSocket: " + e);
        }
    }

    // ---- HTTP: the node list

    @Override
    public void handle(Server.Exchange ex) throws IOException {
        List<Map<String, Object>> nodes = new ArrayList<>();
        if (ws != null) {
            String host = URI.create(ex.base()).getHost();
            nodes.add(Rgw.map("url", "ws://" + host + ":" + ws.port() + PATH, "score", 100));
        }
        ex.json(200, Rgw.map("nodes", nodes));
    }

    // ---- WebSocket

    @Override
    public void onOpen(WebSocketServer.Connection c) {
        Map<String, List<String>> q = Server.Exchange.parseForm(URI.create(c.target).getRawQuery());
        String roomId = first(q, "room"), token = first(q, "token");
        long[] lock;
        User user = null;
        boolean moderator = false;
        synchronized (store) {
            lock = token == null ? null : store.hashLocks.get(token);
            if (lock != null && String.valueOf(lock[0]).equals(roomId)) {
                Channel ch = store.channel(lock[0]);
                user = lock[1] == 0 ? null : store.user(lock[1]);
                moderator = ch != null && user != null && ch.ownerId == user.id;
            } else {
                lock = null;
            }
        }
        if (lock == null) {
            error(c, ERROR_UNAUTHORIZED, "Unauthorized");
            c.close(1008, "unauthorized");
            return;
        }
        Room room = rooms.computeIfAbsent(roomId, Room::new);
        Member me;
        synchronized (room) {
            if (user != null) {
                me = new Member(c, room, String.valueOf(user.id), freeNick(room, user.displayName != null ? user.displayName : user.userName), false, moderator);
            } else {
                me = new Member(c, room, "guest-" + store.newId(6), freeNick(room, "guest"), true, false);
            }
            c.state = me;
            send(me, "info", Rgw.map("userId", me.userId, "nick", me.nick, "isGuest", me.guest, "isSecure", !me.guest, "isModerator", me.moderator));
            send(me, "changeState", Rgw.map("type", "pauseChat", "enabled", room.paused, "slowModeDelay", 0));
            send(me, "changeState", Rgw.map("type", "slowChat", "enabled", room.slow, "slowModeDelay", room.slowModeDelayMillis));
            room.members.add(me);
            send(me, "users", users(room));
            send(me, "messages", new ArrayList<>(room.messages));
            for (Member o : room.members) {
                if (o != me) send(o, "userChange", userChange(room, "connect", me));
            }
        }
    }

    @Override
    public void onText(WebSocketServer.Connection c, String text) {
        Member me = (Member) c.state;
        if (me == null) return;
        JsonObject msg;
        try {
            JsonElement e = JsonParser.parseString(text);
            msg = e.getAsJsonObject();
        } catch (RuntimeException e) {
            error(c, ERROR_BAD_REQUEST, "Bad request");
            return;
        }
        String cmd = msg.has("cmd") ? msg.get("cmd").getAsString() : "";
        JsonObject payload = msg.has("payload") && msg.get("payload").isJsonObject() ? msg.getAsJsonObject("payload") : new JsonObject();
        Room room = me.room;
        synchronized (room) {
            me.lastSeen = Store.now();
            switch (cmd) {
                case "message":
                    message(me, str(payload, "text"));
                    break;
                case "lastMessages":
                    send(me, "messages", new ArrayList<>(room.messages));
                    break;
                case "users":
                    send(me, "users", users(room));
                    break;
                case "changeNick":
                    changeNick(me, str(payload, "nick"));
                    break;
                case "deleteMessage":
                    if (moderator(me)) deleteMessage(room, payload.has("msgId") ? payload.get("msgId").getAsLong() : -1);
                    break;
                case "clearRoom":
                    if (moderator(me)) {
                        room.messages.clear();
                        broadcast(room, "clearRoom", Rgw.map("room", room.id));
                    }
                    break;
                case "changeState":
                    if (moderator(me)) changeState(room, payload);
                    break;
                default:
                    error(c, ERROR_BAD_REQUEST, "Unknown command: " + cmd);
            }
        }
    }

    @Override
    public void onClose(WebSocketServer.Connection c) {
        Member me = (Member) c.state;
        if (me == null) return;
        Room room = me.room;
        synchronized (room) {
            if (room.members.remove(me)) {
                for (Member o : room.members) send(o, "userChange", userChange(room, "disconnect", me));
            }
        }
    }

    // ---- commands (under the room's monitor)

    private void message(Member me, String text) {
        Room room = me.room;
        if (text == null || text.trim().isEmpty()) {
            error(me.connection, ERROR_BAD_REQUEST, "Empty message");
            return;
        }
        if (me.guest && !me.nickChosen) {
            error(me.connection, ERROR_GUEST_CANT_SPEAK, "Guests must choose a nick before they speak");
            return;
        }
        if (!me.moderator && room.paused) {
            error(me.connection, ERROR_PAUSE_MODE, "The chat is paused");
            return;
        }
        long now = System.currentTimeMillis();
        if (!me.moderator && room.slow && now - me.lastSentMillis < room.slowModeDelayMillis) {
            error(me.connection, ERROR_SLOW_MODE, "Slow mode: wait before the next message");
            return;
        }
        me.lastSentMillis = now;
        Map<String, Object> m = Rgw.map("id", room.nextMessageId++, "text", text, "user", me.user(), "date", now / 1000);
        room.messages.add(m);
        while (room.messages.size() > HISTORY) room.messages.remove(0);
        broadcast(room, "message", m);
    }

    private void changeNick(Member me, String nick) {
        Room room = me.room;
        nick = nick == null ? "" : nick.trim();
        if (nick.isEmpty() || nick.length() > 32) {
            error(me.connection, ERROR_BAD_REQUEST, "Invalid nick");
            return;
        }
        for (Member o : room.members) {
            if (o != me && o.nick.equalsIgnoreCase(nick)) {
                error(me.connection, ERROR_NICK_IN_USE, "Nick already in use");
                return;
            }
        }
        me.nick = nick;
        me.nickChosen = true;
        broadcast(room, "changeNick", Rgw.map("userId", me.userId, "nick", nick));
    }

    private void deleteMessage(Room room, long id) {
        for (int i = 0; i < room.messages.size(); i++) {
            if (((Number) room.messages.get(i).get("id")).longValue() == id) {
                room.messages.remove(i);
                broadcast(room, "deleteMessage", Rgw.map("msgId", id));
                return;
            }
        }
    }

    private void changeState(Room room, JsonObject p) {
        String type = str(p, "type");
        boolean enabled = p.has("enabled") && p.get("enabled").getAsBoolean();
        if ("pauseChat".equals(type)) {
            room.paused = enabled;
            broadcast(room, "changeState", Rgw.map("type", type, "enabled", enabled, "slowModeDelay", 0));
        } else if ("slowChat".equals(type)) {
            room.slow = enabled;
            if (p.has("slowModeDelay")) room.slowModeDelayMillis = Math.max(0, p.get("slowModeDelay").getAsLong());
            broadcast(room, "changeState", Rgw.map("type", type, "enabled", enabled, "slowModeDelay", room.slowModeDelayMillis));
        }
    }

    private boolean moderator(Member me) {
        if (!me.moderator) error(me.connection, ERROR_FORBIDDEN, "Moderators only");
        return me.moderator;
    }

    // ---- helpers

    /** The name itself if no member of the room has it, else name-N. */
    private static String freeNick(Room room, String name) {
        String nick = name;
        for (int n = 1; taken(room, nick); n++) nick = name + "-" + n;
        return nick;
    }

    private static boolean taken(Room room, String nick) {
        for (Member o : room.members) if (o.nick.equalsIgnoreCase(nick)) return true;
        return false;
    }

    private static Map<String, Object> users(Room room) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Member m : room.members) {
            list.add(Rgw.map("userId", m.userId, "nick", m.nick, "isModerator", m.moderator, "lastSeen", m.lastSeen));
        }
        return Rgw.map("users", list, "usersNum", count(room, false), "guestsNum", count(room, true));
    }

    private static Map<String, Object> userChange(Room room, String action, Member m) {
        return Rgw.map("action", action, "user", m.user(), "usersNum", count(room, false), "guestsNum", count(room, true));
    }

    private static long count(Room room, boolean guests) {
        long n = 0;
        for (Member m : room.members) if (m.guest == guests) n++;
        return n;
    }

    private static void broadcast(Room room, String cmd, Object payload) {
        for (Member m : room.members) send(m, cmd, payload);
    }

    private static void send(Member m, String cmd, Object payload) {
        m.connection.send(Server.GSON.toJson(Rgw.map("cmd", cmd, "payload", payload)));
    }

    private static void error(WebSocketServer.Connection c, int code, String message) {
        c.send(Server.GSON.toJson(Rgw.map("error", Rgw.map("code", code, "message", message))));
    }

    private static String first(Map<String, List<String>> q, String name) {
        List<String> v = q.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }
}
