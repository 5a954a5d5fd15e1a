/*
 * Encodes camera preview frames to H.264 synchronously on the caller's thread. start creates and
 * configures the MediaCodec encoder, and it must run before postFrame. Each postFrame may rebuild
 * the encoder if the bitrate config changed, then converts the frame into the reused outFrame
 * buffer through the native color space converter and queues it. It takes at most one output
 * event, passes the encoded bytes to the interleaver and hands the preview buffer back to the
 * camera. shutdown sets cancelled and releases the codec.
 */
package velbedex.bc.encode.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Preconditions;

import velbedex.bc.camera.Camera;
import velbedex.bc.encode.Interleaver;
import velbedex.bc.encode.TimeStampedFrame;
import velbedex.bc.encode.VideoCodecConfig;
import velbedex.bc.encode.VideoCodecConfigProvider;

@TargetApi(16)
public class VideoThread {
    private static final boolean VERBOSE = false;
    
	private static final Logger logger = LoggerFactory.getLogger(VideoThread.class);
	private static final TimeUnit TU_MICROSEC = TimeUnit.MICROSECONDS;
	private VideoCodecConfig videoCodecConfig;
	private final VideoCodecConfigProvider videoCodecConfigProvider;
	private final boolean fixedBitrateMode;
	private final Camera camera;
	private MediaCodec videoCodec;
	private ByteBuffer[] videoInputBuffers;
	private ByteBuffer[] videoOutputBuffers;
	private MediaFormat videoOutputFormat;
	private final Interleaver interleaver;
	private boolean cancelled = false;

	private MediaCodec.BufferInfo videobi = new MediaCodec.BufferInfo();

	private final VideoResolution previewSize;
	private final VideoResolution encodedSize;

	private MediaCodecDesc codecDesc;
	
	private final ByteBuffer outFrame;
	
	public VideoThread(Camera camera, VideoResolution previewSize,
					   VideoResolution encodedSize, boolean fixedBitrateMode,
					   VideoCodecConfig videoCodecConfig, Interleaver interleaver, 
					   MediaCodecDesc mcd, VideoCodecConfigProvider videoCodecConfigProvider) {
		this.camera = Preconditions.checkNotNull(camera);
		this.fixedBitrateMode = fixedBitrateMode;
		this.previewSize = previewSize;
		this.encodedSize = encodedSize;
		this.videoCodecConfigProvider = videoCodecConfigProvider;
		this.videoCodecConfig = videoCodecConfig;
		this.interleaver = interleaver;
		codecDesc = mcd;
		
		// YUV420 holds a full-size luma plane plus two quarter-size chroma planes, so 640x480
		// needs 307200*3/2 = 460800 bytes.
		outFrame = ByteBuffer.allocateDirect(encodedSize.width * encodedSize.height * 3 / 2); //NV12 and YV12 are YUV420
	}

	public void start() {
        createVideoEncoder();
        startVideoEncoder(videoCodecConfig);
	}

	public void postFrame(TimeStampedFrame frame) {
		if(cancelled || frame.frame == null) return;

		// Rebases the timestamp to microseconds, the unit MediaCodec uses for presentation times.
		frame = frame.withTimeStamp(frame.getTimestamp(TU_MICROSEC), TU_MICROSEC);

		// Reconfiguring first means this frame is queued to the encoder that holds the current
		// config.
		reconfigureEncoder();
		handleFrame(frame, outFrame);
		// Takes at most one available output event per posted frame.
		postFrame();
		if (camera != null) {
			// Returned only after handleFrame, because the conversion reads this same array.
			camera.addCallbackBuffer(frame.frame); // add the byte buffer back to the queue for subsequent use
		}
	}

	/**
	 * Stops accepting frames and releases the video encoder.
	 */
	public void shutdown() {
		// Set before the codec is released, so later postFrame calls return early instead of
		// reaching a null codec.
		cancelled = true;
		destroyVideoEncoder();
	}

	
	private void reconfigureEncoder() {
		// In fixed mode the provider is never consulted or signalled.
		if (fixedBitrateMode) return;

		VideoCodecConfig newConfig = videoCodecConfigProvider.getNewConfig();
		// A changed config means a full teardown and a new codec, because bitrate and frame rate
		// are only applied through configure before start.
		if(!videoCodecConfig.equals(newConfig)) {
			videoCodecConfig = newConfig;
			stopVideoEncoder();
			destroyVideoEncoder();
			createVideoEncoder();
			startVideoEncoder(videoCodecConfig);
		}
		// Signalled on every non-fixed call, changed or not.
		videoCodecConfigProvider.signalConfigCompleted();
	}
		
