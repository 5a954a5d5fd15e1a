/*
 * Chooses H.264 ("video/avc") encoders that can be fed from a camera's preview frames through one
 * of a fixed set of color-space conversions, which the native convertFrame performs. Table holds
 * the allowed conversions as (camera ImageFormat, encoder color format) pairs. canConvert matches
 * those pairs against the camera's preview formats and one encoder's accepted formats.
 * getSuitableCodecs keeps each encoder that has a match and records the matched pair index and
 * both formats on its descriptor. It caches non-empty lists per camera type in a static list. The
 * pair index stored here is the idx that convertFrame expects.
 */
package tv.velbedex.media;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.util.Pair;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.velbedex.helper.VelbedexCamera;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ColorSpaceConv {
    private final static Logger logger = LoggerFactory.getLogger( ColorSpaceConv.class );

    // !!! do not change the order (see canConvert to understand)
    private static final int[] Table = new int[] {
            ImageFormat.YV12, 2130706688,
            ImageFormat.YV12, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            ImageFormat.NV21, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            ImageFormat.NV21, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
    };

    /**
     * Returns a flat list of triples (pair index, camera format, encoder format) for every Table
     * pair whose input is in inputFormats and whose output is in outputFormats. It returns null
     * when no pair matches. Triples follow Table order, so the first triple is the earliest
     * matching pair. For example, camera formats [NV21] and an encoder accepting only
     * COLOR_FormatYUV420SemiPlanar match at t = 6 and give [3, NV21, YUV420SemiPlanar].
     */
    private static LinkedList<Integer> canConvert( final List<Integer> inputFormats, final int[] outputFormats ) {
        LinkedList<Integer> result = null;

        // tricky part - Table must contain [ fmt_inp, fmt_out ] pairs so t + 1 means fmt_out
        for ( int t = 0; t < Table.length; t += 2 ) {
            for ( Integer input : inputFormats ) {
                if ( Table[ t ] == input ) {
                    for ( int o = 0; o < outputFormats.length; o++ ) {
                        if ( outputFormats[ o ] == Table[ t + 1 ] ) {
                            if ( result == null ) {
                                result = new LinkedList();
                            }
                            result.add( t / 2 ); // index of the conversion found in the table !!!
                            result.add( input );
                            result.add( outputFormats[ o ] );
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Shared by every call and keyed by camera type. Entries are only appended, and only for
     * non-empty encoder lists.
     */
    static LinkedList<Pair<VelbedexCamera.CameraType,LinkedList<MediaCodecDesc>>> cachedCodecs = new LinkedList();

    /**
     * Does a linear scan and returns the first list stored for camType, or null if that type has
     * not been cached.
     */
    private static LinkedList<MediaCodecDesc> getCachedCodecs( VelbedexCamera.CameraType camType ) {
        LinkedList<MediaCodecDesc> codecs = null;
        for (Pair<VelbedexCamera.CameraType,LinkedList<MediaCodecDesc>> entry : cachedCodecs) {
            if ( entry.first == camType ) {
                codecs = entry.second;
                break;
            }
        }

        return codecs;
    }

    /**
     * Returns null when cam is null. A cache hit returns the same list object each time, so
     * callers share those descriptors.
     */
    public static LinkedList<MediaCodecDesc> getSuitableCodecs( Camera cam,
                                                                VelbedexCamera.CameraType cameraType ) {
        LinkedList<MediaCodecDesc> result;

        if ( cam == null ) {
            result = null;
        } else {
            result = getCachedCodecs( cameraType );
            if ( result == null ) {
                // look for camera preview formats
                final Camera.Parameters params = cam.getParameters();
                // we want to look in formats that the camera supports
                final List<Integer> previewFormats = params.getSupportedPreviewFormats();

                // Maps ImageFormat constant values to their field names. It is used only to make
                // the diagnostic log readable.
                final SparseArray<String> imgFmt = new SparseArray();

                // fill sparse for introspection
                for (Field field : ImageFormat.class.getFields()) {
                    if (field.getType().equals(int.class)) {
                        try {
                            // Field.getInt ignores its argument for static fields, so the class
                            // passed here does not change the value. Fields that cannot be read
                            // are skipped by the empty catch.
                            logger.debug("cam: {} -> {}", new Object[]{field.getName(), field.getInt(MediaCodecInfo.CodecCapabilities.class)});
                            imgFmt.put(field.getInt(ImageFormat.class), field.getName());
                        } catch (Exception e) {
                        }
                    }
                }

                // A null or empty list of preview formats is treated as no camera.
                final boolean hasCamera = previewFormats != null && previewFormats.size() > 0;

                // we want to support certain codec
                final LinkedList<MediaCodecDesc> encoders = MediaCodecDesc.getEncoders( "video/avc", true );

                final boolean hasEncoders = encoders != null && encoders.size() > 0;

                // Maps CodecCapabilities constant values to their names so encoder color formats
                // can be logged by name.
                final SparseArray<String> codecColorMapping = new SparseArray();

                if ( hasEncoders ) {
                    assert encoders != null;

                    for (Field field : MediaCodecInfo.CodecCapabilities.class.getFields()) {
                        if (field.getType().equals(int.class)) {
                            try {
                                logger.debug("{} -> {}",
                                        new Object[]{field.getName(), field.getInt(MediaCodecInfo.CodecCapabilities.class)});
                                codecColorMapping.put(field.getInt(MediaCodecInfo.CodecCapabilities.class), field.getName());
                            } catch (Exception e) {
                            }
                        }
                    }

                    // Logs every avc encoder and its accepted color formats before any filtering.
                    for (MediaCodecDesc desc : encoders) {
                        logger.debug( desc.name );
                        for ( int colorFormat : desc.colorFormats ) {
                            logger.debug( "{} -> {}",
                                    codecColorMapping.get( colorFormat ),
                                    colorFormat );
                        }
                    }
                }

                // Matching needs both sides. Otherwise the code only logs diagnostics and result
                // stays null.
                if ( hasEncoders && hasCamera ) {
                    assert encoders != null;
                    // each camera has a list of color spaces (that it can provide)
                    // also each encoder has a list of color spaces (that it accepts)
                    // first we pick the suitable encoders

                    // look for a color space converter between camera CSP and encoder CSP
                    for ( final Iterator<MediaCodecDesc> it = encoders.iterator(); it.hasNext(); ) {
                        final MediaCodecDesc desc = it.next();
                        // Each encoder is matched against the same camera preview formats.
                        LinkedList<Integer> candidates = canConvert( previewFormats, desc.colorFormats );
                        if ( candidates != null ) {
                            // Only the first triple is used, so earlier Table pairs take priority.
                            // The Integer values are unboxed into the descriptor's int fields.
                            desc.colorSpaceConverterIdx = candidates.pollFirst();
                            desc.cameraCSP = candidates.pollFirst();
                            desc.encoderCSP = candidates.pollFirst();
                            logger.debug( "setting color space converter (idx: {})", desc.colorSpaceConverterIdx );
                        } else {
                            // Removing through the iterator keeps the loop valid while encoders
                            // without any conversion are dropped.
                            it.remove();
                        }
                    }

                    // An empty list is not cached, so a camera type with no usable encoder is
                    // queried again on every call.
                    if ( !encoders.isEmpty() ) {
                        cachedCodecs.add( new Pair( cameraType, encoders ) );
                    }

                    // This may be an empty list, which is distinct from the null returned when the
                    // camera or the encoders are missing.
                    result = encoders;
                } else {
                    // Reached when the camera or the encoders are missing. It logs each side's
                    // formats by constant name to show why nothing matched.
                    logger.debug( "Formats supported by the camera:" );
                    if ( hasCamera ) {
                        assert previewFormats != null;
                        for ( Integer i : previewFormats ) {
                            logger.debug( "{} [{}]", imgFmt.get( i ), i );
                        }
                    } else {
                        logger.debug( "no camera found" );
                    }

                    logger.debug( "Formats supported by the avc encoder(s):" );
                    if ( hasEncoders ) {
                        assert encoders != null;
                        for ( MediaCodecDesc desc : encoders ) {
                            logger.debug( "encoder: {}", desc.name );
                            for ( int colorFormat : desc.colorFormats ) {
                                logger.debug( "color format(s): {} [{}]",
                                        codecColorMapping.get( colorFormat ),
                                        colorFormat );
                            }
                        }
                    } else {
                        logger.debug( "no avc encoder found" );
                    }
                }
            }
        }

        return result;
    }

    // idx is the index of the conversion pair in Table
    public static native int convertFrame( byte[] frameBuffer, byte[] dest, int srcFmt, int dstFmt, int w, int h, int idx );
}
