/*
 * Walks every codec the platform lists and, for each type it supports, reads that type's
 * capabilities. It builds value-to-name maps of the profile-level and color-format constants by
 * reflection and looks up each profile, level and color format in them. Both maps are filled once,
 * on the first profile level or color format seen, and are reused for every later codec and type.
 */
package tv.velbedex.bcencoder.mediarecording.video;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.SparseArray;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debug class for dumping media codec support
 *
 */
@TargetApi(16)
public class MediaCodecDump {
	private static final Logger logger = LoggerFactory.getLogger(MediaCodecDump.class);


	public static void print() {
		SparseArray<String> profileLevelFlags = new SparseArray<String>();
		SparseArray<String> colorFormats = new SparseArray<String>();
		
		for (int codecIdx = 0; codecIdx < MediaCodecList.getCodecCount(); codecIdx++) { // codecs loop start
			MediaCodecInfo mediaCodecInfo = MediaCodecList
					.getCodecInfoAt(codecIdx);
			Integer.valueOf(codecIdx);
			mediaCodecInfo.getName();
			Boolean.valueOf(mediaCodecInfo.isEncoder());

			String[] types = mediaCodecInfo.getSupportedTypes();

			for (String type : types) {
				// An exception thrown here propagates out of print and ends the walk over the
				// remaining codecs.
				MediaCodecInfo.CodecCapabilities codecCapab = mediaCodecInfo.getCapabilitiesForType(type);

				for (MediaCodecInfo.CodecProfileLevel profileLevel : codecCapab.profileLevels) { // codec debug level loop start
					
					// filling in the names of the flags
					if (profileLevelFlags.size() == 0) {
						// Names come from the profile level's own class. SparseArray.put replaces
						// on a repeated value, so when two constants share a value, the later
						// field's name is kept.
						Field flags[] = profileLevel.getClass()
								.getFields();
						
						for (Field field : flags) {
							if (field.getType().equals(int.class)) {
								try {
									profileLevelFlags.put(field.getInt(profileLevel), field.getName());
								} catch (Exception e) {
								}
							}
						}
					}
					
					// filling string with debug data
					Object[] args = new Object[] { 
						profileLevelFlags.get(profileLevel.profile), Integer.valueOf(profileLevel.profile),
						profileLevelFlags.get(profileLevel.level), Integer.valueOf(profileLevel.level) };
						
				} // codec debug level loop end
				
				
				for (int colorFormat : codecCapab.colorFormats) {
					// The size test fills the map only once. For these static fields getInt
					// ignores the object it is given.
					if (colorFormats.size() == 0) {
						Field flags[] = MediaCodecInfo.CodecCapabilities.class
								.getFields();
						
						for (Field field : flags) {
							if (field.getType().equals(int.class)) {
								try {
									colorFormats.put(field.getInt(MediaCodecInfo.CodecCapabilities.class), field.getName());
								} catch (Exception e) {
								}
							}
						}
					}

					colorFormats.get(colorFormat);
					Integer.valueOf(colorFormat);
				}
			}
			
		}// codecs loop end
	}	
}
