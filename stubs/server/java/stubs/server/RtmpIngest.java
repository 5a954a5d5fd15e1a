// Part of the local replacement of the app's servers, for development and tests: the RTMP ingest the
// broadcaster publishes to (Broadcaster.getServer names this machine), on loopback port 1935, or
// -Dstubs.server.rtmpPort, or else -Dtv.velbedex.rtmp.port (the port the app's RTMP stand-in,
// stubs/native/bc_rtmp.c, connects to).
package stubs.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import stubs.server.Store.Channel;
import stubs.server.Store.User;
import stubs.server.Store.Video;

/**
 * Plain RTMP: handshake, chunk stream, AMF0 commands. connect carries the session id as its extra
 * argument (an unknown session gets _error NetConnection.Connect.Rejected), createStream gives
 * stream 1, publish takes the channel id as stream name (only the session user's channel:
 * otherwise onStatus NetStream.Publish.BadName). Then, on the stream: startBroadcast and
 * stopBroadcast put the channel live and off; startRecord opens a new recording (an FLV file of
 * the audio and video messages that follow, and a new video of the channel in the Store) and
 * answers onRecordStarted(fileName); stopRecord closes it, sets the video's length and size and
 * answers onRecordReady(fileName); saveRecord(fileName, user, title, description) sets the video's
 * title and description, makes it public (the app marks a new recording private) and answers
 * onRecordSaved(fileName); dropRecord(fileName) deletes the video
 * and its file and answers onRecordDropped(fileName). While published, the channel's live state
 * and viewer count are sent as onViewerCountChanged(live, viewers) whenever they change. A closed
 * connection takes its channel off air.
 */
final class RtmpIngest implements Closeable {

    private static final int HANDSHAKE = 1536;
    private static final int OUT_CHUNK = 4096;
    private static final int MAX_MESSAGE = 16 * 1024 * 1024;
    private static final int STREAM_ID = 1;

    /** One publishing client. */
    private final class Client {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        final Map<Integer, ChunkState> chunks = new HashMap<>();
        int inChunk = 128;
        volatile User user;
        volatile Channel channel;
        volatile boolean published;
        Recording recording;
        Boolean sentLive;
        long sentViewers = -1;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }

        /** One message: a type-0 chunk, then type-3 chunks. */
        void send(int csid, int type, int streamId, byte[] payload) throws IOException {
            synchronized (out) {
                out.write(csid);
                out.write(new byte[] {0, 0, 0, (byte) (payload.length >> 16), (byte) (payload.length >> 8), (byte) payload.length,
                        (byte) type, (byte) streamId, (byte) (streamId >> 8), (byte) (streamId >> 16), (byte) (streamId >> 24)});
                for (int off = 0; off < payload.length; off += OUT_CHUNK) {
                    if (off > 0) out.write(0xc0 | csid);
                    out.write(payload, off, Math.min(OUT_CHUNK, payload.length - off));
                }
                out.flush();
            }
        }

