/*
 * Runs CentralLogger against a JDK HttpServer on a free local port and checks what arrives. Each
 * request's method, content type and body are recorded as one string in a queue, and nextBatch
 * parses the next one as a JSON array of maps. One test fills the batch to trigger a post; the
 * other waits for the timer to send a part batch.
 */
package tv.velbedex.centrallog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.velbedex.centrallog.featureswitch.FeatureSwitchTag;
import tv.velbedex.centrallog.message.CentralLogMessage;

@RunWith(RobolectricTestRunner.class)
public class CentralLoggerTest {

    private HttpServer server;
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; builder reads it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/log/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                // Head and body are joined at the first newline; nextBatch splits at that newline
                // only, since the body may contain more.
                posts.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                        + "\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private CentralLoggerBuilder builder() {
        return new CentralLoggerBuilder(FeatureSwitchTag.ChatAnalytics, "session-1", "rpin-1", true)
                .url("http://127.0.0.1:" + server.getAddress().getPort() + "/log/");
    }

    private static CentralLogMessage event(String name) {
        return new CentralLogMessage(Collections.<String, Object>singletonMap("event", name));
    }

    private List<Map<String, Object>> nextBatch() throws InterruptedException {
        // Waits up to 10 s; a null means nothing was posted in time.
        String post = posts.poll(10, TimeUnit.SECONDS);
        assertNotNull("no batch posted", post);
        String[] headAndBody = post.split("\n", 2);
        assertEquals("POST application/json; charset=utf-8", headAndBody[0]);
        // Gson reads JSON numbers into Object as Double, hence 1.0 in the assert on "test".
        return new Gson().fromJson(headAndBody[1], new TypeToken<List<Map<String, Object>>>() { }.getType());
    }

    @Test
    public void fullBatchIsPostedAsOneJsonArrayWithTheSessionFields() throws Exception {
        // The 60 s interval is far beyond the 10 s wait in nextBatch, so the post here must come
        // from the batch reaching two entries.
        CentralLogger logger = builder().batchSize(2).interval(60 * 1000).build();
        logger.log(event("join"));
        logger.log(event("send"));

        List<Map<String, Object>> batch = nextBatch();
        assertEquals(2, batch.size());
        assertEquals("join", batch.get(0).get("event"));
        assertEquals("send", batch.get(1).get("event"));
        // The session, rpin and test flag given to the builder are found in the message beside its
        // own event field; u_ts_msec is only checked for presence.
        assertEquals("session-1", batch.get(1).get("session_id"));
        assertEquals("rpin-1", batch.get(1).get("rpin"));
        assertEquals(1.0, batch.get(1).get("test"));
        assertNotNull(batch.get(1).get("u_ts_msec"));
    }

    @Test
    public void partBatchIsPostedOnTheTimerTick() throws Exception {
        // One message cannot fill a 100-entry batch, so the post must come from the 200 ms
        // interval.
        CentralLogger logger = builder().batchSize(100).interval(200).build();
        logger.log(event("leave"));

        List<Map<String, Object>> batch = nextBatch();
        assertEquals(1, batch.size());
        assertEquals("leave", batch.get(0).get("event"));
    }
}
