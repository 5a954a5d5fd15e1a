package velbedex.bc.encode.video;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to hold information about available video encoders from MediaCodec
 */
@TargetApi(16)
public class MediaCodecDesc {
    
    /**
     * Set by ColorSpaceConv.getSuitableCodecs from the first matching Table row. These stay 0
     * until then.
     */
    public int cameraCSP;
    public int encoderCSP;    
    /**
     * Codec class support color spaces
     */
    public int[] colorFormats;
    /**
     * Codec class instance name
     */
    public String name;
    /**
     * Index of color space converter
     */
    public int colorSpaceConverterIdx;

    /**
     * Specify if the codec is an encoder
     */
    boolean isEncoder;
    /**
     * Specify media type codec supported
     */
    public String mimeType;
    
    private static final Logger logger = LoggerFactory.getLogger(MediaCodecDesc.class);
    
    /**
     * Looks up the encoders for the specified media type, discarding the result
     * 
     * @param mime string to filter encoders for specified media type
     */
    public static void getEncoders(String mime) {
        // Calls with aboutAll false.
        getEncoders(mime, false);
    }
    /**
     * Find all available encoders in system for the specified media type
     * 
     * @param mime string to filter encoders for specified media type
     * @param aboutAll whether to also inspect the profile levels of each encoder
     * 
     * @return list of supported encoders, or null if none
     */
    public static LinkedList<MediaCodecDesc> getEncoders(String mime, boolean aboutAll) {
        // A null mime, or a system with no matching encoder, gives null rather than an empty list.
        // One entry is added for each codec and each supported type that matches mime, ignoring
        // case.
        LinkedList<MediaCodecDesc> lres = null;
        if (mime == null)
            return lres;

        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);

            // only consider encoders
            if (!info.isEncoder())
                continue;

            for(String t:info.getSupportedTypes()) {
                if (t == null || !t.equalsIgnoreCase(mime))
                    continue;

                MediaCodecInfo.CodecCapabilities caps;
                try {
                    caps = info.getCapabilitiesForType(t);
                } catch (Exception e) {
                    // A type whose capabilities cannot be read is skipped, and the remaining types
                    // are still checked.
                    continue;
                }

                MediaCodecDesc mcd = new MediaCodecDesc(); 
                mcd.name = info.getName();
                // This stores the requested mime string, not the codec's own spelling t.
                mcd.mimeType = mime;
                mcd.isEncoder = info.isEncoder();
                mcd.colorFormats = caps.colorFormats;
                if (lres == null)
                    lres = new LinkedList<MediaCodecDesc>();
                
                lres.add(mcd);
                
                if (aboutAll) {
                    SparseArray<String> profileNames = new SparseArray<String>();
                    Integer.valueOf(i);
                    info.getName();
                    Boolean.valueOf(info.isEncoder());
                    for (MediaCodecInfo.CodecProfileLevel lvl:caps.profileLevels) {
                        // The profile name map is built fresh for each codec type, from the int
                        // fields of the first level seen.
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
                }
            }
        }
        
        return lres;
    }
}
