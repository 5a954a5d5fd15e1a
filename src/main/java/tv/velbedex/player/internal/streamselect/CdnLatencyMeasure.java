/*
 * Measures how long it takes to open an HTTP connection to a CDN ping URL, and averages such
 * measurements across the servers of a location. Subclasses supply the measuring lifecycle and the
 * selected location. measureLatency returns microseconds or one of two negative markers, and
 * locationLatency expects only real measurements, since the markers would pull the mean down.
 */
package tv.velbedex.player.internal.streamselect;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import javax.annotation.Nullable;

import quince.Verify;

import tv.velbedex.ums.InboundUmsMessage;

public abstract class CdnLatencyMeasure
{
    /**
     * Negative markers returned in place of a latency, so they stay apart from measured
     * microsecond values.
     */
    final static long CDN_TIMEOUT = -1;
    final static long CDN_UNREACHABLE = -2;

    final static long CDN_MEASURE_DELAY_MS = 300000; // 5 minutes
    final static int CDN_MEASURE_TIMEOUT_MS = 500;

    /**
     * Package-private, so only classes in this package can extend it.
     */
    CdnLatencyMeasure()
    {
    }

    protected long measureLatency(String pingUrl)
    {
        long latencyUs;
        HttpURLConnection urlConnection = null;
        try {
            final URL url = new URL(pingUrl);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(CDN_MEASURE_TIMEOUT_MS);
            urlConnection.setReadTimeout(CDN_MEASURE_TIMEOUT_MS);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestMethod("GET");

            // Only connect() is timed; the response code is read after endTime and adds nothing to
            // the figure.
            final long startTime = System.nanoTime();
            urlConnection.connect();
            final long endTime = System.nanoTime();

            // For example, 42,000,000 ns elapsed gives 42,000 µs.
            final long latency = endTime - startTime;
            //nano to micro
            latencyUs = latency / 1000;

            // Reading the response code waits for the response within the read timeout; a timeout
            // here also reaches the CDN_TIMEOUT branch, replacing the latency just computed.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
               latencyUs = CDN_UNREACHABLE; // CDN answered, but not with HTTP 200
            }
        }
        catch (SocketTimeoutException e) {
            // SocketTimeoutException is an IOException, so it has to be caught first to be told
            // apart from other failures.
            latencyUs = CDN_TIMEOUT;
        }
        catch (IOException e) {
            latencyUs = CDN_UNREACHABLE;
        }
        finally {
            // urlConnection stays null when the URL is malformed or opening fails, hence the check
            // before disconnecting.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return latencyUs;
    }

    protected long locationLatency(List<MeasuredCdnServer> measuredCdnServers)
    {
        Verify.verifyNotNull(measuredCdnServers, "Measured boxes must not be null!");
        Verify.verify(!measuredCdnServers.isEmpty(), "Can't calculate latency on an empty Location.");

        long locationLatencyUs = 0;

        for (MeasuredCdnServer measuredCdnBox : measuredCdnServers) {
            locationLatencyUs += measuredCdnBox.latencyUs;
        }

        // Integer mean that truncates: 30000, 40000 and 50001 sum to 120001, and dividing by 3
        // gives 40000.
        locationLatencyUs /= measuredCdnServers.size();
        return locationLatencyUs;
    }


    public abstract void startMeasuring(InboundUmsMessage.CdnProvider cdnProvider, String protocol);
    public abstract void stopMeasuring();
    public abstract boolean isRunning();
    public abstract boolean hasCompletedMeasurement();
    @Nullable
    public abstract MeasuredCdnLocation getSelectedCdnLocation();
}
