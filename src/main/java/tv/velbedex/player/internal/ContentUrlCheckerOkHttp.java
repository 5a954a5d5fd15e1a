/*
 * Checks a content URL by sending an HTTP HEAD request through OkHttp and completing a future from
 * the response callback. checkUrl returns the future at once. OkHttp's callback later sets it to a
 * status mapped from the response code, or fails it with the network exception.
 */
package tv.velbedex.player.internal;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.concurrent.ListenableFuture;
import quince.concurrent.SettableFuture;

class ContentUrlCheckerOkHttp implements ContentUrlChecker {
    private static final Logger logger = LoggerFactory.getLogger(ContentUrlCheckerOkHttp.class);

    private final OkHttpClient okHttpClient;

    ContentUrlCheckerOkHttp() {
        // Redirects are followed, so the reported status is that of the final target, not a 3xx
        // hop.
        okHttpClient = new OkHttpClient.Builder()
                .followRedirects(true)
                .build();
    }

    @Override
    public ListenableFuture<PlayerChoreographerEvent.StreamStatus> checkUrl(String url) {
        SettableFuture<PlayerChoreographerEvent.StreamStatus> sf = SettableFuture.create();

        // HEAD fetches only the status and headers. A malformed URL makes OkHttp's url() throw
        // IllegalArgumentException directly from checkUrl rather than through the future.
        Request request = new Request.Builder()
                .head()
                .url(url)
                .build();

        okHttpClient.newCall(request).enqueue(new ContentUrlCheckCallback(url, sf));

        return sf;
    }

    final class ContentUrlCheckCallback implements Callback {
        private final SettableFuture<PlayerChoreographerEvent.StreamStatus> future;
        private final String url;

        ContentUrlCheckCallback(String url, SettableFuture<PlayerChoreographerEvent.StreamStatus> sf) {
            this.url = url;
            this.future = sf;
        }

        @Override
        public final void onFailure(Call call, IOException e) {
            // Only the exception's text is logged; the stack trace is not.
            logger.warn("checkUrl onFailure: url: {},  exception: {}", url, e.toString());
            future.setException(e);
        }

        @Override
        public final void onResponse(Call call, Response response) throws IOException {
            int responseCode = response.code();
            // Closes the response right after reading the code, which releases the connection.
            response.close();
            // A code with no matching status falls back to NoContent, so an unexpected HTTP code
            // never fails the future.
            future.set(PlayerChoreographerEvent.StreamStatus.forCode(responseCode)
                    .or(PlayerChoreographerEvent.StreamStatus.NoContent));
        }
    }
}
