/*
 * Lists the platform encoders for one MIME type and carries per-encoder results that color-space
 * matching fills in later. getEncoders walks MediaCodecList and creates one descriptor for each
 * encoder listing the type, compared case-insensitively. Each descriptor copies the encoder's name
 * and accepted color formats. The list is null when mimeType is null or nothing matches. With dump
 * set, each match's profile and level pairs are also logged by constant name.
 * colorSpaceConverterIdx, cameraCSP and encoderCSP stay 0 here until
 * ColorSpaceConv.getSuitableCodecs sets them.
 */
package tv.velbedex.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaCodecDesc {
    private static final Logger logger = LoggerFactory.getLogger( MediaCodecDesc.class );

    /**
     * Runs the search with dump off and discards the returned list.
     */
    public static void getEncoders( final String mimeType ) {
        getEncoders( mimeType, false );
    }

    public static LinkedList<MediaCodecDesc> getEncoders(final String mimeType, final boolean dump ) {
        LinkedList<MediaCodecDesc> allDesc = null;

        if ( mimeType != null ) {
            for ( int i = 0; i < MediaCodecList.getCodecCount(); i++ ) {
                final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt( i );
                if (codecInfo.isEncoder()) {
                    // A descriptor is created for every supported type string that equals
                    // mimeType.
                    for ( final String codecType : codecInfo.getSupportedTypes() ) {
                        if (( codecType != null ) && codecType.equalsIgnoreCase(mimeType)) {
                            MediaCodecInfo.CodecCapabilities capabilties = null;
                            // If the capability query fails, only this type of this codec is
                            // skipped and the scan goes on.
                            try {
                                capabilties = codecInfo.getCapabilitiesForType( codecType );
                            } catch ( Exception e ) {
                                continue;
                            }

                            final MediaCodecDesc desc = new MediaCodecDesc();
                            desc.name = codecInfo.getName();
                            desc.mimeType = mimeType;
                            // This is always true here, since only codecs that passed the
                            // isEncoder check reach this point.
                            desc.isEncoder = codecInfo.isEncoder();
                            // Holds the capabilities' array itself, not a copy.
                            desc.colorFormats = capabilties.colorFormats;

                            // populate returned list
                            if ( allDesc == null ) {
                                allDesc = new LinkedList();
                            }
                            allDesc.add(desc);

                            if ( dump ) {
                                // A fresh name map is made per descriptor and filled once, on the
                                // first profile level, from CodecProfileLevel's public int fields.
                                final SparseArray<String> codecProfileLevelMapping = new SparseArray<String>();

                                logger.debug("codec #{}", i);
                                logger.debug("name: {}", codecInfo.getName());
                                logger.debug("is encoder: {}", codecInfo.isEncoder());
                                logger.debug("type: {}", codecType);
                                logger.debug("capabilities:");
                                MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilties.profileLevels;
                                for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
                                    if ( codecProfileLevelMapping.size() == 0 ) {
                                        for ( Field field : profileLevel.getClass().getFields() ) {
                                            if ( field.getType().equals( int.class ) ) {
                                                try {
                                                    codecProfileLevelMapping.put( field.getInt( profileLevel ), field.getName() );
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                    }
                                    logger.debug("profile: {} [{}] | level: {} [{}]",
                                            codecProfileLevelMapping.get(profileLevel.profile),
                                            profileLevel.profile,
                                            codecProfileLevelMapping.get(profileLevel.level),
                                            profileLevel.level
                                    );
                                }
                            }
                        }
                    }
                }
            }
        }

        // Callers must check for null, since no empty list is ever returned.
        return allDesc;
    }

    public String name;
    public String mimeType;
    /**
     * Package-private so ColorSpaceConv can match these formats against the camera's preview
     * formats.
     */
    int[] colorFormats;
    boolean isEncoder;
    /**
     * Holds the index of the conversion pair in ColorSpaceConv's Table, which is passed to
     * convertFrame as idx.
     */
    public int colorSpaceConverterIdx;
    /**
     * Holds the camera preview ImageFormat chosen for this encoder.
     */
    public int cameraCSP;
    /**
     * Holds the encoder color format that the converted frames must use.
     */
    public int encoderCSP;
}