	private void handleFrame(TimeStampedFrame frame, ByteBuffer outBuff) {
		byte[] f = frame.frame;

		// With a timeout of 0, a frame is dropped when no input buffer is free.
		int index = videoCodec.dequeueInputBuffer(0);
		if(index >= 0) {
			((Buffer) videoInputBuffers[index]).rewind();

			final byte[] array = outBuff.array();
			// If the buffer is too small, nothing is written, and the buffer is still queued with
			// size equal to its position, which is 0 after the rewind.
			if(videoInputBuffers[index].capacity() >= array.length) {
				// The index picks the camera-to-encoder table pair chosen by ColorSpaceConv, and
				// the frame is scaled from preview size to encoded size.
				ColorSpaceConv.convertFrame(f, array, 
                                            codecDesc.colorSpaceConverterIdx, 
                                            previewSize.width, previewSize.height,
                                            encodedSize.width, encodedSize.height);

                videoInputBuffers[index].put(array, 0, array.length);

            }
			else
				logger.error("input vs frame: {} <-> {}", videoInputBuffers[index].capacity(), f.length);

			// After a successful put the position equals array.length, so that is the queued size.
			videoCodec.queueInputBuffer(index, 0, videoInputBuffers[index].position(), frame.getTimestamp(TU_MICROSEC), 0);
		}
	}

	private void postFrame() {
		// A timeout of 0 takes an output buffer or a change only if one is available.
		int index = videoCodec.dequeueOutputBuffer(videobi, 0);

		if(index >= 0) {
			// Copied out because the codec buffer is handed back to the codec right after.
			byte[] outData = new byte[videobi.size];
			videoOutputBuffers[index].get(outData, 0, videobi.size);

			TimeStampedFrame f = new TimeStampedFrame(TimeStampedFrame.FrameType.Video,
					outData, videobi.presentationTimeUs, TU_MICROSEC);

			interleaver.postFrame(f);

			((Buffer) videoOutputBuffers[index]).clear();
			// false: the output is not rendered to a surface.
			videoCodec.releaseOutputBuffer(index, false);

		} else if(index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			// all output buffers are invalidated, get the new set
			videoOutputBuffers = videoCodec.getOutputBuffers();
			Integer.valueOf(videoOutputBuffers.length);

		} else if(index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			videoOutputFormat = videoCodec.getOutputFormat();
		}
	}

	private void createVideoEncoder() {
        try {
			// Picks the exact encoder named by the descriptor, not just any AVC encoder.
			videoCodec = MediaCodec.createByCodecName( codecDesc.name);
		} catch(IOException e) {
			logger.error("cannot create codec {}", codecDesc.name, e);
			throw new IllegalStateException("cannot create codec " + codecDesc.name, e);
		}
	}

	private void startVideoEncoder(VideoCodecConfig config) {
		configureH264Encoder(videoCodec, config.bitrate, config.frameRate,
				config.iFrameInterval);
		// The buffer arrays are fetched after start and again after each rebuild, since each codec
		// instance has its own buffers.
		videoCodec.start();
		videoInputBuffers = videoCodec.getInputBuffers();
		videoOutputBuffers = videoCodec.getOutputBuffers();
	}

	private void configureH264Encoder(MediaCodec codec, int bitRate,
			int frameRate, int iFrameInterval) {
		MediaFormat format = MediaFormat.createVideoFormat(codecDesc.mimeType,
				encodedSize.width, encodedSize.height);
		format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		format.setInteger(MediaFormat.KEY_WIDTH, encodedSize.width);
		format.setInteger(MediaFormat.KEY_HEIGHT, encodedSize.height);
		// The encoder layout paired in the table with the camera format, so it matches what
		// convertFrame writes.
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, codecDesc.encoderCSP);

		// A vendor key is set only on one device model, matched by its manufacturer and model
		// strings.
		if ("LGE".equalsIgnoreCase(Build.MANUFACTURER)
				&& "Nexus 4".equalsIgnoreCase(Build.MODEL))
			format.setInteger(
					"store-metadata-in-buffers-output", 0);

		codec.configure(format, null, null,
				MediaCodec.CONFIGURE_FLAG_ENCODE);
	}
	
	private void stopVideoEncoder()
	{
	    videoCodec.stop();
	}
	private void destroyVideoEncoder()
	{
	    // The null check lets shutdown run when no encoder exists, and nulling the field makes a
	    // repeated call do nothing.
	    if ( videoCodec != null ) {
            videoCodec.stop();
            videoCodec.release();
        }
        
        videoCodec=null;
	}
}
