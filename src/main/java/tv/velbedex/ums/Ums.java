/*
 * Builds UMS host names and WebSocket URLs: a media URL for a host, and a subscribe URL on a
 * randomized subdomain of that host.
 */
package tv.velbedex.ums;

import java.net.URI;
import java.util.Locale;

import tv.velbedex.velbedex.BuildConfig;

public final class Ums {

    public static final String DEFAULT_CLUSTER = "live";

    static final String UMS_BASE_HOST = "ums.media.example";

    public static final URI ORIGIN_URL = URI.create("http://player.media.example/android-player-sdk");

    public static final String DEFAULT_HOST = String.format(Locale.US,"%s.%s",Ums.DEFAULT_CLUSTER, Ums.UMS_BASE_HOST);

    /**
     * With the setting tv.velbedex.server (http://host:port) set, every UMS host is its replacement's
     * WebSocket listener at ws://host:(port + 1).
     */
    static String umsUrlForHost(final String hostname) {
        final URI server = URI.create(BuildConfig.server(String.format(Locale.US, "wss://%s", hostname)));
        return server.getPort() < 0 ? String.format(Locale.US,"wss://%s/1/media",hostname)
                : String.format(Locale.US, "ws://%s:%d/1/media", server.getHost(), server.getPort() + 1);
    }

    public static String umsSubscribeUrlForHost(final String hostname) {
        return String.format(Locale.US,"wss://%s/1/subscribe", randomizeHost(hostname));
    }

    private static String randomizeHost(final String hostname) {
        return String.format(Locale.US, "r%d-1-%s", randomForDomain(), hostname);
    }

    static long randomForDomain() {
        // Rounds Math.random() times 100000000, giving 0 to 100000000 inclusive; randomizeHost
        // turns 42 and host h into r42-1-h.
        return Math.round(Math.random()*100000000);
    }
}
