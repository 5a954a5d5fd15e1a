/*
 * Holds one audio or video payload with a timestamp stored in its own TimeUnit, converted on each
 * read. withTimeStamp builds a new instance that shares the same byte array. Equality and hash
 * cover the payload contents, the unit, the raw timestamp and the type, so the same instant
 * expressed in two units compares unequal.
 */
package velbedex.bc.encode;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public final class TimeStampedFrame {
    public enum FrameType {
        Audio,
        Video
    }

    public final FrameType type;
    public final byte[] frame;
    private final long timestamp;
    private final TimeUnit timeUnit;

    public TimeStampedFrame(final FrameType type, final byte[] frame, final long timestamp, final TimeUnit tu) {
        this.type = type;
        // The array reference is stored as passed, without copying.
        this.frame = frame;
        this.timestamp = timestamp;
        this.timeUnit = tu;
    }

    public final TimeStampedFrame withTimeStamp(final long timestamp, final TimeUnit tu) {
        return new TimeStampedFrame(type, frame, timestamp, tu);
    }

    public final long getTimestamp(TimeUnit tu) {
        // TimeUnit.convert truncates when going to a coarser unit: 1500 µs read in milliseconds
        // gives 1.
        return tu.convert(timestamp, timeUnit);
    }

    @Override
    public final String toString() {
        return "TimeStampedFrame [type=" + type + ", timestamp=" + timestamp + ", timeUnit=" + timeUnit + ", frameLength=" + frame.length + "]";
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(frame);
        result = prime * result + ((timeUnit == null) ? 0 : timeUnit.hashCode());
        // Folds the 64-bit timestamp into 32 bits, as Long.hashCode does.
        result = prime * result + (int)(timestamp ^ (timestamp >>> 32));
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public final boolean equals(final Object obj) {
        if(this == obj) {
            return true;
        }
        if(obj == null) {
            return false;
        }
        if(getClass() != obj.getClass()) {
            return false;
        }
        TimeStampedFrame other = (TimeStampedFrame)obj;
        if(!Arrays.equals(frame, other.frame)) {
            return false;
        }
        if(timeUnit != other.timeUnit) {
            return false;
        }
        if(timestamp != other.timestamp) {
            return false;
        }
        if(type != other.type) {
            return false;
        }
        return true;
    }
}
