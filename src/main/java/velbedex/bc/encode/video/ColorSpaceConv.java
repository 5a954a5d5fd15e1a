package velbedex.bc.encode.video;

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

import velbedex.bc.camera.Camera;
import velbedex.bc.camera.CameraType;

/**
 * Class to convert from camera color space to codec (encoder) color space
 * It is implemented as few utils methods and look up table based on discovered 
 * supported values of color spaces from camera and codec.
 */
@TargetApi(16)
public class ColorSpaceConv {
    private static final Logger logger = LoggerFactory.getLogger(ColorSpaceConv.class);
    
    /**
     * Lookup table to define which combination of camera and encoder (codec) color space
     * is supported by present VideoThread implementation
     * Stored as a tuple of camera color space and codec color space 
     */
    private static final int[] Table = {
        // camera color space, codec color space
        // camera COLOR_* values taken from ImageFormat class
        // codec COLOR_* values taken from MediaCodecInfo.CodecCapabilities class
        ImageFormat.YV12,                          MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar,
        ImageFormat.YV12,                          MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
        ImageFormat.NV21,                          MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
        ImageFormat.NV21,                          MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
    };
    
    /**
     * Stores the suitable codecs already discovered for each camera type
     */
    private static LinkedList<Pair<CameraType, LinkedList<MediaCodecDesc> >> cachedCodecs=new LinkedList<Pair<CameraType,LinkedList<MediaCodecDesc> >>();
    
    /**
     * Returns flat triples (Table row index, camera format, codec format) for every Table row that
     * both sides support, in Table order and then camera list order. Returns null, never an empty
     * list, when nothing matches. Example: an NV21 camera with an encoder offering YUV420Planar
     * and YUV420SemiPlanar gives [2, NV21, Planar, 3, NV21, SemiPlanar].
     */
    private static LinkedList<Integer> canConvert(List<Integer> colorspaceCam, int[] colorspaceEnc) {
        LinkedList<Integer> result = null;
        // Each Table row is two ints, so i steps by 2 and i/2 is the row index that convertFrame
        // later takes as csIdx.
        for(int i=0; i < Table.length; i+=2) 
            for(Integer cCS:colorspaceCam) 
                if (Table[i] == cCS) 
                    for(int j=0; j<colorspaceEnc.length;j++) 
                        if ( colorspaceEnc[j] == Table[i+1]) {
                            if (result == null)
                                result = new LinkedList<Integer>();
                            result.add(i/2);
                            result.add(cCS);
                            result.add(colorspaceEnc[j]); 
                        }
        
        return result;
    }
    
