/*
 * Collects playback statistics from player callbacks and forwards them to UMS through an actor
 * that owns all reporting state. Each public method turns a callback into a message for the
 * propagator actor. The actor queues buffer and resolution events as Common entries and gathers
 * bandwidth samples in a list builder. Two self-rescheduling timers drain that state: the short
 * one sends at most one queued Common, and the long one sends at most one Common together with
 * every bandwidth sample gathered since its last tick. startClient must run before any other
 * method, because each of them tells the actor it creates.
 */
package tv.velbedex.ums;

import java.io.Serializable;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.UnmodifiableList;
import quince.Verify;

import tv.velbedex.actor.Actor;
import tv.velbedex.ums.OutboundUmsMessage.BandwidthReport;
import tv.velbedex.ums.OutboundUmsMessage.Benchmark;
import tv.velbedex.ums.OutboundUmsMessage.Common;
import tv.velbedex.ums.OutboundUmsMessage.ResolutionReport;
import tv.velbedex.ums.OutboundUmsMessage.StatObject;
import tv.velbedex.ums.OutboundUmsMessage.Stats;

/**
 * Handles sending the stream stats to UMS.
 * 
 * When the user is only buffering every 1 seconds we will send only a Common, so the buffer empty stat won't wait until the 5 sec timer to reach UMS.
 * On 5 seconds we will send both Bandowidths and Common (buffer stat).
 */
public class StreamStatClient {
    
    /**
     * Default period of the Poll timer, which sends bandwidth reports with a Common; the 1000 ms
     * value below drives PollCommon.
     */
    private static final long STAT_REPORT_DELAY_MILLIS = 5000;
    private static final long BUFEMPTY_REPORT_DELAY_MILLIS = 1000;
    
    private static final Logger logger = LoggerFactory.getLogger(StreamStatClient.class);

    private final UmsClient umsClient;
    private final long statReportDelayMillis;
    private final long bufemptyReportDelayMillis;

    /**
     * Null until startClient runs, and every other public method dereferences it.
     */
    private Actor.AddressT<IStreamStatPropagatorMsg> propagatorActor;
    private final ScheduledExecutorService executor;

    public StreamStatClient(
            final UmsClient umsClient,
            final ScheduledExecutorService executor
    ) {
        this(umsClient, STAT_REPORT_DELAY_MILLIS, BUFEMPTY_REPORT_DELAY_MILLIS, executor);
    }

    /**
     * Both periods are in milliseconds and go to Actor.scheduleMessage unchanged; the propagator
     * receives the stat period, and it reads the bufempty period from this instance.
     */
    protected StreamStatClient(
            final UmsClient umsClient,
            final long statReportDelayMillis,
            final long bufemptyReportDelayMillis,
            final ScheduledExecutorService executor
    ) {
        this.umsClient = umsClient;
        this.statReportDelayMillis = statReportDelayMillis;
        this.bufemptyReportDelayMillis = bufemptyReportDelayMillis;
        this.executor = executor;
    }

    /**
     * Builds the propagator on the given executor, marking bandwidth reports as ECDN when the
     * provider matches, then sends Start so both timers begin; calling it again creates a new
     * actor and rebinds the field.
     */
    public void startClient(final String streamUrl, @Nullable final String provider) {
        propagatorActor = Actor.typed(
                Actor.create(
                        new StreamStatPropagator(umsClient, statReportDelayMillis, streamUrl, isProviderEcdn(provider)),
                        executor
                )
        );
        propagatorActor.tell(StreamStatPropagatorMsg.Start);
    }

    public void stopClient() {
        propagatorActor.tell(StreamStatPropagatorMsg.Stop);
    }

    /**
     * The actor drops this event until the first bufferFilled has arrived, so start-up buffering
     * is not counted.
     */
    public void bufferEmpty() {
        propagatorActor.tell(StreamStatPropagatorMsg.BufferEmpty);
    }

    public void bufferFilled() {
        propagatorActor.tell(StreamStatPropagatorMsg.BufferFilled);
    }

    /**
     * The actor copies the size and timestamp into a BandwidthReport and holds it until the next
     * Poll tick.
     */
    public void bandwidthReport(long size, long timestampMillis) {
        propagatorActor.tell(
                new BandwidthReportMsg(size, timestampMillis)
        );
    }

    /**
     * Queued as a Common with a ResolutionReport and no bufempty flag, so it shares the one Common
     * that each tick sends with buffer events.
     */
    public void videoSizeChanged(int width, int height) {
        propagatorActor.tell(
                new VideoSizeChangedMsg(width, height)
        );
    }

    /**
     * Case-insensitive match; a null provider gives false, as String.equalsIgnoreCase returns
     * false for null.
     */
    private static boolean isProviderEcdn(@Nullable final String provider) {
        return "ECDN".equalsIgnoreCase(provider);
    }

