/*
 * Value class for a video encoder's bitrate, frame rate and I-frame interval. withBitrate derives
 * a copy that differs in one field. equals and hashCode use all three fields, so two configs with
 * the same numbers compare equal.
 */
package tv.velbedex.bcencoder.mediarecording;

public final class VideoCodecConfig {

	public final int bitrate;
	public final int frameRate;
	public final int iFrameInterval;

	public VideoCodecConfig(final int bitrate, final int frameRate, final int iFrameInterval) {
		super();
		this.bitrate = bitrate;
		this.frameRate = frameRate;
		this.iFrameInterval = iFrameInterval;
	}

	public final VideoCodecConfig withBitrate(final int newBitrate) {
		// Returns a new instance rather than mutating, so existing holders of this config keep
		// their values.
		return new VideoCodecConfig(newBitrate, frameRate, iFrameInterval);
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
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final VideoCodecConfig other = (VideoCodecConfig) obj;
		if (bitrate != other.bitrate) {
			return false;
		}
		if (iFrameInterval != other.iFrameInterval) {
			return false;
		}
		if (frameRate != other.frameRate) {
			return false;
		}
		return true;
	}

	@Override
	public final String toString() {
		return "VideoCodecConfig [bitrate=" + bitrate + ", frameRate=" + frameRate + ", iFrameInterval="
				+ iFrameInterval + "]";
	}

}
