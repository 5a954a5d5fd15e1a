/*
 * Runs one encoder on its own thread. postFrame appends to inputFrameList and shutdown sets
 * cancelled, both under the object lock, and each wakes the loop. run() blocks until a frame or
 * cancellation arrives, and rebuilds the codec when the provider reports a different
 * VideoCodecConfig. It then converts the frame into a codec input buffer, polls one output without
 * waiting, and hands the raw frame array back to cbReceiver. Only the run() thread creates,
 * configures and releases the codec.
 */
package tv.velbedex.bcencoder.mediarecording.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.bcencoder.mediarecording.CameraCallbackBufferAdder;
import tv.velbedex.bcencoder.mediarecording.Interleaver;
import tv.velbedex.bcencoder.mediarecording.TimeStampedFrame;
import tv.velbedex.bcencoder.mediarecording.VideoCodecConfig;
import tv.velbedex.bcencoder.mediarecording.VideoCodecConfigProvider;

/**
 * Encoding thread: postFrame queues camera frames and run() converts each one and feeds it to the
 * codec. For every frame, run() takes at most one available encoded output and passes it to the interleaver.
 * shutdown ends the loop and releases the codec.
 */
@TargetApi(16)
public class VideoThread extends Thread {

	private final static boolean VERBOSE = false;

	private final static Logger logger = LoggerFactory.getLogger(VideoThread.class);
	private final static TimeUnit TU_MICROSEC = TimeUnit.MICROSECONDS;
	///////////////////////////////////////////////////////////////////////////
	// Video //
	///////////////////////////////////////////////////////////////////////////
	private boolean cancelled;
	/**
	 * Guarded by this; postFrame adds to it and run() polls it.
	 */
	private LinkedList<TimeStampedFrame> inputFrameList;

	/**
	 * Null before run(), after a failed creation, and after destroyVideoEncoder.
	 */
	private MediaCodec videoCodec;
	private ByteBuffer[] videoInputBuffers;
	/**
	 * Fetched after each start and refetched when the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
	 */
	private ByteBuffer[] videoOutputBuffers;
	private MediaCodec.BufferInfo videobi;
	private MediaFormat videoOutputFormat;

	/**
	 * May be null, in which case raw frames are not handed back.
	 */
	private CameraCallbackBufferAdder cbReceiver;	
	private final VideoResolution previewSize;
	private final VideoResolution encodedSize;
	/**
	 * Provides video bitrate configuration information.
	 * This config is then matched against the currently used {@link #videoCodecConfig}
	 * @see #videoCodecConfig
	 */
	private final VideoCodecConfigProvider videoCodecConfigProvider;
	/**
	 * Video bitrate configuration currently used by
	 * the underlying video codec instance
	 */
	private VideoCodecConfig videoCodecConfig;
	private final FrameConverter frameConverter;
	private final Interleaver interleaver;
	private final boolean fixedBitrateMode;
	private MediaCodecDesc codecDesc;
	
	/**
	 * Only stores the arguments; the codec is not created until run().
	 */
	public VideoThread(final CameraCallbackBufferAdder cbReceiver,
			final VideoResolution previewResolution,
			final VideoResolution recordingResolution,
			final boolean fixedBitrateMode,
			final String threadName,
			final VideoCodecConfig videoCodecConfig,
			final Interleaver interleaver,
			final MediaCodecDesc codecDesc,
			final VideoCodecConfigProvider videoCodecConfigProvider,
			final FrameConverter frameConverter) {
		super(threadName);
		
		cancelled = false;
		inputFrameList = new LinkedList<TimeStampedFrame>();
		videobi = new MediaCodec.BufferInfo();
		this.frameConverter = frameConverter;
		this.fixedBitrateMode = fixedBitrateMode;
		this.cbReceiver = cbReceiver;
		this.previewSize = previewResolution;
		this.encodedSize = recordingResolution;
		this.videoCodecConfigProvider = videoCodecConfigProvider;
		this.videoCodecConfig = videoCodecConfig;
		this.interleaver = interleaver;
		this.codecDesc = codecDesc;
	}
	