    /**
     * Common type for every message the propagator accepts, so the typed actor address takes both
     * the enum constants and the two data classes.
     */
    interface IStreamStatPropagatorMsg {
    }

    /**
     * Start, Stop, BufferEmpty and BufferFilled come from the client; the actor sends Poll and
     * PollCommon only to itself through scheduleMessage.
     */
    enum StreamStatPropagatorMsg implements IStreamStatPropagatorMsg {
        Start,
        Stop,
        Poll,
        PollCommon,
        BufferEmpty,
        BufferFilled
    }

    /**
     * Immutable value message; equals and hashCode compare size and timeMillis only.
     */
    static final class BandwidthReportMsg implements Serializable, IStreamStatPropagatorMsg {

        public final long size;
        public final long timeMillis;

        private BandwidthReportMsg(final long size, final long timeMillis) {
            this.size = size;
            this.timeMillis = timeMillis;
        }

        @Override
        public final boolean equals(@Nullable final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final BandwidthReportMsg that = (BandwidthReportMsg) o;
            if (size != that.size) return false;
            if (timeMillis != that.timeMillis) return false;
            return true;
        }

        @Override
        public final int hashCode() {
            // Folds each long to an int by xoring its high and low halves; for size 4294967297
            // both halves are 1, so the fold is 0 and the result becomes the fold of timeMillis.
            int result = (int) (size ^ (size >>> 32));
            result = 31 * result + (int) (timeMillis ^ (timeMillis >>> 32));
            return result;
        }

        @Override
        public final String toString() {
            return "BandwidthReportMsg{" +
                    "size=" + size +
                    ", timeMillis=" + timeMillis +
                    '}';
        }
    }

    /**
     * Actor body; as an inner class it reads executor and bufemptyReportDelayMillis from the
     * enclosing client but keeps its own statReportDelayMillis. Its fields are touched only from
     * message handling, and no locking is done around them.
     */
    class StreamStatPropagator implements Actor.Fun<Actor.Address, Actor.Behavior> {

        private final UmsClient umsClient;
        private final long statReportDelayMillis;
        private final String streamUrl;
        private final boolean playingFromEcdn;

        /**
         * FIFO of pending Commons in which either timer's tick takes at most one, so a burst is
         * spread out; three buffer events queued before a 1 s tick go out on three successive
         * ticks, sooner if a Poll tick takes one in between.
         */
        private final Queue<Common> commonQueue = new LinkedBlockingQueue<Common>();

        /**
         * Gathers BandwidthReports between Poll ticks; send replaces it with a fresh builder after
         * building.
         */
        private UnmodifiableList.Builder<BandwidthReport> bandwidthReportBuilder = UnmodifiableList.builder();

        /**
         * Set by the first BufferFilled; until then buffer events are not queued.
         */
        private boolean initialBufferFilled;

        public StreamStatPropagator(
                final UmsClient umsClient,
                final long statReportDelayMillis,
                final String streamUrl,
                final boolean playingFromEcdn
        ) {
            this.umsClient = Verify.verifyNotNull(umsClient);
            this.statReportDelayMillis = Verify.verifyNotNull(statReportDelayMillis);
            this.streamUrl = Verify.verifyNotNull(streamUrl);
            this.playingFromEcdn = playingFromEcdn;
        }

