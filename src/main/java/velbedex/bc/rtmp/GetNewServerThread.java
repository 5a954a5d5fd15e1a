/*
 * Polls the RGW getServer endpoint on its own thread until it gets a usable server URL or is
 * canceled, and reports each outcome to a listener. Each pass makes a blocking request, passes a
 * success, a session error or a generic error to the listener on this worker thread, then sleeps
 * five seconds. Apart from cancel(), the loop ends only on a success whose URL has both a host and
 * a path; every error path, the session error included, retries after the delay.
 */
package velbedex.bc.rtmp;

import android.net.Uri;
import android.os.SystemClock;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;
import quince.Strings;
import quince.Verify;

import retrofit2.Response;

import velbedex.bc.rgw.BroadcasterRgwClient;
import velbedex.bc.rgw.GetServerResponse;

class GetNewServerThread extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(GetNewServerThread.class);

    private static final int RETRY_DELAY_MILLIS = 5_000;

    private final FlashServerListener listener;
    private final long channelId;
    private final BroadcasterRgwClient rgwClient;
    private final String oldServer;

    /**
     * Volatile because cancel() is called from another thread while run() reads the flag at each
     * loop check.
     */
    private volatile boolean isCanceled;

    GetNewServerThread(
            long channelId,
            FlashServerListener listener,
            BroadcasterRgwClient rgwClient,
            String oldServer) {
        this.channelId = channelId;
        this.listener = Verify.verifyNotNull(listener);
        this.rgwClient = rgwClient;
        this.oldServer = oldServer;
    }

    /**
     * The flag is read only at the top of the loop, and SystemClock.sleep does not respond to
     * notifyAll, so a pass already under way still finishes its request, callback and five-second
     * sleep.
     */
    public void cancel() {
        isCanceled = true;
        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public void run() {
        boolean success = false;
        while (!success && !isCanceled) {
            // oldServer never changes, so every retry reports the same failed server; null or
            // empty counts as none, is sent as null, and Retrofit omits it.
            Optional<String> failedServer = !Strings.isNullOrEmpty(oldServer)
                    ? Optional.of(oldServer)
                    : Optional.<String> absent();
            try {
                Response<GetServerResponse> response = rgwClient.getServer(channelId, failedServer.orNull()).execute();
                if (response.isSuccessful()) {
                    GetServerResponse serverResponse = response.body();
                    if (serverResponse.success) {
                        Uri uri = Uri.parse(serverResponse.serverUrl);
                        String host = uri.getHost();
                        String path = uri.getPath();
                        // Only the host reaches the listener, and the path is checked but not
                        // used. If either is null, nothing is reported and the loop retries after
                        // the sleep.
                        if (host != null && path != null) {
                            success = true;
                            listener.onNewServer(host);
                        }
                    } else if (serverResponse.error != null && "E_SESSION".equals(serverResponse.error.code)) {
                        String error = serverResponse.error != null ? serverResponse.error.message : null;
                        logger.warn("Session or channel error: {}", error);
                        listener.onSessionOrChannelError();
                    } else {
                        logErrorResponse(serverResponse);
                        listener.onNewServerError();
                    }
                } else {
                    logErrorResponse(null);
                    listener.onNewServerError();
                }
            } catch (IOException exception) {
                logError(exception);
                listener.onNewServerError();
            }
            // This also runs after a success, so the thread stays alive for five seconds after
            // onNewServer.
            SystemClock.sleep(RETRY_DELAY_MILLIS);
        }
    }

    private void logErrorResponse(GetServerResponse serverResponse) {
        if (serverResponse != null && serverResponse.error != null) {
            String error = String.format("%s: %s", serverResponse.error.code, serverResponse.error.message);
            logger.warn("Error getting new server. {}", error);
        } else {
            logger.warn("Error getting new server.");
        }
    }

    private void logError(IOException exception) {
        logger.warn("Error getting new server. {}", exception);
    }

    interface FlashServerListener {
        void onNewServer(String server);
        void onNewServerError();
        void onSessionOrChannelError();
    }
}
