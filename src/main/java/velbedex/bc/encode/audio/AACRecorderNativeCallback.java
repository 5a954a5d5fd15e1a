/*
 * Encodes microphone PCM to AAC on the caller's own thread. Each readAudio call reads one
 * 1024-byte PCM chunk from AudioRecord, queues it (or a zero-filled chunk when muted) into a
 * MediaCodec AAC encoder, and copies out at most one encoded buffer. initRecorder builds both
 * objects, startRecording starts them and caches the codec's buffer arrays, and stopRecording
 * stops and reconfigures the codec. A cancelled flag, used only under this object's monitor, keeps
 * readAudio off the codec while stopRecording is stopping it.
 */
package velbedex.bc.encode.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Preconditions;

public class AACRecorderNativeCallback implements AudioRecorder {

    private static final Logger logger = LoggerFactory.getLogger(AACRecorderNativeCallback.class);

    private AudioRecord audioRecorder;
    private MediaCodec codec;
    private MediaFormat outputFormat;
    private MediaFormat encoderFormat;
    private int mAudioSampleRate;

    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    /**
     * Fixed at 2 because the recorder is opened with ENCODING_PCM_16BIT; readAudio divides the
     * chunk size by it to count samples.
     */
    private int bytesPerSample = 2;
    private boolean cancelled = false;
    private boolean mute;
    /**
     * One PCM chunk holds 512 mono 16-bit samples, under the codec's KEY_MAX_INPUT_SIZE of 2048.
     * muteRawFrame is never written, so it stays all zero bytes and is queued in place of real
     * input while muted.
     */
    private final byte[] inputFrame = new byte[1024];
    private final byte[] muteRawFrame = new byte[1024];

    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Wall-clock start in microseconds, set on the first successful read; 0 means not set yet.
     */
    private long startTsMicros = 0;

    @Override
    public void initRecorder() {
        // On failure the sample rate is left at 0, which makes readAudio's first precondition
        // throw instead of encoding.
        audioRecorder = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, 44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 200000);
        if (audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
            mAudioSampleRate = audioRecorder.getSampleRate();
        } else {
            logger.error("audio_record init failed on [{}]", 44100);
            audioRecorder.release();
            audioRecorder = null;
            mAudioSampleRate = 0;
        }
        try {
            String mimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
            outputFormat = new MediaFormat();
            outputFormat.setString(MediaFormat.KEY_MIME, mimeType);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 56000);
            outputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            outputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
            outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2048);
            outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            codec = MediaCodec.createEncoderByType(mimeType);
            codec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // Kept so stopRecording can configure the codec again with the same settings.
            encoderFormat = outputFormat;
        } catch (IOException e) {
            logger.error("codec init failed");
            throw new RuntimeException(e);
        }
    }

    @Override
    public void startRecording() {
        cancelled = false;
        // The codec is started before its buffer arrays are fetched, because MediaCodec only hands
        // them out once started.
        codec.start();
        audioRecorder.startRecording();
        mAudioSampleRate = audioRecorder.getSampleRate();
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
    }

    @Override
    public void stopRecording() {
        // Holding the monitor keeps readAudio from dequeuing on a codec mid-stop, and cancelled
        // makes later reads return 0. A stopped MediaCodec must be configured before it can start
        // again.
        synchronized (this) {
            cancelled = true;
            codec.stop();
            codec.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }
        audioRecorder.stop();
    }

    @Override
    public void release() {
        if (audioRecorder != null) {
            audioRecorder.stop();
            audioRecorder.release();
            audioRecorder = null;
        }
        codec.release();
        codec = null;
    }

    @Override
    public int getChannelConfiguration() {
        return audioRecorder.getChannelConfiguration();
    }

    @Override
    public int getAudioFormat() {
        return audioRecorder.getAudioFormat();
    }

    @Override
    public int getAudioFormatBits() {
        int currentAudioFormat = getAudioFormat();
        switch (currentAudioFormat) {
            case AudioFormat.ENCODING_PCM_16BIT:
                return 16;
            case AudioFormat.ENCODING_PCM_8BIT:
                return 8;
            default:
                return -1;
        }
    }

    @Override
    public boolean isAudioAlive() {
        return audioRecorder != null && audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    @Override
    public int readAudio(byte[] buffer, int len) {
        Preconditions.checkState(mAudioSampleRate > 0);
        Preconditions.checkState(bytesPerSample > 0);
        int numFramesRecorded = inputFrame.length / bytesPerSample;
        byte[] frame;
        int ret = 0;
        // Returns 0 without touching the codec when the recorder is not recording, the read fails
        // or stopRecording has run.
        if (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            logger.error("AudioRecorder not ready to record");
        } else {
            int audioLen = audioRecorder.read(inputFrame, 0, inputFrame.length);
            if (audioLen <= 0) {
                logger.error("read error, result is {}", audioLen);
            } else {
                synchronized (this) {
                    // cancelled is checked again in each locked block because stopRecording may
                    // run between the two.
                    if (cancelled) {
                        return 0;
                    }
                    frame = mute ? muteRawFrame : inputFrame;
                }
                if (startTsMicros == 0) {
                    startTsMicros = System.currentTimeMillis() * 1000;
                }
                synchronized (this) {
                    if (cancelled) {
                        return 0;
                    }
                    // Waits up to 10 ms for a free input buffer; if none frees up the chunk is
                    // dropped, though an output buffer is still polled below.
                    int bufferIndex = codec.dequeueInputBuffer(10000);
                    if (bufferIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[bufferIndex];
                        inputBuffer.clear();
                        if (inputBuffer.capacity() >= frame.length) {
                            inputBuffer.put(frame, 0, frame.length);
                        } else {
                            logger.error("input {} less than frame {}", inputBuffer.capacity(), frame.length);
                        }
                        // Elapsed wall time since the first chunk plus one chunk's duration: on
                        // the first call elapsed is 0, so at 44100 Hz the stamp is 1000000 * 512 /
                        // 44100 = 11609 µs after integer division.
                        long presentationTimeUs = (System.currentTimeMillis() * 1000) - startTsMicros +
                                1000000L * numFramesRecorded / mAudioSampleRate;
                        codec.queueInputBuffer(bufferIndex, 0, frame.length, presentationTimeUs, 0);
                    }
                    // At most one encoded buffer is drained per call; the result is its AAC byte
                    // count, copied to the start of buffer, or 0 when the codec only reported a
                    // timeout or a buffer or format change.
                    bufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
                    if (bufferIndex >= 0) {
                        outputBuffers[bufferIndex].get(buffer, 0, bufferInfo.size);
                        outputBuffers[bufferIndex].clear();
                        codec.releaseOutputBuffer(bufferIndex, false);
                        ret = bufferInfo.size;
                    } else if (bufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        outputBuffers = codec.getOutputBuffers();
                    } else if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        outputFormat = codec.getOutputFormat();
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public int getSampleRate() {
        return mAudioSampleRate;
    }

    @Override
    public void setMute(boolean mute) {
        this.mute = mute;
    }
}
