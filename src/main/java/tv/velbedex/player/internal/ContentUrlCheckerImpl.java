/*
 * Checks a stream URL without blocking the caller. Each call starts its own thread, which sends an
 * HTTP HEAD request and completes the returned future either with the status mapped from the
 * response code or with the IOException that stopped it.
 */
package tv.velbedex.player.internal;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.concurrent.ListenableFuture;
import quince.concurrent.SettableFuture;

public class ContentUrlCheckerImpl implements ContentUrlChecker {

    private static final Logger logger = LoggerFactory.getLogger(ContentUrlCheckerImpl.class);

    @Override
    public ListenableFuture<PlayerChoreographerEvent.StreamStatus> checkUrl(final String url) {
        SettableFuture<PlayerChoreographerEvent.StreamStatus> future = SettableFuture.create();
        new WorkerThread(url, future).start();
        return future;
    }

    static class WorkerThread extends Thread {

        private final String url;
        private final SettableFuture<PlayerChoreographerEvent.StreamStatus> future;

        WorkerThread(String url, SettableFuture<PlayerChoreographerEvent.StreamStatus> future) {
            super("ContentUrlCheckerImp.WorkerThread");
            this.url = url;
            this.future = future;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoInput(false);
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                // HEAD asks only for status and headers, which is all the mapping below needs.
                connection.setRequestMethod("HEAD");
                // With redirects followed, the code read is the one from the final location, so a
                // redirect to a working stream maps like a direct hit.
                connection.setInstanceFollowRedirects(true);
                connection.connect();

                int responseCode = connection.getResponseCode();
                connection.disconnect();

                // A response code that forCode cannot map falls back to NoContent, so the future
                // gets a status for any code the server returns.
                future.set(PlayerChoreographerEvent.StreamStatus.forCode(responseCode).or(PlayerChoreographerEvent.StreamStatus.NoContent));
            } catch (IOException exception) {
                logger.warn("checkUrl onFailure: url: {},  exception: {}", url, exception.toString());
                future.setException(exception);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