        @Override
        public Actor.Behavior apply(final Actor.Address self) {

            return new Actor.Behavior() {
                @Override
                public Actor.Effect apply(final Object message) {

                    // Bandwidth samples only accumulate here, and nothing is sent until Poll.
                    if (message instanceof BandwidthReportMsg) {
                        final BandwidthReportMsg bandwidthReportMsg = (BandwidthReportMsg) message;
                        bandwidthReportBuilder.add(
                                new BandwidthReport(
                                        bandwidthReportMsg.size,
                                        bandwidthReportMsg.timeMillis,
                                        streamUrl,
                                        playingFromEcdn
                                )
                        );
                    } else if (message instanceof VideoSizeChangedMsg) {

                        final VideoSizeChangedMsg videoSizeChangedMsg = (VideoSizeChangedMsg) message;
                        commonQueue.offer(
                                createCommonForResolutionReport(videoSizeChangedMsg.width, videoSizeChangedMsg.height, streamUrl)
                        );
                    } else {

                        if (message instanceof StreamStatPropagatorMsg) {

                            switch ((StreamStatPropagatorMsg) message) {
                                case Start:
                                    // Arms both timers, and each handler below reschedules its own
                                    // message, so the short tick repeats every
                                    // bufemptyReportDelayMillis and the long one every
                                    // statReportDelayMillis.
                                    Actor.scheduleMessage(executor, self, StreamStatPropagatorMsg.PollCommon, bufemptyReportDelayMillis);
                                    Actor.scheduleMessage(executor, self, StreamStatPropagatorMsg.Poll, statReportDelayMillis);
                                    return Actor.stay;
                                case Poll:
                                    send();
                                    // Rescheduled after sending, so each period counts from when
                                    // the previous tick was handled.
                                    Actor.scheduleMessage(executor, self, StreamStatPropagatorMsg.Poll, statReportDelayMillis);
                                    return Actor.stay;
                                case PollCommon:
                                    sendCommonOnly();
                                    Actor.scheduleMessage(executor, self, StreamStatPropagatorMsg.PollCommon, bufemptyReportDelayMillis);
                                    return Actor.stay;
                                case Stop:
                                    // Returns Actor.die without sending, so anything still queued
                                    // or in the builder stays unsent.
                                    return Actor.die;
                                case BufferEmpty:
                                    // Example: Filled, Empty, Filled queues Common(bufempty true)
                                    // and then Common(bufempty false), because the first Filled
                                    // only sets the flag; an Empty before any Filled queues
                                    // nothing.
                                    if (initialBufferFilled) {
                                        commonQueue.offer(createCommonForBufemptyReport(true, streamUrl));
                                    }
                                    return Actor.stay;
                                case BufferFilled:

                                    // The buffer will be not empty after the buffering, but we don't report
                                    // the firs buffer-not-empty when the initialBufferFilled == false, this way
                                    // we measure the real buffering times.
                                    if (initialBufferFilled) {
                                        commonQueue.offer(createCommonForBufemptyReport(false, streamUrl));
                                    } else {
                                        initialBufferFilled = true;
                                    }
                                    return Actor.stay;
                                default:
                                    // No constant reaches this case, since all six are handled
                                    // above.
                                    return Actor.stay;
                            }
                        } else {
                            // No match
                            return Actor.stay;
                        }
                    }
                    // Reached after the bandwidth and resolution branches, which fall out of the
                    // if chain.
                    return Actor.stay;
                }
            };
        }

        private void send() {
            // Takes at most one Common even when several are queued.
            final Common common = commonQueue.poll();
            final List<BandwidthReport> reports = bandwidthReportBuilder.build();
            // Reset before the send, so if sendOutboundUmsMessage returns false for lack of a
            // connection, the samples and the polled Common are dropped rather than kept for the
            // next tick.
            bandwidthReportBuilder = UnmodifiableList.builder();

            if (!reports.isEmpty() || common != null) {
                // Benchmark is null when there are no samples, so a Stats may carry only a Common;
                // when both parts are absent nothing is sent.
                final Benchmark benchmark = reports.isEmpty() ? null : new Benchmark(reports);
                final StatObject statObject = new StatObject(benchmark, common);
                final Stats stats = new Stats(statObject);
                umsClient.sendOutboundUmsMessage(stats);
            }
        }

        private void sendCommonOnly() {
            // Peeking first means an empty queue sends nothing, and bandwidth samples are left for
            // the next Poll tick.
            if (commonQueue.peek() != null) {
                final Common common = commonQueue.poll();
                final StatObject statObject = new StatObject(null, common);
                final Stats stats = new Stats(statObject);
                umsClient.sendOutboundUmsMessage(stats);
            }
        }

        /**
         * Buffer-event Common: bufempty is true when the buffer ran dry and false when it
         * refilled, and there is no resolution report.
         */
        private Common createCommonForBufemptyReport(
                final boolean bufempty,
                final String streamUrl) {
            return new Common(
                    Verify.verifyNotNull(streamUrl),
                    bufempty,
                    null);
        }

        /**
         * Resolution Common with the bufempty field left null.
         */
        private Common createCommonForResolutionReport(
                final int width,
                final int height,
                final String streamUrl) {
            return new Common(
                    Verify.verifyNotNull(streamUrl),
                    null,
                    new ResolutionReport(width, height));
        }
    }

    /**
     * Immutable message for a resolution change; equals and hashCode use width and height only.
     */
    final static class VideoSizeChangedMsg implements Serializable, IStreamStatPropagatorMsg {

        public final int width;
        public final int height;

        public VideoSizeChangedMsg(final int width, final int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public final boolean equals(@Nullable final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final VideoSizeChangedMsg that = (VideoSizeChangedMsg) o;
            if (width != that.width) return false;
            if (height != that.height) return false;
            return true;
        }

        @Override
        public final int hashCode() {
            // For 1280x720 the hash is 31*1280+720 = 40400.
            int result = width;
            result = 31 * result + height;
            return result;
        }

        @Override
        public final String toString() {
            return "VideoSizeChangedMsg{" +
                    "width=" + width +
                    ", height=" + height +
                    '}';
        }
    }
}
