// Part of the local replacement of the app's servers, for development and tests: the IRC chat
// server (RFC 1459 lines over plain TCP) on loopback ports 6667 and 8076, the ports the app's IRC
// clients use when the chat settings name only a host (the settings hand out this machine's address).
package stubs.server;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import stubs.server.Store.Channel;
import stubs.server.Store.User;

/**
 * A small IRC server. Registration needs NICK and USER; PASS may come before or after and ties the
 * connection to a user (PASS {@code session_id:<id>} of a live session, or the password of the USER
 * name; 464 when it fails, the connection stays as a guest). A channel's owner is its operator. Then 001-004 and
 * the MOTD (375/372/376). Handled: NICK (433 when the nick is taken, 432 when it is not a valid
 * nick), WHO #room (352 per member, 315), JOIN (the JOIN line to every member, then 353/366),
 * NAMES, PRIVMSG to a room (relayed to its other members; 404 when not joined) or to a nick, PART,
 * QUIT, PING/PONG, TOPIC (332/331). Unknown commands get 421. Every 30 s of silence the server sends
 * a PING; a client silent for 90 s more is dropped.
 */
final class Irc implements Closeable {

    /** The port the clients use by default (-Dstubs.server.ircPort changes it), and the tablet client's second one. */
    static final int DEFAULT_PORT = 6667, SECOND_PORT = 8076;
    static final String NAME = "irc.local";
    /**
     * Nicks of up to 32 characters starting with a letter or an underscore pass this pattern,
     * where RFC 1459 caps a nick at nine characters and wants a letter first.
     */
    private static final Pattern NICK = Pattern.compile("[a-zA-Z_][a-zA-Z0-9\\-\\[\\]\\\\`\\^{}_]{0,31}");
    private static final long PING_IDLE_MILLIS = 30_000, DROP_IDLE_MILLIS = 90_000;

    /** One client connection. */
    final class Client {
        final Socket socket;
        final OutputStream out;
        volatile String nick, userName, realName;
        volatile User account;
        volatile String password;
        volatile boolean registered;
        volatile long lastRead = System.currentTimeMillis();
        volatile boolean pinged;
        final Set<String> rooms = ConcurrentHashMap.newKeySet();

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        String prefix() {
            return nick + "!" + userName + "@" + socket.getInetAddress().getHostAddress();
        }

        void send(String line) {
            byte[] data = (line + "\r\n").getBytes(StandardCharsets.UTF_8);
            synchronized (out) {
                try {
                    out.write(data);
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        /** A numeric reply from the server, addressed to this client's nick ("*" before one is set). */
        void reply(String numeric, String... params) {
            send(":" + NAME + " " + numeric + " " + (nick == null ? "*" : nick) + " " + String.join(" ", params));
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final Store store;
    private final List<ServerSocket> sockets = new ArrayList<>();
    /** Lowercase room name with '#' -> its members. */
    private final Map<String, Set<Client>> rooms = new ConcurrentHashMap<>();
    private final Map<String, String> topics = new ConcurrentHashMap<>();
    private final Set<Client> clients = ConcurrentHashMap.newKeySet();
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-irc");
        t.setDaemon(true);
        return t;
    });
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-irc-ping");
        t.setDaemon(true);
        return t;
    });

    private Irc(Store store) {
        this.store = store;
        timer.scheduleWithFixedDelay(this::pingIdle, 5, 5, TimeUnit.SECONDS);
    }

    private void listen(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        sockets.add(socket);
        threads.execute(() -> Server.acceptLoop(socket, threads, this::serve));
    }

    /** Starts the IRC server beside the HTTP server; a taken port only leaves that port out. */
    static void start(Server server) {
        Irc irc = new Irc(server.store());
        server.onStop(irc);
        for (int port : new int[] {Integer.getInteger("stubs.server.ircPort", DEFAULT_PORT), SECOND_PORT}) {
            try {
                irc.listen(port);
            } catch (IOException e) {
                System.err.println("stub server: no IRC chat on port " + port + ", it is taken: " + e);
            }
        }
    }

