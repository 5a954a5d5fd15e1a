/*
 * Value object holding a bitrate, frame rate and I-frame interval. withBitrate produces a changed
 * copy and leaves the other two fields as they are. equals and hashCode cover all three fields, so
 * two configs compare equal exactly when all three match.
 */
package velbedex.bc.encode;

public final class VideoCodecConfig {
    public final int bitrate;
    public final int frameRate;
    public final int iFrameInterval;

    public VideoCodecConfig(final int bitrate, final int frameRate, final int iFrameInterval) {
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.iFrameInterval = iFrameInterval;
    }

    /**
     * Returns a new instance instead of changing this one.
     */
    public final VideoCodecConfig withBitrate(final int bitrate) {
        return new VideoCodecConfig(bitrate, this.frameRate, this.iFrameInterval);
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + bitrate;
        result = prime * result + iFrameInterval;
        result = prime * result + frameRate;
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
        VideoCodecConfig other = (VideoCodecConfig)obj;
        if(bitrate != other.bitrate) {
            return false;
        }
        if(iFrameInterval != other.iFrameInterval) {
            return false;
        }

        if(frameRate != other.frameRate) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "VideoCodecConfig [bitrate=" + bitrate + ", frameRate=" + frameRate + ", iFrameInterval=" + iFrameInterval + "]";
    }
}
