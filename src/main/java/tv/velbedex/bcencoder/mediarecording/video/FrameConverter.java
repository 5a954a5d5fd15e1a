package tv.velbedex.bcencoder.mediarecording.video;

/**
 * Converts a video frame received from the camera to the format that can be directly
 * sent to the MediaCodec instance.
 *
 */
public interface FrameConverter {

	/**
	 * converterIdx selects the conversion; the caller sizes outData for the encoded resolution.
	 */
	void convertFrame(final byte[] inData,
			final byte[] outData,
			final int converterIdx,
			final VideoResolution previewSize,
			final VideoResolution encodedSize);
}
