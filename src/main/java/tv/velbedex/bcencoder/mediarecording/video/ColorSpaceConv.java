/*
 * Decides which AVC encoders can take an opened camera's preview frames, and through which native
 * converter, and exposes that native conversion routine. getSuitableCodecs lists the encoders and
 * matches each one's color formats against the camera's preview formats through Table and
 * canConvert. For each encoder it keeps, it stores the chosen converter index and both color
 * spaces. Non-empty results are cached per CameraType in cachedCodecs, and later calls with a
 * non-null camera and the same type get the cached list back without querying the camera.
 */
package tv.velbedex.bcencoder.mediarecording.video;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;
import android.util.Pair;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.bcencoder.mediarecording.CameraType;
import tv.velbedex.camera.Camera;

@TargetApi(16)
public class ColorSpaceConv {
	private static final Logger logger = LoggerFactory.getLogger(ColorSpaceConv.class);

	/**
	 * converterIdx is the Table row that canConvert reports, meaning the array position divided by
	 * two, and the sizes are the input and output frame dimensions in pixels.
	 */
	public static native int convertFrame(byte[] inData, byte[] outData,
			int converterIdx, int inWidth, int inHeight, int outWidth,
			int outHeight);

	/*
	 * converter table: first value = supported by camera second value =
	 * supported by MediaCodec
	 */
	private static final int[] Table = new int[] {
			ImageFormat.YV12,
			2130706688,
			ImageFormat.YV12,
			MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
			ImageFormat.NV21,
			MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
			ImageFormat.NV21,
			MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
			};
	/**
	 * Entries are only ever appended, and only when non-empty. getCachedCodecs returns the first
	 * entry whose type is == to the requested one.
	 */
	static LinkedList<Pair<CameraType, LinkedList<MediaCodecDesc>>> cachedCodecs = 
			new LinkedList<Pair<CameraType, LinkedList<MediaCodecDesc>>>();

	// returns with converterIdx, the camera color space and the codec color
	// space, if can be converted
	private static LinkedList<Integer> canConvert(List<Integer> cameraSupportedCSP, int[] codecColorFormats) {

		// Stays null unless something matches, so callers test for null rather than for an empty
		// list.
		LinkedList<Integer> retList = null;

		// Steps through Table two entries at a time. Each row pairs a camera format at an even
		// position with a codec format at the next position. Every match of a camera format and a
		// codec format appends a triple, so the list holds a multiple of three values in Table
		// order. Example: camera [NV21] with codec formats [COLOR_FormatYUV420SemiPlanar] matches
		// only the row at position 6.
		for (int idx = 0; idx < Table.length; idx += 2) {

			for (Integer integer : cameraSupportedCSP) {
				if (Table[idx] == integer) {

					for (int colFormatIdx = 0; colFormatIdx < codecColorFormats.length; ++colFormatIdx) {
						if (codecColorFormats[colFormatIdx] == Table[idx + 1]) {

							if (retList ==  null)
								retList = new LinkedList<Integer>();

							// Stores the row number, not the array position: position 6 becomes
							// converter 3.
							retList.add(idx / 2); // converter idx
							retList.add(integer.intValue()); // camera CSP
							retList.add(codecColorFormats[colFormatIdx]); // encoder CSP
						}
					}
				}
			}
		}

		return retList;
	}

