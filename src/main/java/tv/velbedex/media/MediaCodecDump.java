/*
 * Logs, at debug level, every media codec the device reports: its index, name, whether it encodes,
 * and, for each supported MIME type, its profile/level pairs and color formats. Each numeric value
 * is logged next to a readable name. The names come from lookup tables built by reflecting over
 * the int constants of CodecProfileLevel and CodecCapabilities. The tables are filled lazily on
 * first use and reused for every later codec in the same print call.
 */
package tv.velbedex.media;

import android.annotation.SuppressLint;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("NewApi")

public class MediaCodecDump {
	private static final Logger logger = LoggerFactory.getLogger(MediaCodecDump.class);

	@SuppressWarnings("deprecation")
	public static void print() {
		// Each table maps a constant's value to its field name; SparseArray.put replaces an
		// existing key, so when two constants share a value the field reflected last supplies the
		// name.
		final SparseArray<String> codecProfileLevelMapping = new SparseArray<String>();
		final SparseArray<String> codecLevelMapping = new SparseArray<String>();
		final SparseArray<String> codecColorMapping = new SparseArray<String>();
		for (int counterA = 0; counterA < MediaCodecList.getCodecCount(); counterA++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(counterA);

			logger.debug( "codec #{}", counterA);
			logger.debug("name: {}", codecInfo.getName());
			logger.debug("is encoder: {}", codecInfo.isEncoder());
			for (final String type : codecInfo.getSupportedTypes()) {
				logger.debug("type: {}", type);
				logger.debug("capabilities:");
				final MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(type);
				for (final MediaCodecInfo.CodecProfileLevel profileLevel : capabilities.profileLevels) {
					// Both profile and level tables are filled together on the first profile level
					// seen; if no codec reports any, they stay empty and nothing is reflected.
					if (codecProfileLevelMapping.size() == 0) {
						for (Field field : profileLevel.getClass().getFields()) {
							if (field.getType().equals(Integer.TYPE) && Modifier.isStatic(field.getModifiers())) {
								try {
									// A field whose name contains "Level" goes to the level table
									// and any other static int to the profile table, so AVCLevel31
									// is filed as a level and AVCProfileHigh as a profile.
									if (field.getName().contains("Level")) {
										codecLevelMapping.put(field.getInt(profileLevel), field.getName());
									} else {
										codecProfileLevelMapping.put(field.getInt(profileLevel), field.getName());
									}
								} catch (Exception ex) {
								}
							}
						}
					}

					// A value with no matching constant logs its name as null, still followed by
					// the raw number in brackets.
					logger.debug( "profile: {} [{}] | level: {} [{}]",
							codecProfileLevelMapping.get(profileLevel.profile), profileLevel.profile,
							codecLevelMapping.get(profileLevel.level), profileLevel.level);
				}
				for (final int colorFormat : capabilities.colorFormats) {
					if (codecColorMapping.size() == 0) {
						for (Field field : MediaCodecInfo.CodecCapabilities.class.getFields()) {
							// Static is not checked here: getInt ignores the receiver for static
							// fields, while an instance int field throws IllegalArgumentException
							// with a Class receiver and is skipped by the empty catch.
							if (field.getType().equals(Integer.TYPE)) {
								try {
									codecColorMapping.put(field.getInt(MediaCodecInfo.CodecCapabilities.class), field.getName());
								} catch (Exception ex) {
								}
							}
						}
					}

					logger.debug( "color format: {} [{}]",
							codecColorMapping.get(colorFormat), colorFormat);
				}
				logger.debug( "++++");
			}
			logger.debug( "-------------------------");
		}
	}
}
