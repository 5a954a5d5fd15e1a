/*
 * Adds bandwidth reporting to the stream statistics helper. While a client is started, an actor on
 * the supplied executor reads this uid's received bytes from TrafficStats every second. It passes
 * the increase since the previous reading, together with the interval, to bandwidthReport.
 * startClient creates a fresh actor and primes the byte baseline before delegating; stopClient
 * tells the actor to die, so startClient must run first.
 */
package tv.velbedex.player.android.internal.mediaplayer.framework;

import android.net.TrafficStats;

import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nullable;

import tv.velbedex.actor.Actor;
import tv.velbedex.player.internal.MediaPlayerModuleBase;
import tv.velbedex.ums.StreamStatClient;

public class AndroidStreamStatHelper extends MediaPlayerModuleBase.StreamStatHelper {

    private static final long REPORT_DELAY_MILLIS = 1000L;
    private final int uid;
    private final ScheduledExecutorService executor;
    /**
     * Starts at 0 and is overwritten with the current counter when the actor handles Start.
     */
    private long downloadedBytesAtLastReport;
    private Actor.AddressT<BandwidthHelperMsg> bandwidthHelperActor;

    public AndroidStreamStatHelper(final StreamStatClient streamStatClient, final int uid,
                                   final ScheduledExecutorService executor) {
        super(streamStatClient);
        this.uid = uid;
        this.executor = executor;
    }

    enum BandwidthHelperMsg {Start, Poll, Stop}

    @Override
    public void startClient(final String title, @Nullable final String onBehalfofAwsId) {
        bandwidthHelperActor = Actor.typed(Actor.create(new BandwidthHelper(REPORT_DELAY_MILLIS), executor));
        bandwidthHelperActor.tell(BandwidthHelperMsg.Start);
        super.startClient(title, onBehalfofAwsId);
    }

    @Override
    public void stopClient() {
        bandwidthHelperActor.tell(BandwidthHelperMsg.Stop);
        super.stopClient();
    }

    class BandwidthHelper implements Actor.Fun<Actor.Address, Actor.Behavior> {
        private final long bandwidthReportDelayMillis;

        private BandwidthHelper(final long bandwidthReportDelayMillis) {
            this.bandwidthReportDelayMillis = bandwidthReportDelayMillis;
        }

        @Override
        public Actor.Behavior apply(final Actor.Address self) {
            return new Actor.Behavior() {
                @Override
                public Actor.Effect apply(final Object message) {
                    switch ((BandwidthHelperMsg) message) {
                        case Start:
                            // Start only sets the baseline and throws the delta away, so the first
                            // report covers one interval rather than all traffic before the start.
                            calculateDownloadedSize();
                            Actor.scheduleMessage(executor, self, BandwidthHelperMsg.Poll, bandwidthReportDelayMillis);
                            return Actor.stay;
                        case Poll:
                            bandwidthReport(calculateDownloadedSize(), bandwidthReportDelayMillis);
                            Actor.scheduleMessage(executor, self, BandwidthHelperMsg.Poll, bandwidthReportDelayMillis);
                            return Actor.stay;
                        case Stop:
                            return Actor.die;
                    }
                    return Actor.stay;
                }
            };
        }

        private long calculateDownloadedSize() {
            // Example: a counter of 10,000 at Start and 12,500 at the first Poll reports 2,500
            // bytes and makes 12,500 the new baseline.
            final long allRxBytes = TrafficStats.getUidRxBytes(uid);

            final long downloadedBytesSinceLastReport = allRxBytes - downloadedBytesAtLastReport;
            downloadedBytesAtLastReport = allRxBytes;
            return downloadedBytesSinceLastReport;
        }
    }
}