	@Override
	public void run() {
		// Sized for 4:2:0 output at 12 bits per pixel. For example, 640x480 gives 640*480*3/2 =
		// 460800 bytes, and the multiplication is done before the division.
		byte[] convertedFrame = ByteBuffer.allocateDirect(
				encodedSize.width * encodedSize.height * 3 / 2).array();

		// If creation fails, run() returns at once and leaves any queued frames unconsumed.
		createVideoEncoder();
		if (videoCodec == null) {
			return;
		}
		startVideoEncoder(videoCodecConfig);
		
		// stop command comes from outside the Thread
		mainloop : while (true) {
			TimeStampedFrame frame = null;

			// wait for input data (video frame)
			boolean wait = true;
			// The poll and the cancellation check share the lock used by postFrame and shutdown,
			// so a notifyAll cannot be missed between them. Cancellation wins even when a frame
			// was just polled, and that frame is then dropped. An interrupt simply repeats the
			// loop.
			while (wait) {
				synchronized (this) {
					// check input queues
					frame = inputFrameList.poll();
					wait = false;
					
					// check cancelled
					if (cancelled) {
						destroyVideoEncoder();
						break mainloop;
					}
					
					// still no input?
					if (frame == null) {
						wait = true;
						try {
							this.wait();
						} catch (InterruptedException e) {
							// ignore
						}
					}
				}
			}
					
			// A config change rebuilds the codec completely: stop, release, create, then configure
			// and start. signalConfigCompleted runs on every frame, whether or not the config
			// changed.
			if (!fixedBitrateMode) {
				// is the encoder bitrate parameter changed?
				final VideoCodecConfig newConfig = videoCodecConfigProvider.getNewConfig();
				if (! videoCodecConfig.equals(newConfig)) {
					videoCodecConfig = newConfig; 
					stopVideoEncoder();
					destroyVideoEncoder();

					createVideoEncoder();
					// If creation fails, the loop exits holding no codec.
					if (videoCodec == null) {
						break mainloop;
					}
					startVideoEncoder(newConfig);
				}
				videoCodecConfigProvider.signalConfigCompleted();
			}
			
			byte[] data = frame.frame;

			// A timeout of 0 means that when no input buffer is free, the frame never reaches the
			// codec but is still handed back to cbReceiver.
			int inputIndex = videoCodec.dequeueInputBuffer(0);
			if (inputIndex >= 0) {
				videoInputBuffers[inputIndex].rewind();

				// When the buffer is too small nothing is written, so its position stays 0 after
				// the rewind. An input with zero length is then queued with this frame's
				// timestamp.
				if (videoInputBuffers[inputIndex].capacity() >= convertedFrame.length) {
					frameConverter.convertFrame(data,
							convertedFrame,
							codecDesc.colorSpaceConverterIdx,
							previewSize,
							encodedSize);
					// put advances the position to convertedFrame.length, and that position
					// becomes the size passed to queueInputBuffer.
					videoInputBuffers[inputIndex].put(convertedFrame, 0, convertedFrame.length);
				} else {
					logger.debug("input vs frame: {} <-> {}", videoInputBuffers[inputIndex].capacity(), data.length);
				}

				long timestamp = frame.getTimestamp(TU_MICROSEC);
				videoCodec.queueInputBuffer(inputIndex, 0, videoInputBuffers[inputIndex].position(), timestamp, 0);
			}

			// take encoder output if it is available
			int outputIndex = videoCodec.dequeueOutputBuffer(videobi, 0);
			if (outputIndex >= 0) {
				final byte[] encodedFrame = new byte[videobi.size];
				// The data is copied out because releaseOutputBuffer below hands the buffer back
				// to the codec.
				videoOutputBuffers[outputIndex].get(encodedFrame, 0, videobi.size);

				interleaver.postFrame(new TimeStampedFrame(TimeStampedFrame.FrameType.Video,
					encodedFrame,
					videobi.presentationTimeUs,
					TU_MICROSEC));
				videoOutputBuffers[outputIndex].clear();
				videoCodec.releaseOutputBuffer(outputIndex, false);
			} else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				videoOutputBuffers = videoCodec.getOutputBuffers();
			} else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				videoOutputFormat = videoCodec.getOutputFormat();
			}
			