        void command(int streamId, Object... values) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            for (Object v : values) Amf0.write(data, v);
            send(streamId == 0 ? 3 : 5, 20, streamId, bytes.toByteArray());
        }

        void control(int type, int value, Integer extra) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeInt(value);
            if (extra != null) data.writeByte(extra);
            send(2, type, 0, bytes.toByteArray());
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static final class ChunkState {
        int length, type, streamId, got;
        long timestamp, delta;
        boolean extended;
        byte[] buffer = new byte[0];
    }

    /** A recording in progress: an FLV file and the video it belongs to. */
    private static final class Recording {
        final String fileName;
        final Path file;
        final DataOutputStream out;
        long first = -1, last;

        Recording(String fileName, Path file) throws IOException {
            this.fileName = fileName;
            this.file = file;
            out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)));
            out.write(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
        }

        void write(int type, long timestamp, byte[] data) throws IOException {
            if (first < 0) first = timestamp;
            last = timestamp;
            long t = timestamp - first;
            out.writeByte(type);
            out.write(new byte[] {(byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length,
                    (byte) (t >> 16), (byte) (t >> 8), (byte) t, (byte) (t >> 24), 0, 0, 0});
            out.write(data);
            out.writeInt(11 + data.length);
        }

        double seconds() {
            return first < 0 ? 0 : (last - first) / 1000.0;
        }
    }

    private final Store store;
    private final ServerSocket socket;
    private final Path recordings;
    private final Set<Client> clients = ConcurrentHashMap.newKeySet();
    private final AtomicLong recordCounter = new AtomicLong();
    private final Random random = new Random();
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-rtmp");
        t.setDaemon(true);
        return t;
    });
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-rtmp-viewers");
        t.setDaemon(true);
        return t;
    });

    private RtmpIngest(Store store, int port) throws IOException {
        this.store = store;
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        recordings = Files.createTempDirectory("stub-rtmp");
        threads.execute(() -> Server.acceptLoop(socket, threads, this::serve));
        timer.scheduleWithFixedDelay(this::reportViewers, 1, 1, TimeUnit.SECONDS);
    }

    /** Starts the ingest beside the HTTP server and hands out its port; a taken port only leaves RTMP out. */
    static void start(Server server) {
        int port = Integer.getInteger("stubs.server.rtmpPort", Integer.getInteger("tv.velbedex.rtmp.port", server.settings().rtmpPort));
        try {
            RtmpIngest ingest = new RtmpIngest(server.store(), port);
            server.settings().rtmpPort = ingest.socket.getLocalPort();
            server.onStop(ingest);
        } catch (IOException e) {
            System.err.println("stub server: no RTMP ingest, port " + port + " is taken: " + e);
        }
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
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
            handshake(c);
            while (readChunk(c)) {
                // one chunk at a time; whole messages are handled as they complete
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            if (c != null) {
                clients.remove(c);
                ended(c);
                c.close();
            }
        }
    }

    private void handshake(Client c) throws IOException {
        byte[] c1 = new byte[1 + HANDSHAKE];
        c.in.readFully(c1);
        if (c1[0] != 3) throw new IOException("RTMP version " + c1[0]);
        byte[] s1 = new byte[HANDSHAKE];
        random.nextBytes(s1);
        int now = (int) (System.currentTimeMillis() / 1000);
        s1[0] = (byte) (now >> 24);
        s1[1] = (byte) (now >> 16);
        s1[2] = (byte) (now >> 8);
        s1[3] = (byte) now;
        s1[4] = s1[5] = s1[6] = s1[7] = 0;
        synchronized (c.out) {
            c.out.write(3);
            c.out.write(s1);
            c.out.write(c1, 1, HANDSHAKE); // S2 echoes C1
            c.out.flush();
        }
        c.in.readFully(new byte[HANDSHAKE]); // C2
    }

    /** Reads one chunk; false at the end of the connection. */
    private boolean readChunk(Client c) throws IOException {
        DataInputStream in = c.in;
        int b = in.read();
        if (b < 0) return false;
        int fmt = b >> 6;
        int csid = b & 0x3f;
        if (csid == 0) csid = 64 + in.readUnsignedByte();
        else if (csid == 1) csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
        ChunkState st = c.chunks.computeIfAbsent(csid, k -> new ChunkState());
        if (fmt < 3) {
            long t = readUnsigned24(in);
            st.extended = t == 0xffffff;
            if (fmt < 2) {
                st.length = (int) readUnsigned24(in);
                st.type = in.readUnsignedByte();
                if (fmt == 0) st.streamId = Integer.reverseBytes(in.readInt());
            }
            if (st.extended) t = in.readInt() & 0xffffffffL;
            if (fmt == 0) {
                st.timestamp = t;
                st.delta = 0;
            } else {
                st.delta = t;
                st.timestamp += t;
            }
            st.got = 0;
        } else {
            if (st.extended) in.readInt();
            if (st.got == 0) st.timestamp += st.delta;
        }
        if (st.length > MAX_MESSAGE) throw new IOException("RTMP message too long: " + st.length);
        if (st.buffer.length < st.length) st.buffer = new byte[st.length];
        int n = Math.min(c.inChunk, st.length - st.got);
        in.readFully(st.buffer, st.got, n);
        st.got += n;
        if (st.got < st.length) return true;
        st.got = 0;
        byte[] payload = Arrays.copyOf(st.buffer, st.length);
        return message(c, st.type, st.streamId, st.timestamp, payload);
    }

    private static long readUnsigned24(DataInputStream in) throws IOException {
        return (long) in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
    }

    /** Handles one whole message; false ends the connection. */
    private boolean message(Client c, int type, int streamId, long timestamp, byte[] payload) throws IOException {
        switch (type) {
            case 1: // set chunk size
                c.inChunk = Math.max(1, new DataInputStream(new ByteArrayInputStream(payload)).readInt() & 0x7fffffff);
                return true;
            case 8: // audio
            case 9: // video
                synchronized (c) {
                    if (c.recording != null) c.recording.write(type, timestamp, payload);
                }
                return true;
            case 20: // AMF0 command
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
                List<Object> values = new ArrayList<>();
                List<Object> refs = new ArrayList<>();
                while (in.available() > 0) values.add(Amf0.read(in, refs));
                if (values.size() < 2 || !(values.get(0) instanceof String)) return true;
                return command(c, (String) values.get(0), values.get(1), values.subList(2, values.size()));
            // Messages of types 2, 3, 4, 5 and 6 all end up here and are dropped. The RTMP
            // specification has the receiver discard the half-read message on an Abort, send
            // Acknowledgement messages once a Window Acknowledgement Size's worth of bytes has
            // arrived, and answer a user control Ping Request with a Ping Response. This stub does
            // none of these: after an Abort, further type-3 chunks on that chunk stream keep
            // filling the partial message, and the client never receives an acknowledgement or a
            // ping reply.
            default: // acknowledgements, user control, data messages
                return true;
        }
    }

    private boolean command(Client c, String name, Object txn, List<Object> args) throws IOException {
        switch (name) {
            case "connect":
                return connect(c, txn, args.size() > 1 ? args.get(1) : null);
            case "createStream":
                c.command(0, "_result", txn, null, (double) STREAM_ID);
                return true;
            case "publish":
                return publish(c, args.size() > 1 ? String.valueOf(args.get(1)) : "");
            case "startBroadcast":
            case "stopBroadcast":
                if (c.published) {
                    synchronized (store) {
                        c.channel.live = name.equals("startBroadcast");
                        if (c.channel.live) c.channel.lastBroadcastAt = Store.now();
                    }
                }
                return true;
            case "startRecord":
                if (c.published) startRecord(c);
                return true;
            case "stopRecord":
                if (c.published) stopRecord(c, true);
                return true;
            case "saveRecord":
                if (c.published && args.size() >= 4) saveRecord(c, str(args.get(1)), str(args.get(3)), args.size() > 4 ? str(args.get(4)) : "");
                return true;
            case "dropRecord":
                if (c.published && args.size() >= 2) dropRecord(c, str(args.get(1)));
                return true;
            case "deleteStream":
            case "closeStream":
                ended(c);
                return true;
            default:
                return true;
        }
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private boolean connect(Client c, Object txn, Object sessionId) throws IOException {
        User u;
        synchronized (store) {
            u = store.sessionUser(sessionId == null ? null : sessionId.toString());
        }
        if (u == null) {
            c.command(0, "_error", txn, null, Rgw.map("level", "error", "code", "NetConnection.Connect.Rejected",
                    "description", "Invalid or expired session"));
            return false;
        }
        c.user = u;
        c.control(5, 2_500_000, null); // window acknowledgement size
        c.control(6, 2_500_000, 2); // peer bandwidth, dynamic
        c.control(1, OUT_CHUNK, null);
        c.command(0, "_result", txn, Rgw.map("fmsVer", "FMS/3,5,7,7009", "capabilities", 31.0),
                Rgw.map("level", "status", "code", "NetConnection.Connect.Success", "description", "Connection succeeded.",
                        "objectEncoding", 0.0));
        return true;
    }

    private boolean publish(Client c, String streamName) throws IOException {
        Channel ch = null;
        synchronized (store) {
            try {
                ch = store.channel(Long.parseLong(streamName.trim()));
            } catch (NumberFormatException ignored) {
            }
            if (ch != null && ch.ownerId != c.user.id) ch = null;
        }
        if (ch == null) {
            c.command(STREAM_ID, "onStatus", 0.0, null, Rgw.map("level", "error", "code", "NetStream.Publish.BadName",
                    "description", "Not a channel of this user: " + streamName));
            return false;
        }
        c.channel = ch;
        c.published = true;
        c.command(STREAM_ID, "onStatus", 0.0, null, Rgw.map("level", "status", "code", "NetStream.Publish.Start",
                "description", streamName + " is now published."));
        return true;
    }

    private void startRecord(Client c) throws IOException {
        stopRecord(c, false);
        Channel ch = c.channel;
        String fileName = ch.id + "-" + System.currentTimeMillis() + "-" + recordCounter.incrementAndGet() + ".flv";
        Recording r = new Recording(fileName, recordings.resolve(fileName));
        synchronized (store) {
            Video v = new Video();
            v.id = Store.nextId(store.videos, x -> x.id);
            v.channelId = ch.id;
            v.streamId = ch.streamId;
            v.fileName = fileName;
            v.title = ch.title;
            v.createdAt = Store.now();
            store.videos.add(v);
        }
        synchronized (c) {
            c.recording = r;
        }
        c.command(STREAM_ID, "onRecordStarted", 0.0, null, fileName);
    }

    /** Closes the running recording and stores its length and size; notify answers onRecordReady. */
    private void stopRecord(Client c, boolean notify) throws IOException {
        Recording r;
        synchronized (c) {
            r = c.recording;
            c.recording = null;
        }
        if (r == null) return;
        r.out.close();
        long size = Files.size(r.file);
        synchronized (store) {
            Video v = video(c, r.fileName);
            if (v != null) {
                v.length = r.seconds();
                v.fileSize = size;
            }
        }
        if (notify) c.command(STREAM_ID, "onRecordReady", 0.0, null, r.fileName);
    }

    private void saveRecord(Client c, String fileName, String title, String description) throws IOException {
        boolean saved;
        synchronized (store) {
            Video v = video(c, fileName);
            saved = v != null;
            if (saved) {
                if (!title.trim().isEmpty()) v.title = title.trim();
                v.description = description;
                v.isPrivate = false;
            }
        }
        if (saved) c.command(STREAM_ID, "onRecordSaved", 0.0, null, fileName);
    }

    private void dropRecord(Client c, String fileName) throws IOException {
        synchronized (c) {
            if (c.recording != null && c.recording.fileName.equals(fileName)) stopRecord(c, false);
        }
        boolean dropped;
        synchronized (store) {
            Video v = video(c, fileName);
            dropped = v != null && store.videos.remove(v);
        }
        if (!dropped) return;
        Files.deleteIfExists(recordings.resolve(fileName));
        c.command(STREAM_ID, "onRecordDropped", 0.0, null, fileName);
    }

    /** The video of that recording on the client's channel; call holding the store. */
    private Video video(Client c, String fileName) {
        for (Video v : store.videos) if (v.channelId == c.channel.id && fileName.equals(v.fileName)) return v;
        return null;
    }

    /** The end of the publishing: the channel goes off air; a running recording is kept as it is. */
    private void ended(Client c) {
        if (!c.published) return;
        c.published = false;
        try {
            stopRecord(c, false);
        } catch (IOException ignored) {
        }
        synchronized (store) {
            c.channel.live = false;
        }
    }

    private void reportViewers() {
        for (Client c : clients) {
            if (!c.published) continue;
            boolean live;
            long viewers;
            synchronized (store) {
                live = c.channel.live;
                viewers = live ? c.channel.viewers : 0;
            }
            if (c.sentLive != null && c.sentLive == live && c.sentViewers == viewers) continue;
            c.sentLive = live;
            c.sentViewers = viewers;
            try {
                c.command(STREAM_ID, "onViewerCountChanged", 0.0, null, live, (double) viewers);
            } catch (IOException e) {
                c.close();
            }
        }
    }
}
