/*
 * Runs the capture-and-encode loop for AacRecorder. Each pass fills a 1024-byte PCM frame from the
 * AudioRecord, swapping in a zero frame while muted. It queues that frame into the encoder with a
 * presentation time derived from the samples counted so far. It then drains at most one encoded
 * buffer and posts it to the Interleaver as an Audio frame in microseconds. setParameters must be
 * called before start. mute and cancelled are shared with other threads under this object's
 * monitor. The loop ends when the recorder stops recording or shutdown is seen, and it then stops
 * and releases the codec.
 */
package tv.velbedex.bcencoder.mediarecording.audio;

import android.annotation.TargetApi;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Preconditions;

import tv.velbedex.bcencoder.mediarecording.Interleaver;
import tv.velbedex.bcencoder.mediarecording.TimeStampedFrame;

/**
 * An audio thread that records from the microphone and send to the encoder.
 */
@TargetApi(16)
public class AudioThread extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(AudioThread.class);

    private final Interleaver interleaver;

	/** Stores the last audio input. */
	private final byte[] inputFrame = new byte[1024];

	/**
	 * All zeros by Java default, which is silence for 16-bit signed PCM. It matches inputFrame's
	 * length, so muting does not change frame size or timing.
	 */
	private final byte[] muteRawFrame = new byte[1024];

	private MediaCodec audioCodec;
	private AudioRecord mAudioRecorder;
	private MediaFormat mAudioOutputFormat;
	private final MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
	/**
	 * Written by shutdown and read in run, both under this object's lock.
	 */
	private boolean cancelled = false;
	private int sampleRate;
	private boolean mute;

	private int bytesPerSample;

	private ByteBuffer[] mAudioInputBuffers;

	private ByteBuffer[] mAudioOutputBuffers;

	public AudioThread(final String name, final Interleaver interleaver,
			final MediaCodec audioCodec, final AudioRecord mAudioRecorder) {
		super(name);
		this.interleaver = interleaver;
		this.audioCodec = audioCodec;
		this.mAudioRecorder = mAudioRecorder;

        // Initial rate taken from the recorder; setParameters may replace it before start.
        sampleRate = mAudioRecorder.getSampleRate();

		// We use these two lines to deliver the audio input (pre-encoding) and the encoded output
		mAudioInputBuffers = audioCodec.getInputBuffers();
		// Output buffers are re-fetched whenever the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
		mAudioOutputBuffers = audioCodec.getOutputBuffers();
	}

	/**
	 * Changes the mute state of the Recorder.
	 * @param mute - true for muting.
	 */
	public synchronized void setMute(final boolean mute) {
		this.mute = mute;
	}

    @Override
	public synchronized void start() {
    	super.start();
	}

    @Override
    public void run() {
		Preconditions.checkState(sampleRate > 0);
    	// bytesPerSample stays 0 until setParameters, so that call is required before start.
    	Preconditions.checkState(bytesPerSample > 0);

		// With 2 bytes per sample, 1024 / 2 gives 512 samples per frame.
		final int samplesPerFrame = inputFrame.length / bytesPerSample;
		long totalSamplesNum = 0;

			// 0 marks the base time as not yet taken; it is set once the first full frame is read.
			long startTimeUs = 0;

			// While the recorder has not been stopped
			recording:
			while (mAudioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				// Try to get a frame of sound
				int bytesAvailable = 0;
				byte[] raw = null;
				// read may return fewer bytes than asked or a negative error. Errors add nothing
				// and the read is retried at the same offset until 1024 bytes are filled.
				while (bytesAvailable != inputFrame.length) {
					final int returned = mAudioRecorder.read(inputFrame, bytesAvailable,
							inputFrame.length - bytesAvailable);
					if (returned > 0) {
						bytesAvailable += returned;
					}
                    // Checked after every read and under the lock, so a shutdown is seen within
                    // one read. On cancel the codec is released here before returning.
                    synchronized (this){
                        if(cancelled){
                            destroyAudioEncoder();
                            return;
                        }
                        // Re-evaluated after each read, so the mute state at the last read decides
                        // the whole frame.
                        raw = mute ? muteRawFrame : inputFrame;
                    }
					// Breaking out mid-frame skips encoding the partial frame and goes straight to
					// releasing the encoder.
					if (mAudioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
						break recording;
					}
				}
				if (startTimeUs == 0l) {
					// Wall-clock milliseconds times 1000 give the microsecond base for all
					// presentation times.
					startTimeUs = System.currentTimeMillis() * 1000;  // in microsec
				}

				// Query the encoder input
				final int inputBufIndex = audioCodec.dequeueInputBuffer(0);
				if (inputBufIndex >= 0) {
					assert raw != null;
					// Resets position to 0 so put writes from the start of the reused buffer.
					mAudioInputBuffers[inputBufIndex].rewind();
					// The capacity check keeps put from overflowing the codec buffer.
					if (mAudioInputBuffers[inputBufIndex].capacity() >= raw.length) {
						mAudioInputBuffers[inputBufIndex].put(raw, 0, raw.length);
					} else {
						logger.error("input vs frame: {} <-> {}",
								mAudioInputBuffers[inputBufIndex].capacity(), raw.length);
					}
					// Multiplying before dividing keeps precision. At 44100 Hz after 10 frames
					// (5120 samples), 5120 * 1000000 / 44100 gives 116099 microseconds added to
					// the start time.
					final long presentationTimeUs = startTimeUs + ((1000l * totalSamplesNum * 1000l) / (sampleRate));
					audioCodec.queueInputBuffer(inputBufIndex, 0, raw.length,
							presentationTimeUs, 0);
				}

				// When we get an output
				final int outputBufferIndex = audioCodec.dequeueOutputBuffer(audioBufferInfo, 0);
				if (outputBufferIndex >= 0) {
					// The encoded bytes are copied out so the codec buffer can be returned right
					// after posting.
					final byte[] outData = new byte[audioBufferInfo.size];
					mAudioOutputBuffers[outputBufferIndex].get(outData, 0, audioBufferInfo.size);

					// send using an abstract thing that we can push the audio to
					final TimeStampedFrame tsf = new TimeStampedFrame(TimeStampedFrame.FrameType.Audio, outData,
							audioBufferInfo.presentationTimeUs, TimeUnit.MICROSECONDS);
					interleaver.postFrame(tsf);

					// Resets position and limit before the buffer goes back to the codec for
					// reuse.
					mAudioOutputBuffers[outputBufferIndex].clear();
					audioCodec.releaseOutputBuffer(outputBufferIndex, false);
				} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					// Indices returned afterwards refer to the new buffer set, so the array must
					// be replaced.
					mAudioOutputBuffers = audioCodec.getOutputBuffers();
				} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					// Subsequent data will conform to new format.
					mAudioOutputFormat = audioCodec.getOutputFormat();
				}

				// Advances even when the frame was not queued, so timestamps follow captured audio
				// rather than encoded audio.
				totalSamplesNum += samplesPerFrame;
			}
			logger.error("end record");
			destroyAudioEncoder();
	}

	public synchronized void shutdown() {
		// Only sets the flag; run acts on it after its current read returns.
		cancelled = true;
    }

	public synchronized void setParameters(final int sampleRate, final int bytesPerSample) {
		// run reads both values once at its start, so they must be set before start.
		this.sampleRate = sampleRate;
		this.bytesPerSample = bytesPerSample;
	}

    private void destroyAudioEncoder() {
        // The field is nulled afterwards, so a second call does nothing.
        if (audioCodec != null) {
            audioCodec.stop();
            audioCodec.release();
        }
        audioCodec = null;
    }

}
