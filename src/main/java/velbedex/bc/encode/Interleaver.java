/*
 * Merges audio and video frames into one stream ordered by timestamp and passes it to a
 * FrameDispatcher. Until a frame with a positive timestamp has arrived on both streams, frames are
 * parked in the uncorrected queues. The smaller of those two first timestamps becomes baseTs, and
 * every parked frame is posted again. After that, each frame is shifted by baseTs, queued by type
 * and sent while both queues hold a frame. postFrame is synchronized, so the queues, baseTs and
 * lastSentTs are guarded by the instance lock; the repost re-enters that lock.
 */
package velbedex.bc.encode;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Verify;

public class Interleaver {
    private static final boolean VERBOSE = false;
    private static final Logger logger = LoggerFactory.getLogger(Interleaver.class);
    private static final TimeUnit TU_MICROSEC = TimeUnit.MICROSECONDS;

    private final LinkedList<TimeStampedFrame> audioFrames = new LinkedList<TimeStampedFrame>();
    private final LinkedList<TimeStampedFrame> videoFrames = new LinkedList<TimeStampedFrame>();
    private final LinkedList<TimeStampedFrame> uncorrectedAudioFrames = new LinkedList<TimeStampedFrame>();
    private final LinkedList<TimeStampedFrame> uncorrectedVideoFrames = new LinkedList<TimeStampedFrame>();
    private final FrameDispatcher frameDispatcher;

    /**
     * Null until both streams have a positive timestamp; in microseconds; subtracted from every
     * nonzero timestamp after that.
     */
    private Long baseTs;
    /**
     * Last nonzero timestamp sent, used to check that output never goes backwards.
     */
    private long lastSentTs = 0;

    public Interleaver(final FrameDispatcher frameDispatcher) {
        this.frameDispatcher = frameDispatcher;
    }

    public synchronized void postFrame(TimeStampedFrame frame) {
        if(!canCorrectTimestamp()) {
            storeUncorrected(frame);
            // After baseTs is found, the recursive reposts take the else branch because
            // canCorrectTimestamp is now true.
            if(tryFindTimestampCorrection()) {
                repostUncorrectedFrames();
            }
        }
        else
        {
            frame = correctTimestamp(frame);
            storeFrame(frame);
            if(VERBOSE) logger.info("Storage: {}", queueInfo(audioFrames, videoFrames, frame));
            trySendFrames();
        }
    }

    private boolean canCorrectTimestamp() {
        return baseTs != null;
    }

    private void storeUncorrected(final TimeStampedFrame frame) {
        switch(frame.type) {
            case Audio:
                uncorrectedAudioFrames.offer(frame);
                break;
            case Video:
                uncorrectedVideoFrames.offer(frame);
                break;
        }
    }

    private boolean tryFindTimestampCorrection() {
        final Long audioTs = getFirstTimestamp(uncorrectedAudioFrames);
        final Long videoTs = getFirstTimestamp(uncorrectedVideoFrames);
        if (audioTs != null && videoTs != null) {
            Verify.verify(audioTs > 0);
            Verify.verify(videoTs > 0);

            // Example: first audio at 1000500 µs and first video at 1000000 µs gives baseTs
            // 1000000, so that audio frame becomes 500.
            baseTs = Math.min(audioTs, videoTs);
        }

        return canCorrectTimestamp();
    }

    /**
     * Skips frames with a timestamp of zero or below and returns the first positive one, or null
     * when there is none.
     */
    private static Long getFirstTimestamp(final LinkedList<TimeStampedFrame> frames) {
        Long result = null;
        for(final TimeStampedFrame frame : frames) {
            final long frameTs = frame.getTimestamp(TU_MICROSEC);
            if(frameTs > 0) {
                result = frameTs;
                break;
            }
        }

        return result;
    }

    /**
     * All audio is reposted before any video; getSendableFrame restores timestamp order across the
     * two queues.
     */
    private void repostUncorrectedFrames() {
        TimeStampedFrame frame;
        for(;;) {
            frame = uncorrectedAudioFrames.poll();
            if(frame == null) {
                break;
            }

            postFrame(frame);
        }
        for(;;) {
            frame = uncorrectedVideoFrames.poll();
            if(frame == null) {
                break;
            }

            postFrame(frame);
        }
    }

    private TimeStampedFrame correctTimestamp(TimeStampedFrame frame) {
        final long frameTs = frame.getTimestamp(TU_MICROSEC);

        // Zero timestamps stay zero instead of becoming -baseTs, and sendFrame lets zero through
        // its ordering check.
        if(frameTs != 0) {
            frame = frame.withTimeStamp(frameTs - baseTs, TU_MICROSEC);
        }

        return frame;
    }

    private void storeFrame(final TimeStampedFrame frame) {
        switch(frame.type) {
            case Audio:
                audioFrames.offer(frame);
                break;
            case Video:
                videoFrames.offer(frame);
                break;
            default:
                throw new IllegalArgumentException("Unknown frame type:" + frame.type);
        }
    }

    private static String queueInfo(final LinkedList<TimeStampedFrame> audioFrames, final LinkedList<TimeStampedFrame> videoFrames, final TimeStampedFrame frame) {
        return String.format("[%s%s] + %s/%s %s", repeat('A', audioFrames.size()), repeat('V', videoFrames.size()),
                frame.type, frame.getTimestamp(TU_MICROSEC), TU_MICROSEC);
    }

    private static String repeat(final char c, final int count) {
        Verify.verify(count > 0);
        final StringBuilder result = new StringBuilder(count);

        for(int i = 0; i < count; i++) {
            result.append(c);
        }

        return result.toString();
    }

    /**
     * Keeps sending while both queues hold a frame, so each call can send several frames that were
     * held back.
     */
    private void trySendFrames() {
        for(;;) {
            final TimeStampedFrame frame = getSendableFrame();
            if(frame == null) {
                break;
            }

            sendFrame(frame);
        }
    }

    /**
     * Returns null whenever either queue is empty, so the newest frames wait for the other stream.
     * Ties go to video because the comparison is strict: audio 40 and video 40 sends video first.
     */
    private TimeStampedFrame getSendableFrame() {
        TimeStampedFrame result = null;
        final TimeStampedFrame audioFrame = audioFrames.peek();
        final TimeStampedFrame videoFrame = videoFrames.peek();

        if(audioFrame != null && videoFrame != null) {
            if(audioFrame.getTimestamp(TU_MICROSEC) < videoFrame.getTimestamp(TU_MICROSEC)) {
                result = audioFrames.poll();
            }
            else {
                result = videoFrames.poll();
            }
        }

        return result;
    }

    private void sendFrame(final TimeStampedFrame frame) {
        // A sent timestamp must be at least the previous nonzero one, or exactly zero.
        Verify.verify(frame.getTimestamp(TU_MICROSEC) >= lastSentTs || frame.getTimestamp(TU_MICROSEC) == 0);
        // Zero timestamps leave lastSentTs unchanged, so they don't reset the ordering check.
        lastSentTs = frame.getTimestamp(TU_MICROSEC) == 0 ? lastSentTs : frame.getTimestamp(TU_MICROSEC);
        if(VERBOSE) logger.info(queueInfo(audioFrames, videoFrames, frame));

        switch (frame.type) {
            case Audio:
                frameDispatcher.postAacFrame(frame);
                break;
            case Video:
                frameDispatcher.postH264Frame(frame);
                break;
        }
    }
}