			// Returns the raw camera array so it can be filled again, after conversion no longer
			// needs it.
			if (cbReceiver != null) {
				cbReceiver.addCallbackBuffer(data);
			}
		}
	}

	/**
	 * Frames with null data, or frames posted after shutdown, are ignored, but waiters are woken
	 * either way. Timestamps are queued in microseconds, the unit run() passes to the codec.
	 */
	public synchronized void postFrame(final TimeStampedFrame frame) {
		
		// add only if this tread is not cancelled and received frame is valid
		if (!cancelled && (frame.frame != null)) {
			inputFrameList.add(frame.withTimeStamp(frame.getTimestamp(TU_MICROSEC), TU_MICROSEC));
		}
		this.notifyAll();
	}

	/**
	 * Only sets the flag. run() releases the codec on its next wake-up, on the encoding thread
	 * rather than the caller's.
	 */
	public synchronized void shutdown() {
		cancelled = true;
		this.notifyAll();
	}

	private void createVideoEncoder() {
		try {
			videoCodec = MediaCodec.createByCodecName(codecDesc.name);
		} catch (IOException e) {
			logger.error("could not create video encoder {}", codecDesc.name, e);
		}
	}

	/**
	 * The null check lets this run after a failed creation, and videoCodec is always null
	 * afterwards.
	 */
	private void destroyVideoEncoder() {
		if (videoCodec != null) {
			videoCodec.stop();
			videoCodec.release();
		}
		videoCodec = null;
	}

	/**
	 * The codec is configured before start, and the buffer arrays are valid only once start has
	 * run.
	 */
	private void startVideoEncoder(final VideoCodecConfig videoCodecConfig) {
		configureH264Encoder(videoCodec, 
				videoCodecConfig.bitrate, 
				videoCodecConfig.frameRate, 
				videoCodecConfig.iFrameInterval);
		
		videoCodec.start();
		videoInputBuffers = videoCodec.getInputBuffers();
		videoOutputBuffers = videoCodec.getOutputBuffers();
	}
	
	private void configureH264Encoder(final MediaCodec mediaCodec,
			final int videoEncoderBitrate,
			final int videoEncoderFramerate,
			final int videoEncoderIInterval) {
		// The codec's MIME type builds the format, then KEY_MIME is set to AVC. The color format
		// is the encoderCSP chosen together with colorSpaceConverterIdx, so the converted frames
		// match the layout the codec expects.
		final MediaFormat format = MediaFormat.createVideoFormat(
				codecDesc.mimeType,
				encodedSize.width,
				encodedSize.height);
		format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, videoEncoderFramerate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, videoEncoderIInterval);
		format.setInteger(MediaFormat.KEY_BIT_RATE, videoEncoderBitrate);
		format.setInteger(MediaFormat.KEY_WIDTH, encodedSize.width);
		format.setInteger(MediaFormat.KEY_HEIGHT, encodedSize.height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, codecDesc.encoderCSP);

		// setting applied only on the Nexus 4
		if ("LGE".equalsIgnoreCase(Build.MANUFACTURER) && "Nexus 4".equalsIgnoreCase(Build.MODEL)) {
			format.setInteger("store-metadata-in-buffers-output", 0);
		}
		
		mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}
	
	private void stopVideoEncoder() {
		videoCodec.stop();
	}
}