    /**
     * Find out all combinations of camera and encoder color spaces present in Table
     * 
     * @param camera - camera info
     * @param csType - camera type the discovered codecs are cached for
     * 
     * @return List of suitable codecs
     */
    public static LinkedList<MediaCodecDesc> getSuitableCodecs(Camera camera,
                                                               CameraType csType) {
        // A null camera returns null before the cache is read or written.
        LinkedList<MediaCodecDesc> result = null;
        if (camera == null)
            return result;
        
        // check if requested camera type has already been discovered
        result = getCachedCodecs(csType);
                
        // The cache is keyed only by csType, so a second camera of the same type gets the first
        // one's list without rediscovery.
        if (result == null) {
            List<Integer> cameraColorSpace = camera.getSupportedPreviewFormats();
            SparseArray<String> colorNames = new SparseArray<String>();
           
            // Builds a value-to-name map of the int constants in ImageFormat. Fields that cannot
            // be read are skipped silently.
            for(Field f:ImageFormat.class.getFields()) {
                if (!f.getType().equals(int.class))
                    continue;
    
                try {
                    f.getName();
                    Integer.valueOf(f.getInt(MediaCodecInfo.CodecCapabilities.class));
                    
                    colorNames.put(f.getInt(ImageFormat.class), f.getName());
    
                } catch (Exception e) { }
            }
            
            // A null or empty preview format list counts the same as no camera support.
            boolean supportedCSCamera = cameraColorSpace != null && cameraColorSpace.size() > 0;
            
            LinkedList<MediaCodecDesc> mclist = MediaCodecDesc.getEncoders("video/avc", true);
                            
            boolean supportedEnc = mclist!=null && mclist.size() > 0;
            
            SparseArray<String> codecColorNames = new SparseArray<String>();
            
            if (supportedEnc) {
                assert mclist !=null;
                for(Field f:MediaCodecInfo.CodecCapabilities.class.getFields()) {
                    if (!f.getType().equals(int.class))
                        continue;
    
                    try {
                        f.getName();
                        Integer.valueOf(f.getInt(MediaCodecInfo.CodecCapabilities.class));
                        
                        codecColorNames.put(f.getInt(MediaCodecInfo.CodecCapabilities.class), f.getName());
    
                    } catch (Exception e) { }
                }
                for(MediaCodecDesc mcd:mclist) {
                    String name = mcd.name;
                    for(int f:mcd.colorFormats) {
                        codecColorNames.get(f);
                        Integer.valueOf(f);
                    }
                }

            }    
    
            // result is mclist itself, and codecs with no matching Table row are removed from it
            // in place through the iterator.
            if (supportedEnc && supportedCSCamera) {
                assert mclist !=null;
                result = mclist;
                
                for(Iterator<MediaCodecDesc> it = mclist.iterator(); it.hasNext(); ) {
                    MediaCodecDesc mcd = it.next();
                    LinkedList<Integer> lst = canConvert(cameraColorSpace, mcd.colorFormats);
                    if ( lst!=null) {
                        // Only the first triple is used, so it is the earliest matching Table row
                        // that is kept. Reordering Table changes which conversion each codec gets.
                        mcd.colorSpaceConverterIdx = lst.pollFirst();
                        mcd.cameraCSP        = lst.pollFirst();
                        mcd.encoderCSP       = lst.pollFirst();
                        Integer.valueOf(mcd.colorSpaceConverterIdx);
                    }
                    else {
                        it.remove();
                    }
                }
                
                // An empty list is returned but not cached, so the next call for this csType runs
                // discovery again. A cached list is the same instance on every later call, so
                // changes made by a caller show up in the cache.
                if ( ! result.isEmpty() )
                    cachedCodecs.add( new Pair<CameraType, LinkedList<MediaCodecDesc>>(csType, result)); 
            }
            else {
                // On this path result stays null.
                if (supportedCSCamera) {
                    assert cameraColorSpace !=null;
                    for(Integer f:cameraColorSpace) {
                        colorNames.get(f);
                    }
                }
                if (supportedEnc) {
                    assert mclist !=null;
                    for(MediaCodecDesc mcd:mclist) {
                        String name = mcd.name;
                        for(int f:mcd.colorFormats) {
                            codecColorNames.get(f);
                            Integer.valueOf(f);
                        }
                    }
                }   
            }
        }
    
        return result;
    }

    /**
     * Linear scan in which the first entry whose type is identical (==) to csType wins. Returns
     * null if there is none.
     */
    private static LinkedList<MediaCodecDesc> getCachedCodecs(CameraType csType) {
    	LinkedList<MediaCodecDesc> result = null;
    	for(Pair<CameraType, LinkedList<MediaCodecDesc>> p:cachedCodecs) 
            if (p.first == csType) {
                result = p.second;
                break;
            }
    	
    	return result;
	}

	/**
     * Static JNI wrapper to native image converter functions
     * 
     * @param src - source frame byte array
     * @param dst - destination frame bytes array
     * 
     * @param csIdx - kind of src - destination conversion. Must be in range 0,... Table.length/2-1
     * @param srcw - width of source frame
     * @param srch - height of source frame
     * @param dstw - width of destination frame
     * @param dsth - height of destination frame
     *     
     */
    public static native int convertFrame(byte[] src, byte[] dst, 
                                          int csIdx, 
                                          int srcw, int srch,
                                          int dstw, int dsth);
}
