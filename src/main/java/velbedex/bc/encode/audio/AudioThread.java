/*
 * Runs the encoding loop on its own thread: while the AudioRecord is recording, run fills a
 * 1024-byte PCM chunk, queues it (or a silent chunk when muted) into the MediaCodec encoder,
 * drains at most one encoded buffer and posts it to the Interleaver as an audio TimeStampedFrame.
 * The loop ends when recording stops or shutdown sets cancelled, and on both paths the codec is
 * stopped and released on this thread.
 */
package velbedex.bc.encode.audio;

import android.annotation.TargetApi;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Preconditions;

import velbedex.bc.encode.Interleaver;
import velbedex.bc.encode.TimeStampedFrame;

@TargetApi(16)
public class AudioThread extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(AudioThread.class);

    private final Interleaver interleaver;

    private MediaCodec audioCodec;
    private AudioRecord mAudioRecorder;
    private int sampleRate;
    private int bytesPerSample;
    private boolean mute;

    private MediaFormat mAudioOutputFormat;
    private ByteBuffer[] mAudioInputBuffers;
    private ByteBuffer[] mAudioOutputBuffers;

    /**
     * muteRawFrame is never written, so it stays zero bytes and replaces the real samples while
     * muted.
     */
    private final byte[] inputFrame = new byte[1024];
    private final byte[] muteRawFrame = new byte[1024];

    private final MediaCodec.BufferInfo audiobi = new MediaCodec.BufferInfo();
    private boolean cancelled = false;

    public AudioThread(String name, Interleaver interleaver, MediaCodec audioCodec,
                       AudioRecord mAudioRecorder) {
        super(name);
        this.interleaver = interleaver;
        this.audioCodec = audioCodec;
        this.mAudioRecorder = mAudioRecorder;
        // Overwritten by setParameters, which must run before start because run requires
        // sampleRate and bytesPerSample above 0.
        this.sampleRate = mAudioRecorder.getSampleRate();
        this.mAudioInputBuffers = audioCodec.getInputBuffers();
        this.mAudioOutputBuffers = audioCodec.getOutputBuffers();
    }

    public synchronized void setMute(boolean mute) {
        this.mute = mute;
    }

    @Override
    public synchronized void start() {
        super.start();
    }

    @Override
    public void run() {
        Preconditions.checkState(sampleRate > 0);
        Preconditions.checkState(bytesPerSample > 0);
        // With the 1024-byte chunk and 2 bytes per sample this is 512 samples per chunk.
        int numFramesRecorded = inputFrame.length / bytesPerSample;
        long startTsMicros = 0;
        long encodedFrames = 0;
        recording:
        while (mAudioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            byte[] frame = null;
            int audioLen = 0;
            // A short read continues at offset audioLen; zero or negative results add nothing and
            // the read is tried again.
            while (audioLen != inputFrame.length) {
                int newDataLen = mAudioRecorder.read(inputFrame, audioLen, inputFrame.length - audioLen);
                if (newDataLen > 0) {
                    audioLen += newDataLen;
                }
                synchronized (this) {
                    if (cancelled) {
                        destroyAudioEncoder();
                        return;
                    }

                    frame = mute ? muteRawFrame : inputFrame;
                }
                if (mAudioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    // Leaving through the label skips encoding a partly filled chunk.
                    break recording;
                }
            }

            if (startTsMicros == 0) {
                startTsMicros = System.currentTimeMillis() * 1000;
            }
            // Timeout 0 polls without waiting; if no input buffer is free the chunk is dropped,
            // yet encodedFrames still advances below.
            int inputBufferIndex = audioCodec.dequeueInputBuffer(0);
            if (inputBufferIndex >= 0) {
                assert frame != null;
                mAudioInputBuffers[inputBufferIndex].rewind();
                if (mAudioInputBuffers[inputBufferIndex].capacity() >= frame.length) {
                    mAudioInputBuffers[inputBufferIndex].put(frame, 0, frame.length);
                } else {
                    logger.error("input vs frame: {} <-> {}", mAudioInputBuffers[inputBufferIndex].capacity(),
                            frame.length);
                }
                // Stamps follow the sample count, not the clock: the first chunk gets
                // startTsMicros, the second startTsMicros + 1000000 * 512 / 44100 = startTsMicros
                // + 11609 at 44100 Hz.
                long presentationTimeUs = startTsMicros +
                        1000 * 1000 * encodedFrames / sampleRate;
                audioCodec.queueInputBuffer(inputBufferIndex, 0, frame.length, presentationTimeUs, 0);
            }
            int bufferIndex = audioCodec.dequeueOutputBuffer(audiobi, 0);
            if (bufferIndex >= 0) {
                // Each encoded buffer is copied into a new array sized to audiobi.size and posted
                // with the codec's own presentation time.
                byte[] buffer = new byte[audiobi.size];
                mAudioOutputBuffers[bufferIndex].get(buffer, 0, audiobi.size);
                interleaver.postFrame(new TimeStampedFrame(TimeStampedFrame.FrameType.Audio,
                        buffer, audiobi.presentationTimeUs, TimeUnit.MICROSECONDS));
                mAudioOutputBuffers[bufferIndex].clear();
                audioCodec.releaseOutputBuffer(bufferIndex, false);
            } else if (bufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                mAudioOutputBuffers = audioCodec.getOutputBuffers();
            } else if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mAudioOutputFormat = audioCodec.getOutputFormat();
            }
            encodedFrames += numFramesRecorded;
        }

        logger.error("end record");
        destroyAudioEncoder();
    }

    /**
     * run checks this after each read, then releases the codec and returns.
     */
    public synchronized void shutdown() {
        cancelled = true;
    }

    public synchronized void setParameters(int sampleRate, int bytesPerSample) {
        this.sampleRate = sampleRate;
        this.bytesPerSample = bytesPerSample;
    }

    /**
     * Nulling the field makes a second call do nothing.
     */
    private void destroyAudioEncoder() {
        if (audioCodec != null) {
            audioCodec.stop();
            audioCodec.release();
        }
        audioCodec = null;
    }
}
