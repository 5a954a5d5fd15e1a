package tv.velbedex.bcencoder.mediarecording.video;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class MediaCodecDesc 
{
	private static final Logger logger = LoggerFactory.getLogger(MediaCodecDesc.class);

	public String mimeType;
	public String name;
	/**
	 * cameraCSP, encoderCSP and colorSpaceConverterIdx are set only by
	 * ColorSpaceConv.getSuitableCodecs and stay 0 until then.
	 */
	public int cameraCSP;
	public int encoderCSP;
	public int colorSpaceConverterIdx;
	boolean isEncoder;
	int[] colorFormats;

	/**
	 * The resulting list is discarded; only the codec walk happens.
	 */
	public static void getEncoders(final String mimeType)
	{
		getEncoders(mimeType, false);
	}
	
	/**
	 * Lists the encoders supporting the given mime type, optionally
	 * collecting their profile and level data
	 * 
	 * @param mimeType
	 *            encoder supported mime type should be defined
	 */
	public static LinkedList<MediaCodecDesc> getEncoders(final String mimeType, final boolean debugDump) 
	{
		// Returns null for a null mime type and also when no encoder matches, never an empty list.
		if (mimeType == null) {
			return null;
		}

		LinkedList<MediaCodecDesc> result = null;

		for (int codecIdx = 0; codecIdx < MediaCodecList.getCodecCount(); codecIdx++) { // codecs loop start
			MediaCodecInfo mediaCodecInfo = MediaCodecList
					.getCodecInfoAt(codecIdx);

			if (mediaCodecInfo.isEncoder()) { // encoder loop start

				String[] types = mediaCodecInfo.getSupportedTypes();
				for (int typeIdx = 0; typeIdx < types.length; typeIdx++) {

					// The mime type is compared ignoring case. Each matching type entry of a codec
					// adds its own descriptor.
					if (types[typeIdx] != null
							&& types[typeIdx].equalsIgnoreCase(mimeType)) {
						
						MediaCodecInfo.CodecCapabilities codecCapab;
						try {
						codecCapab = mediaCodecInfo
								.getCapabilitiesForType(types[typeIdx]);
						} catch (Exception e) {
							// Codecs whose capability query throws are left out of the result.
							continue; // Skipping codecs which causes issues
						}
						MediaCodecDesc desc = new MediaCodecDesc();
						desc.name = mediaCodecInfo.getName();
						desc.mimeType = mimeType;
						desc.isEncoder = mediaCodecInfo.isEncoder();
						desc.colorFormats = codecCapab.colorFormats;

						if (result == null) {
							result = new LinkedList<MediaCodecDesc>();
						}
						result.add(desc);

						// The descriptor is already added, so skipping the profile-level walk does
						// not change the result.
						if (!debugDump) {
							continue;
						}
						SparseArray<String> profileLevelFlags = new SparseArray<String>();
						Integer.valueOf(codecIdx);
						mediaCodecInfo.getName();
						Boolean.valueOf(mediaCodecInfo.isEncoder());

						for (MediaCodecInfo.CodecProfileLevel profileLevel : codecCapab.profileLevels) {
							// codec debug level loop start

							// filling in the names of the flags
							if (profileLevelFlags.size() == 0) {
								Field flags[] = profileLevel.getClass()
										.getFields();

								for (Field field : flags) {
									if (field.getType().equals(int.class)) {
										try {
											profileLevelFlags.put(
													field.getInt(profileLevel),
													field.getName());
										} catch (Exception e) {
										}
									}
								}
							}

							// filling string with debug data
							Object[] args = new Object[] {
									profileLevelFlags.get(profileLevel.profile),
									Integer.valueOf(profileLevel.profile),
									profileLevelFlags.get(profileLevel.level),
									Integer.valueOf(profileLevel.level) };

						} // codec debug level loop end
					}
				}
			} // encoder loop end
		}// codecs loop end

		return result;
	}
	
}