	/**
	 * Linear search that hands back the cached list object itself, so every caller for that type
	 * shares one LinkedList.
	 */
	private static LinkedList<MediaCodecDesc> getCachedCodecs(CameraType type) {
		
		for (Pair<CameraType, LinkedList<MediaCodecDesc>> pair : cachedCodecs) {
			if (pair.first == type) {
				return pair.second;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null when the camera is null, when it reports no preview formats, or when no AVC
	 * encoder is listed. Otherwise it returns the encoder list trimmed to the encoders that have a
	 * convertible format, and that list may be empty.
	 */
	public static LinkedList<MediaCodecDesc> getSuitableCodecs(
			Camera openedCamera, CameraType type) {

		if (openedCamera == null) {
			return null;
		}

		// On a cache hit the camera's formats are not read at all.
		LinkedList<MediaCodecDesc> filteredCodecList = getCachedCodecs(type);
		if (filteredCodecList != null) {
			return filteredCodecList;
		}
		
		final List<Integer> supportedPreviewFormats = openedCamera
				.getSupportedPreviewFormats();

		// find camera CSP values and their names
		SparseArray<String> supportedPreviewFormatsStr = new SparseArray<String>();
		// Builds a value-to-name map of ImageFormat's int constants by reflection, skipping
		// silently any field whose read throws.
		for (Field field : ImageFormat.class.getFields()) {
			if (field.getType().equals(int.class)) {
				try {
					field.getName();
					Integer.valueOf(field
							.getInt(MediaCodecInfo.CodecCapabilities.class));
					supportedPreviewFormatsStr.put(
							field.getInt(ImageFormat.class), field.getName());
				} catch (Exception e) {
				}
			}
		}

		final boolean isPreviewSupported = supportedPreviewFormats != null
				&& supportedPreviewFormats.size() > 0;

		// list available encoders (AVC encoders)
		final String MIME_TYPE = "video/avc";
		// With debugDump true, getEncoders also walks each encoder's profile levels. The list has
		// one entry per matching encoder, or is null when none matched.
		LinkedList<MediaCodecDesc> codecList = MediaCodecDesc.getEncoders(
				MIME_TYPE, true);

		final boolean isEncoderSupported = codecList != null && codecList.size() > 0;

		// find color space color space values
		SparseArray<String> encoderSupportedColorFormatsStr = new SparseArray<String>();

		if (isEncoderSupported) {
			// Same reflective value-to-name map, built from the color-format constants of
			// CodecCapabilities.
			for (Field field : MediaCodecInfo.CodecCapabilities.class
					.getFields()) {
				if (field.getType().equals(int.class)) {
					try {
						field.getName();
						Integer.valueOf(field
								.getInt(MediaCodecInfo.CodecCapabilities.class));
						encoderSupportedColorFormatsStr
								.put(field
										.getInt(MediaCodecInfo.CodecCapabilities.class),
										field.getName());
					} catch (Exception e) {
					}
				}
			}

			for (MediaCodecDesc codec : codecList) {

				for (int searchedFormat : codec.colorFormats) {
					encoderSupportedColorFormatsStr.get(searchedFormat);
					Integer.valueOf(searchedFormat);
				}
			}
		}

		if (isPreviewSupported && isEncoderSupported) { // if both is supported
														// we should be able to
														// encode

			Iterator<MediaCodecDesc> codecIterator = codecList.iterator();
			while (codecIterator.hasNext()) {
				MediaCodecDesc codec = codecIterator.next();
				// Only the first triple is read, so the lowest matching Table row wins. For
				// example, a camera with NV21 and an encoder offering both Planar and SemiPlanar
				// gets converter 2 (NV21 to Planar) rather than converter 3.
				LinkedList<Integer> retList = canConvert(supportedPreviewFormats, codec.colorFormats);
				if (retList != null) {
					codec.colorSpaceConverterIdx = retList.pollFirst().intValue();

					codec.cameraCSP = retList.pollFirst().intValue();
					codec.encoderCSP = retList.pollFirst().intValue();

					Integer.valueOf(codec.colorSpaceConverterIdx);
				} else {
					// Removing through the iterator drops the unusable encoder from codecList in
					// place without a ConcurrentModificationException.
					codecIterator.remove();
				}
			}

			// An empty result is returned but not cached, so the next call for this type probes
			// again.
			if (!codecList.isEmpty()) {
				cachedCodecs.add(new Pair<CameraType, LinkedList<MediaCodecDesc>>(type, codecList));
			}
			return codecList;

		} else {
			// iterate the collected data in case of no supported combination
			if (isPreviewSupported) {
				// preview formats and names
				for (Integer previewFormat : supportedPreviewFormats) {
					supportedPreviewFormatsStr.get(previewFormat.intValue());
				}
			}

			if (isEncoderSupported) {

				for (MediaCodecDesc codec : codecList) {

					for (int searchedFormat : codec.colorFormats) {
						encoderSupportedColorFormatsStr.get(searchedFormat);
						Integer.valueOf(searchedFormat);
					}
				}
			}
		}

		// Reached only when the camera has no preview formats or no AVC encoder was listed.
		return null;
	}
}
