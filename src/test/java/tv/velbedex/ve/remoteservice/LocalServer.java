package tv.velbedex.ve.remoteservice;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.shadows.ShadowLooper;

import stubs.server.Server;

import tv.velbedex.ve.remoteservice.data.RemoteUser;

/**
 * Test helper: the local replacement of the app's servers (stubs/server) and the system property
 * tv.velbedex.server that points every host of the app at it. With the property unset, a server
 * is started on a free loopback port and the property set to it; with it set (for the whole test
 * JVM), a server is started on its port unless one answers there already. Call url() before the
 * app's clients are first used, since some of them read the setting once.
 */
public final class LocalServer {

    private static final String SETTING = "tv.velbedex.server";
    private static Server server;

    private LocalServer() {
    }

    public static synchronized String url() throws IOException {
        String url = System.getProperty(SETTING);
        if (url == null) {
            server = Server.start(0);
            url = server.baseUrl();
            System.setProperty(SETTING, url);
        } else if (server == null && !answers(URI.create(url))) {
            server = Server.start(URI.create(url).getPort());
        }
        return url;
    }

    private static boolean answers(URI uri) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Logs in through the app's JSON client and returns the user the server sent.
     */
    public static RemoteUser login(String userName, String password) throws IOException {
        url();
        return new VelbedexRemoteClient().loginMobile(userName, password).execute().body();
    }

    /**
     * Lets the session run out on the server; needs the server started here.
     */
    public static void expire(String sessionId) {
        server.store().sessions.get(sessionId).expires = 0;
    }

    /**
     * Retrofit calls back on the main looper, which Robolectric only runs when asked to.
     */
    public static void idleUntil(AtomicReference<?> result) throws InterruptedException {
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
