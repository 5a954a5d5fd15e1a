// Part of the local replacement of the app's servers, for development and tests: the HTTP server on
// loopback, its route table (one line per handler) and the small request/response helper.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * One program, one port: requests are dispatched by the longest matching path prefix. Start it with
 * {@link #start(int)} (port 0 picks a free port), read {@link #port()}, end it with {@link #stop()}.
 * Another service joins with one line, e.g. {@code server.route("/1/media", new Ums(server))};
 * listeners on other ports register with {@link #onStop(Closeable)} so stop() ends them too.
 */
public final class Server {

    /** Handles one HTTP exchange. */
    public interface Handler {
        void handle(Exchange ex) throws IOException;
    }

    /** Addresses this server hands out for the services that run beside it. */
    public static final class Settings {
        public volatile String chatHost = "127.0.0.1";
        public volatile String rtmpHost = "127.0.0.1";
        public volatile int rtmpPort = 1935;
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Store store;
    private final Settings settings = new Settings();
    private final HttpServer http;
    private final ExecutorService executor;
    private final List<Map.Entry<String, Handler>> routes = new CopyOnWriteArrayList<>();
    private final List<Closeable> closeables = new CopyOnWriteArrayList<>();

    private Server(int port, Store store) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true"); // pictures in Rest
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);

        Rgw rgw = new Rgw(this);
        Rest rest = new Rest(this);
        route("/json.php/", new JsonGateway(this, rgw));
        route("/gateway.php", new AmfGateway(this, rgw));
        route("/rgw/", new AmfGateway(this, rgw));
        route("/channels/", rest);
        route("/videos/", rest);
        route("/media.json", rest);
        route("/oauth2/token", rest);
        route("/img/", rest);
        route("/vast/", new Vast(this));
        route("/a/t/", new Vast(this));
        route("/hls/", new Ums(this));
        route("/nodes/websocket", new Chat2(this));
        route("/socialstream/", new SocialStream(this));
        route("/verification.php", new Captcha());
        route("/android/", ex -> ex.send(200, "text/xml", store.remoteConfig.getBytes(StandardCharsets.UTF_8)));
        Irc.start(this);
        RtmpIngest.start(this);
    }

    public static Server start(int port) throws IOException {
        return start(port, Store.load(Store.defaultDataFile()));
    }

    public static Server start(int port, Store store) throws IOException {
        Server s = new Server(port, store);
        s.http.start();
        return s;
    }

    /** The accept loop of the services that listen on their own port: each connection on a thread of its own. */
    static void acceptLoop(ServerSocket socket, ExecutorService threads, Consumer<Socket> serve) {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                threads.execute(() -> serve.accept(s));
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:port, the base of every host the app's settings point here. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public Store store() {
        return store;
    }

    public Settings settings() {
        return settings;
    }

    public Server route(String pathPrefix, Handler handler) {
        routes.add(Map.entry(pathPrefix, handler));
        return this;
    }

    public void onStop(Closeable c) {
        closeables.add(c);
    }

    public void stop() {
        for (Closeable c : closeables) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        http.stop(0);
        executor.shutdownNow();
    }

    private void dispatch(HttpExchange he) throws IOException {
        Exchange ex = new Exchange(he);
        String path = he.getRequestURI().getPath();
        Handler best = null;
        int bestLength = -1;
        for (Map.Entry<String, Handler> r : routes) {
            if (path.startsWith(r.getKey()) && r.getKey().length() > bestLength) {
                best = r.getValue();
                bestLength = r.getKey().length();
            }
        }
        try {
            if (best == null) ex.json(404, Map.of("error", "not_found"));
            else best.handle(ex);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.json(500, Map.of("error", "server_error", "error_description", String.valueOf(e)));
        } finally {
            he.close();
        }
    }

    /** Request/response helper around one HttpExchange. */
    public static final class Exchange {
        public final HttpExchange http;
        private byte[] body;
        private Map<String, List<String>> query, form;

        Exchange(HttpExchange http) {
            this.http = http;
        }

        public String method() {
            return http.getRequestMethod();
        }

        public String path() {
            return http.getRequestURI().getPath();
        }

        public String header(String name) {
            return http.getRequestHeaders().getFirst(name);
        }

        /** Scheme and host the client used, for absolute URLs in answers (paging, images). */
        public String base() {
            String host = header("Host");
            return "http://" + (host != null ? host : http.getLocalAddress().getHostString() + ":" + http.getLocalAddress().getPort());
        }

        public byte[] body() throws IOException {
            if (body == null) {
                try (InputStream in = http.getRequestBody()) {
                    body = in.readAllBytes();
                }
            }
            return body;
        }

        public Map<String, List<String>> query() {
            if (query == null) query = parseForm(http.getRequestURI().getRawQuery());
            return query;
        }

        /** Fields of an application/x-www-form-urlencoded body. */
        public Map<String, List<String>> form() throws IOException {
            if (form == null) {
                String type = header("Content-Type");
                form = type != null && type.startsWith("application/x-www-form-urlencoded")
                        ? parseForm(new String(body(), StandardCharsets.UTF_8)) : new LinkedHashMap<>();
            }
            return form;
        }

        public String queryParam(String name) {
            List<String> v = query().get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        public long queryParam(String name, long def) {
            try {
                String v = queryParam(name);
                return v == null ? def : Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public void json(int status, Object value) throws IOException {
            send(status, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        public void send(int status, String contentType, byte[] data) throws IOException {
            http.getResponseHeaders().set("Content-Type", contentType);
            http.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            try (OutputStream out = http.getResponseBody()) {
                out.write(data);
            }
        }

        static Map<String, List<String>> parseForm(String raw) {
            Map<String, List<String>> out = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) return out;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
            return out;
        }
    }
}