    @Override
    public void close() {
        for (ServerSocket socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        for (Client c : clients) c.close();
        timer.shutdownNow();
        threads.shutdownNow();
    }

    private void serve(Socket s) {
        Client c = null;
        try {
            c = new Client(s);
            clients.add(c);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                c.lastRead = System.currentTimeMillis();
                c.pinged = false;
                if (!line.isEmpty() && !handle(c, line)) break;
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            if (c != null) {
                leaveAll(c, "QUIT :Connection closed");
                clients.remove(c);
                c.close();
            } else {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Handles one line; false ends the connection. */
    private boolean handle(Client c, String line) {
        List<String> p = params(line);
        if (p.isEmpty()) return true;
        String command = p.remove(0).toUpperCase(Locale.ROOT);
        switch (command) {
            case "PASS":
                pass(c, p);
                break;
            case "NICK":
                nick(c, p);
                break;
            case "USER":
                if (c.registered) {
                    c.reply("462", ":You may not reregister");
                } else if (p.size() < 4) {
                    c.reply("461", "USER", ":Not enough parameters");
                } else {
                    c.userName = p.get(0);
                    c.realName = p.get(3);
                    register(c);
                }
                break;
            case "PING":
                c.send(":" + NAME + " PONG " + NAME + " :" + (p.isEmpty() ? NAME : p.get(p.size() - 1)));
                break;
            case "PONG":
                break;
            case "QUIT":
                leaveAll(c, "QUIT :" + (p.isEmpty() ? "Quit" : p.get(0)));
                c.send("ERROR :Closing link: " + c.socket.getInetAddress().getHostAddress() + " (Quit)");
                return false;
            default:
                if (!c.registered) {
                    c.reply("451", ":You have not registered");
                    break;
                }
                registeredCommand(c, command, p);
        }
        return true;
    }

    private void registeredCommand(Client c, String command, List<String> p) {
        switch (command) {
            case "WHO":
                // A WHO with no mask gets only the 315 end line, because an empty mask matches no
                // nick, where RFC 1459 lists all visible users.
                who(c, p.isEmpty() ? "" : p.get(0));
                break;
            case "JOIN":
                if (p.isEmpty()) c.reply("461", "JOIN", ":Not enough parameters");
                else for (String room : p.get(0).split(",")) join(c, room);
                break;
            case "PART":
                if (p.isEmpty()) c.reply("461", "PART", ":Not enough parameters");
                else for (String room : p.get(0).split(",")) part(c, room, p.size() > 1 ? p.get(1) : c.nick);
                break;
            case "NAMES":
                // A NAMES with no channel sends nothing, not even 366, where RFC 1459 lists the
                // names of every visible channel.
                if (!p.isEmpty()) names(c, p.get(0));
                break;
            case "PRIVMSG":
            case "NOTICE":
                privmsg(c, command, p);
                break;
            case "TOPIC":
                topic(c, p);
                break;
            case "MODE":
                // MODE never changes a mode: any channel name gets 324 "+nt" and anything else
                // gets 221 "+i", whatever flags follow, where RFC 1459 lets MODE set channel and
                // user modes.
                if (!p.isEmpty() && p.get(0).startsWith("#")) c.reply("324", key(p.get(0)), "+nt");
                else c.reply("221", "+i");
                break;
            default:
                c.reply("421", command, ":Unknown command");
        }
    }

    // ---- registration

    /** session_id:<id> names a session at once; another password is checked against the USER name at registration. */
    private void pass(Client c, List<String> p) {
        String value = p.isEmpty() ? "" : p.get(0);
        if (!value.startsWith("session_id:")) {
            c.password = value;
            if (c.registered) login(c);
            return;
        }
        User u;
        synchronized (store) {
            u = store.sessionUser(value.substring("session_id:".length()));
        }
        if (u == null) c.reply("464", ":Password incorrect");
        c.account = u;
    }

    private void login(Client c) {
        User u;
        synchronized (store) {
            u = store.userByName(c.userName);
        }
        if (u != null && u.password.equals(c.password)) c.account = u;
        else c.reply("464", ":Password incorrect");
        c.password = null;
    }

    private void nick(Client c, List<String> p) {
        if (p.isEmpty() || p.get(0).isEmpty()) {
            c.reply("431", ":No nickname given");
            return;
        }
        String nick = p.get(0);
        if (!NICK.matcher(nick).matches()) {
            c.reply("432", nick, ":Erroneous nickname");
            return;
        }
        synchronized (clients) {
            for (Client o : clients) {
                if (o != c && o.nick != null && o.nick.equalsIgnoreCase(nick)) {
                    c.reply("433", nick, ":Nickname is already in use");
                    return;
                }
            }
            String old = c.registered ? c.prefix() : null;
            c.nick = nick;
            if (old != null) {
                String line = ":" + old + " NICK :" + nick;
                Set<Client> seen = new LinkedHashSet<>();
                seen.add(c);
                for (String room : c.rooms) seen.addAll(members(room));
                for (Client o : seen) o.send(line);
            }
        }
        register(c);
    }

    private void register(Client c) {
        if (c.registered || c.nick == null || c.userName == null) return;
        c.registered = true;
        if (c.password != null && !c.password.isEmpty()) login(c);
        c.reply("001", ":Welcome to the chat " + c.prefix());
        c.reply("002", ":Your host is " + NAME + ", running the local replacement chat server");
        c.reply("003", ":This server was created for development and tests");
        c.reply("004", NAME, "stub", "i", "ntov");
        c.reply("375", ":- " + NAME + " Message of the day -");
        c.reply("372", ":- Be kind to each other.");
        c.reply("376", ":End of MOTD command");
    }

    // ---- rooms

    private static String key(String room) {
        // Locale.ROOT lowercasing does not fold "{}|" into "[]\" as RFC 1459 case mapping does, so
        // "#A[" and "#a{" are different rooms; the equalsIgnoreCase nick checks also leave these
        // characters apart.
        return room.toLowerCase(Locale.ROOT);
    }

    private Set<Client> members(String room) {
        Set<Client> m = rooms.get(key(room));
        return m == null ? Set.of() : m;
    }

    /** '@' for the owner of the room's channel (matched by the channel url), else none. */
    private String op(Client c, String room) {
        // Operator status comes only from the store's channel owner, so unlike RFC 1459, a client
        // that creates a room by joining it first does not become its operator.
        User u = c.account;
        if (u == null) return "";
        String name = key(room).substring(1);
        synchronized (store) {
            for (Channel ch : store.channels) {
                if (ch.url != null && ch.url.equalsIgnoreCase(name)) return ch.ownerId == u.id ? "@" : "";
            }
        }
        return "";
    }

    private void who(Client c, String mask) {
        if (mask.startsWith("#")) {
            for (Client m : members(mask)) {
                String real = m.realName == null ? "" : m.realName;
                c.reply("352", key(mask), m.userName, m.socket.getInetAddress().getHostAddress(), NAME, m.nick, "H" + op(m, mask), ":0 " + real);
            }
        } else {
            for (Client m : clients) {
                if (m.registered && m.nick.equalsIgnoreCase(mask)) {
                    String real = m.realName == null ? "" : m.realName;
                    c.reply("352", "*", m.userName, m.socket.getInetAddress().getHostAddress(), NAME, m.nick, "H", ":0 " + real);
                }
            }
        }
        c.reply("315", mask.isEmpty() ? "*" : mask, ":End of WHO list");
    }

    private void join(Client c, String room) {
        if (!room.startsWith("#") || room.length() < 2 || room.contains(" ")) {
            c.reply("403", room, ":No such channel");
            return;
        }
        String k = key(room);
        Set<Client> m = rooms.computeIfAbsent(k, x -> ConcurrentHashMap.newKeySet());
        if (!m.add(c)) return;
        c.rooms.add(k);
        String line = ":" + c.prefix() + " JOIN :" + k;
        for (Client o : m) o.send(line);
        String topic = topics.get(k);
        if (topic != null) c.reply("332", k, ":" + topic);
        names(c, k);
    }

    private void names(Client c, String room) {
        String k = key(room);
        List<String> names = new ArrayList<>();
        for (Client m : members(k)) names.add(op(m, k) + m.nick);
        if (!names.isEmpty()) c.reply("353", "=", k, ":" + String.join(" ", names));
        c.reply("366", k, ":End of NAMES list");
    }

    private void part(Client c, String room, String message) {
        String k = key(room);
        Set<Client> m = rooms.get(k);
        if (m == null || !m.contains(c)) {
            c.reply("442", room, ":You're not on that channel");
            return;
        }
        String line = ":" + c.prefix() + " PART " + k + " :" + message;
        for (Client o : m) o.send(line);
        m.remove(c);
        c.rooms.remove(k);
    }

    /** Tells the other members of the client's rooms that it left (a QUIT line) and drops it from them. */
    private void leaveAll(Client c, String quitLine) {
        Set<Client> others = new LinkedHashSet<>();
        for (String k : c.rooms) {
            Set<Client> m = rooms.get(k);
            if (m == null) continue;
            m.remove(c);
            others.addAll(m);
        }
        c.rooms.clear();
        if (c.registered) for (Client o : others) o.send(":" + c.prefix() + " " + quitLine);
    }

    private void privmsg(Client c, String command, List<String> p) {
        // NOTICE gets the same 411, 412, 404 and 401 error replies as PRIVMSG, while RFC 1459 says
        // no automatic reply may be sent to a NOTICE.
        if (p.isEmpty()) {
            c.reply("411", ":No recipient given (" + command + ")");
            return;
        }
        if (p.size() < 2 || p.get(1).isEmpty()) {
            c.reply("412", ":No text to send");
            return;
        }
        String target = p.get(0), text = p.get(1);
        if (target.startsWith("#")) {
            Set<Client> m = rooms.get(key(target));
            if (m == null || !m.contains(c)) {
                c.reply("404", target, ":Cannot send to channel");
                return;
            }
            String line = ":" + c.prefix() + " " + command + " " + key(target) + " :" + text;
            for (Client o : m) if (o != c) o.send(line);
        } else {
            // The target is not split on commas, so "a,b" is looked up as one nick and gets 401,
            // where RFC 1459 takes a list of receivers.
            for (Client o : clients) {
                if (o.registered && o.nick.equalsIgnoreCase(target)) {
                    o.send(":" + c.prefix() + " " + command + " " + o.nick + " :" + text);
                    return;
                }
            }
            c.reply("401", target, ":No such nick/channel");
        }
    }

    private void topic(Client c, List<String> p) {
        if (p.isEmpty()) {
            c.reply("461", "TOPIC", ":Not enough parameters");
            return;
        }
        String k = key(p.get(0));
        if (p.size() == 1) {
            String topic = topics.get(k);
            if (topic == null) c.reply("331", k, ":No topic is set");
            else c.reply("332", k, ":" + topic);
            return;
        }
        if (op(c, k).isEmpty()) {
            c.reply("482", k, ":You're not channel operator");
            return;
        }
        topics.put(k, p.get(1));
        String line = ":" + c.prefix() + " TOPIC " + k + " :" + p.get(1);
        for (Client o : members(k)) o.send(line);
    }

    private void pingIdle() {
        long now = System.currentTimeMillis();
        for (Client c : clients) {
            long idle = now - c.lastRead;
            if (idle > PING_IDLE_MILLIS + DROP_IDLE_MILLIS) {
                c.send("ERROR :Closing link: Ping timeout");
                c.close();
            } else if (idle > PING_IDLE_MILLIS && !c.pinged) {
                c.pinged = true;
                c.send("PING :" + NAME);
            }
        }
    }

    /** Command and parameters of a line ("[:prefix] CMD a b :trailing"); a client's prefix is ignored. */
    static List<String> params(String line) {
        String rest = line;
        if (rest.startsWith(":")) {
            int sp = rest.indexOf(' ');
            rest = sp < 0 ? "" : rest.substring(sp + 1);
        }
        List<String> out = new ArrayList<>();
        while (!rest.isEmpty()) {
            if (rest.startsWith(":")) {
                out.add(rest.substring(1));
                break;
            }
            int sp = rest.indexOf(' ');
            if (sp < 0) {
                out.add(rest);
                break;
            }
            if (sp > 0) out.add(rest.substring(0, sp));
            rest = rest.substring(sp + 1);
        }
        return out;
    }
}
