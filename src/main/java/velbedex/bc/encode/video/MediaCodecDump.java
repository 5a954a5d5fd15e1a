/*
 * Walks every codec that MediaCodecList reports and, for each media type it supports, reads its
 * profile/level pairs and its color formats. Each value is looked up in a reverse map from int
 * constant value to field name, built by reflection over CodecProfileLevel and CodecCapabilities.
 * Both maps live for the whole call and are filled once, on first use, then reused for every later
 * codec.
 */
package velbedex.bc.encode.video;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.SparseArray;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class MediaCodecDump {
    private static final Logger logger = LoggerFactory.getLogger(MediaCodecDump.class);

    public static void print() {
        SparseArray<String> profileNames = new SparseArray<String>();
        SparseArray<String> colorNames = new SparseArray<String>();
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            Integer.valueOf(i);
            info.getName();
            Boolean.valueOf(info.isEncoder());
            for(String t:info.getSupportedTypes()) {
                MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(t);
                for (MediaCodecInfo.CodecProfileLevel lvl:caps.profileLevels) {
                    // The profile map is built from the first level seen. SparseArray.put
                    // replaces, so when two int fields share a value the field read later keeps
                    // its name.
                    if (profileNames.size()==0)
                        for(Field f:lvl.getClass().getFields()) {
                            if (!f.getType().equals(int.class))
                                continue;
                            try {
                                profileNames.put(f.getInt(lvl), f.getName());
                            } catch (Exception e) { }
                        }
                    
                    profileNames.get(lvl.profile);
                    Integer.valueOf(lvl.profile);
                    profileNames.get(lvl.level);
                    Integer.valueOf(lvl.level);
                }
                
                for(int f:caps.colorFormats) {
                    // For static fields, getInt ignores the object argument, so passing the Class
                    // object reads each constant; any field whose read throws is skipped by the
                    // empty catch.
                    if (colorNames.size()==0)
                        for(Field g:MediaCodecInfo.CodecCapabilities.class.getFields()) {
                            if (!g.getType().equals(int.class))
                                continue;
                            try {
                                colorNames.put(g.getInt(MediaCodecInfo.CodecCapabilities.class), g.getName());
                            } catch (Exception e) { }
                        }
                    colorNames.get(f);
                    Integer.valueOf(f);
                }
            }
        }         
        
    }
}
