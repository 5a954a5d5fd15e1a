/*
 * Pairs a frame's bytes and its audio or video kind with a timestamp. The timestamp is stored in
 * the unit it was created with and converted to the caller's unit on each read. All fields are
 * final, but the byte array is shared rather than copied, both by the constructor and by
 * withTimeStamp. equals and hashCode compare the array by content.
 */
package tv.velbedex.bcencoder.mediarecording;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public final class TimeStampedFrame {

	public final FrameType type;
	public final byte[] frame;

	public static enum FrameType {
		Audio,
		Video;
	}

	private final long timestamp;

	private final TimeUnit timeUnit;

	public TimeStampedFrame(final FrameType type, final byte[] frame,
			final long timestamp, final TimeUnit timeUnit) {
		this.type = type;
		this.frame = frame;
		this.timestamp = timestamp;
		this.timeUnit = timeUnit;
	}

	/**
	 * Builds a new frame around the same byte array with only the timestamp and unit replaced,
	 * leaving this one unchanged.
	 */
	public final TimeStampedFrame withTimeStamp(final long ts, final TimeUnit tu) {
		return new TimeStampedFrame(type, frame, ts, tu);
	}

	public final long getTimestamp(final TimeUnit tu) {
		// TimeUnit.convert truncates toward zero, so a stored 1500 MICROSECONDS read in
		// MILLISECONDS gives 1.
		return tu.convert(timestamp, timeUnit);
	}

	@Override
	public final String toString() {
		return "TimeStampedFrame [type=" + type + ", timestamp=" + timestamp + ", timeUnit="
				+ timeUnit + ", frameLength=" + frame.length + "]";
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(frame);
		result = prime * result + ((timeUnit == null) ? 0 : timeUnit.hashCode());
		// Folds the 64-bit timestamp into 32 bits by XOR-ing its high and low halves.
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		result = prime * result + (type != null ? type.hashCode() : 0);
		return result;
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		TimeStampedFrame other = (TimeStampedFrame) obj;
		if (!Arrays.equals(frame, other.frame)) {
			return false;
		}
		// Units and raw values are compared without conversion, so frames at 1 SECONDS and 1000
		// MILLISECONDS are unequal even though getTimestamp agrees.
		if (timeUnit != other.timeUnit) {
			return false;
		}
		if (timestamp != other.timestamp) {
			return false;
		}
		if (type != other.type) {
			return false;
		}
		return true;
	}

}
