/*
 * Tests RemoteConfigParser, which turns remote-config XML bytes into a list of RCFeature, leaves
 * out features that do not match its constructor arguments, and returns null for input that is not
 * config XML. One test also checks that NettyHttpClient's future fails when the server reads the
 * request and closes the connection without answering.
 */
package tv.velbedex.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.handler.codec.http.HttpResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.velbedex.kombajn.core.R;
import tv.velbedex.library.player.impl.netty.NettyHttpClient;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigParserTest {

    /**
     * Collects a feature's parameters through its callback into an insertion-ordered map, where a
     * repeated name keeps the last value. Attributes such as enabled appear here too, as the
     * default-config test shows.
     */
    private static Map<String, String> params(RCFeature feature) {
        final Map<String, String> params = new LinkedHashMap<>();
        feature.iterateParameters(new RCProxyInterface() {
            @Override
            public void onParameter(String name, String value) {
                params.put(name, value);
            }
        });
        return params;
    }

    @Test
    public void defaultRawConfigGivesTheAdapTVFeature() throws Exception {
        byte[] xml;
        // Reads the default config packaged as a raw resource. try-with-resources closes the
        // stream even if reading fails.
        try (InputStream is = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.remote_config_default)) {
            xml = is.readAllBytes();
        }

        // The packaged default holds exactly one feature, adaptvpreroll, which is disabled and
        // carries a 300 for minimumTimeToTheNextAd.
        List<RCFeature> features = new RemoteConfigParser(false, 1, 1, 1).parse(xml);

        assertEquals(1, features.size());
        assertEquals("adaptvpreroll", features.get(0).getName());
        assertEquals("false", params(features.get(0)).get("enabled"));
        assertEquals("300", params(features.get(0)).get("minimumTimeToTheNextAd"));
    }

    @Test
    public void featuresForAnotherDeviceOrVersionAreLeftOut() {
        String xml = "<remoteconfig>"
                + "<feature name='tabletonly' enabled='true' device='tablet'/>"
                + "<feature name='newer' enabled='true' minVersion='5'/>"
                + "<feature name='phone' enabled='true' device='phone' maxVersion='3' appType='2' appFlavor='1'>"
                + "<param name='zid' value='z1'/></feature>"
                + "</remoteconfig>";

        // With a parser built as (false, 3, 2, 1), tablettonly drops out on device and newer drops
        // out on minVersion 5 being above 3. phone passes with maxVersion 3, appType 2 and
        // appFlavor 1, and it keeps its nested param.
        ArrayList<RCFeature> features = new RemoteConfigParser(false, 3, 2, 1).parse(xml.getBytes(StandardCharsets.UTF_8));

        assertEquals(1, features.size());
        assertEquals("phone", features.get(0).getName());
        assertEquals("z1", params(features.get(0)).get("zid"));
    }

    @Test
    public void configDownloadFailsWhenTheServerClosesWithoutAnswer() throws Exception {
        // Port 0 asks the system for a free port, and the loopback address keeps the server local.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Future<HttpResponse> download = new NettyHttpClient().get(URI.create("http://127.0.0.1:" + server.getLocalPort() + "/config.xml"));
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                // Reads the request byte by byte, shifting each byte into a 32-bit window. It
                // stops when the window equals CR LF CR LF, the blank line that ends HTTP headers,
                // or when the stream ends. Closing the socket after that sends no response at all.
                for (int last = 0, b; last != 0x0d0a0d0a && (b = in.read()) != -1; ) {
                    last = (last << 8) | b;
                }
            }
            try {
                // The closed connection must show up as an ExecutionException within 10 seconds. A
                // normal return reaches fail(), and a timeout throws TimeoutException out of the
                // test.
                download.get(10, TimeUnit.SECONDS);
                fail();
            } catch (ExecutionException expected) {
            }
        }
    }

    @Test
    public void dataThatIsNotConfigXmlGivesNull() {
        // A cut-off HTML error page is not config XML, so parse gives null rather than an empty
        // list.
        assertNull(new RemoteConfigParser(false, 1, 1, 1).parse("<html><body>503".getBytes(StandardCharsets.UTF_8)));
    }
}
