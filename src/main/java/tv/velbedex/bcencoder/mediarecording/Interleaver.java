package tv.velbedex.bcencoder.mediarecording;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Verify;

/**
 * Interleaving class for audio video frames from different queues. <br/>
 * It starts to interleave frames AFTER the base timestamp is known (by receiving non zero timestamp).<br/>
 * Moreover it only sends the frames from the queue ONLY if both the audio and video queues contain at least one frame.
 */
public class Interleaver {

	/**
	 * Thread-safe through the synchronized postFrame; nothing is sent until both an audio and a
	 * video frame have arrived.
	 */
	private static final boolean VERBOSE = false;
	private static final Logger logger = LoggerFactory.getLogger(Interleaver.class);
	private static final TimeUnit TU_MICROSEC = TimeUnit.MICROSECONDS;

	private final LinkedList<TimeStampedFrame> audioFrames = new LinkedList<>();
	private final LinkedList<TimeStampedFrame> videoFrames = new LinkedList<>();

	private final LinkedList<TimeStampedFrame> uncorrectedAudioFrames = new LinkedList<>();
	private final LinkedList<TimeStampedFrame> uncorrectedVideoFrames = new LinkedList<>();

	/**
	 * Null until both types have a positive timestamp; then the smaller first one. Example: audio
	 * 5000 µs, video 4200 µs gives base 4200, so that audio frame becomes 800.
	 */
	private Long baseTs;

	private final FrameDispatcher frameDispatcher;
	private long lastSentTs = 0l;

	public Interleaver(final FrameDispatcher frameDispatcher) {
		this.frameDispatcher = frameDispatcher;
	}

	public synchronized void postFrame(final TimeStampedFrame uncorrected) {
		// Reposted frames re-enter here on the same thread; the lock is reentrant, and baseTs is
		// already set, so they take the else branch.
		if (!canCorrectTimestamp()) {
			// cache frame until we know the base timestamp
			storeUncorrected(uncorrected);

			if (tryFindTimestampCorrection()) {
				// if the timestamp correction successful we can now deal with all the
				// frames that we postponed till we could determine the first correct timestamp
				repostUncorrectedFrames();
			}
		} else {
			// correct the timestamps according to the base timestamps
			final TimeStampedFrame timestampCorrected = correctTimestamp(uncorrected);

			// if we have the correction we can send frames if both queues have elements
			storeFrame(timestampCorrected);

			trySendFrames();
		}
	}

	private boolean canCorrectTimestamp() {
		return baseTs != null;
	}

	private void storeUncorrected(final TimeStampedFrame uncorrected) {
		// store based on the type
		switch (uncorrected.type) {
			case Audio:
				uncorrectedAudioFrames.offer(uncorrected);
				break;
			case Video:
				uncorrectedVideoFrames.offer(uncorrected);
				break;
		}
	}

	/**
	 * Frames with no positive timestamp stay cached until both queues hold at least one positive
	 * frame.
	 */
	private boolean tryFindTimestampCorrection() {
		final Long firstAudioTimestamp = getFirstTimestamp(uncorrectedAudioFrames);
		final Long firstVideoTimestamp = getFirstTimestamp(uncorrectedVideoFrames);

		if (firstAudioTimestamp != null && firstVideoTimestamp != null) {
			Verify.verify(firstAudioTimestamp > 0);
			Verify.verify(firstVideoTimestamp > 0);
				baseTs = Math.min(firstAudioTimestamp, firstVideoTimestamp);
		}

		return canCorrectTimestamp();
	}

	/**
	 * Returns null for an empty list or one with only non-positive timestamps.
	 */
	private static Long getFirstTimestamp(final LinkedList<TimeStampedFrame> frames) {
		// find the first frame with timestamp > 0
		for (final TimeStampedFrame f : frames) {
			final long ts = f.getTimestamp(TU_MICROSEC);
			if (ts > 0) {
				return ts;
			}
		}
		return null;
	}

	private void repostUncorrectedFrames() {
		// re-post the frames with the correction logic
		TimeStampedFrame f;
		// All audio is reposted before any video; trySendFrames still merges them by timestamp,
		// since it only sends while both queues are non-empty.
		while (null != (f = uncorrectedAudioFrames.poll())) {
			postFrame(f);
		}
		while (null != (f = uncorrectedVideoFrames.poll())) {
			postFrame(f);
		}

	}

	private TimeStampedFrame correctTimestamp(final TimeStampedFrame uncorrected) {
		final long timestamp = uncorrected.getTimestamp(TU_MICROSEC);
		final TimeStampedFrame tsf;
		// Zero stays zero instead of turning negative; sendFrame exempts zero from the order
		// check.
		if (timestamp != 0l) {
			tsf = uncorrected.withTimeStamp(timestamp - baseTs, TU_MICROSEC);
		} else {
			// correct-to-be-0 frames get through
			tsf = uncorrected;
		}
		return tsf;
	}

	private void storeFrame(final TimeStampedFrame timestampCorrected) {
		// put the frame to the appropriate queue
		switch (timestampCorrected.type) {
			case Audio:
				audioFrames.offer(timestampCorrected);
				break;
			case Video:
				videoFrames.offer(timestampCorrected);
				break;
			default:
				throw new IllegalArgumentException("Unknown frame type:" + timestampCorrected.type);
		}
	}

	private static String queueInfo(final LinkedList<TimeStampedFrame> audioFrames,
			final LinkedList<TimeStampedFrame> videoFrames, final TimeStampedFrame tsf) {
		return String.format("[%s%s] + %s/%s %s", repeat('A', audioFrames.size()),
				repeat('V', videoFrames.size()), tsf.type, tsf.getTimestamp(TU_MICROSEC), TU_MICROSEC);
	}

	private static String repeat(final char ch, final int count) {
		Verify.verify(count > 0);
		final StringBuilder sb = new StringBuilder(count);
		for (int i = 0; i < count; ++i) {
			sb.append(ch);
		}
		return sb.toString();
	}

	private void trySendFrames() {
		TimeStampedFrame f;
		// Stops as soon as either queue empties, so the last frame of one type waits for the next
		// frame of the other.
		while (null != (f = getSendableFrame())) {
			// send the frame that has the lower timestamp
			sendFrame(f);
		}
	}

	private TimeStampedFrame getSendableFrame() {
		final TimeStampedFrame audio = audioFrames.peek();
		final TimeStampedFrame video = videoFrames.peek();

		// now if we have a pair on both queues we check the earliest one to send
		if (audio != null && video != null) {
			final TimeStampedFrame toSend;
			// On equal timestamps video is sent first.
			if (audio.getTimestamp(TU_MICROSEC) < video.getTimestamp(TU_MICROSEC)) {
				// audio is possible to send
				toSend = audioFrames.poll();
			} else {
				toSend = videoFrames.poll();
			}
			return toSend;
		} else {
			// no frame can be sent now
			return null;
		}
	}

	private void sendFrame(final TimeStampedFrame tsf) {
		// validate the timestamps
		Verify.verify(tsf.getTimestamp(TU_MICROSEC) >= lastSentTs || 0l == tsf.getTimestamp(TU_MICROSEC));

		// Zero-stamped frames do not move the ordering mark.
		lastSentTs = 0l == tsf.getTimestamp(TU_MICROSEC) ? lastSentTs : tsf.getTimestamp(TU_MICROSEC);

		switch (tsf.type) {
			case Audio:
				frameDispatcher.postAacFrame(tsf);
				break;
			case Video:
				frameDispatcher.postH264Frame(tsf);
				break;
		}
	}

}
