package tv.velbedex.bcencoder.mediarecording.video;

/**
 * In application video frame conversion is performed by the
 * {@link ColorSpaceConv} class.
 *
 */
public class CombinedAppFrameConverter implements FrameConverter {

	/**
	 * Passes the preview size as input dimensions and the encoded size as output dimensions; both
	 * sizes must be non-null.
	 */
	@Override
	public void convertFrame(final byte[] inData,
			final byte[] outData,
			final int converterIdx,
			final VideoResolution previewSize,
			final VideoResolution encodedSize) {
		ColorSpaceConv.convertFrame(inData,
				outData,
				converterIdx,
				previewSize.width,
				previewSize.height,
				encodedSize.width,
				encodedSize.height);
	}

}
