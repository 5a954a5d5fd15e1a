/*
 * Captures mono 16-bit PCM at 44100 Hz and leaves AAC encoding to a background AudioThread, which
 * posts encoded frames to the Interleaver. initRecorder builds and starts the codec, opens the
 * AudioRecord and creates the thread; startRecording passes the sample format to the thread,
 * starts capture and then the thread; release cancels and joins the thread before freeing the
 * recorder. readAudio returns raw PCM straight from the recorder, not encoded data.
 */
package velbedex.bc.encode.audio;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Preconditions;
import quince.concurrent.Uninterruptibles;

import velbedex.bc.encode.Interleaver;

@TargetApi(16)
public class AacRecorder implements AudioRecorder {

    private static final Logger logger = LoggerFactory.getLogger(AacRecorder.class);

    public final static int AAC_SAMPLE_RATE = 44100;
    private final Interleaver interleaver;

    private AudioThread audioThread;
    private AudioRecord audioRecorder;
    private MediaCodec audioCodec;

    public AacRecorder(Interleaver interleaver) {
        Preconditions.checkNotNull(interleaver);
        this.interleaver = interleaver;
    }

    @Override
    public void initRecorder() {
        // If the recorder cannot be opened, the already started codec is stopped and released
        // before throwing, since no thread exists yet to do it.
        audioCodec = initAudioCodec();
        audioRecorder = initAudioRecord();
        if (audioRecorder == null) {
            audioCodec.stop();
            audioCodec.release();
            throw new IllegalStateException("Audio recorder could not be initialized");
        }

        audioThread = new AudioThread("audio_encoder_thread", interleaver, audioCodec, audioRecorder);
    }

    @Override
    public void startRecording() {
        // Capture must be running before the thread starts, because AudioThread.run leaves its
        // loop as soon as the recorder is not in the recording state.
        audioThread.setParameters(getSampleRate(), bytesPerAudioSample());
        audioRecorder.startRecording();
        audioThread.start();
    }

    @Override
    public void stopRecording() {
        // Stopping capture ends AudioThread's loop, which then stops and releases the codec
        // itself.
        audioRecorder.stop();
    }

    @Override
    public void release() {
        audioThread.shutdown();
        // The join must finish before audioRecorder is touched, since the thread reads from it
        // until it exits; join returns at once for a thread that never started.
        Uninterruptibles.joinUninterruptibly(audioThread);
        // A thread that never started cannot release the codec, so it is released here.
        if (audioThread.getState() == Thread.State.NEW) {
            audioCodec.stop();
            audioCodec.release();
        }
        audioRecorder.stop();
        audioRecorder.release();
        audioRecorder = null;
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
        return audioRecorder.read(buffer, 0, len);
    }

    @Override
    public int getSampleRate() {
        return audioRecorder.getSampleRate();
    }

    @Override
    public void setMute(boolean mute) {
        audioThread.setMute(mute);
    }

    private int bytesPerAudioSample() {
        // 16 bits gives 2 bytes; an unknown format gives -1 / 8 = 0 under integer division, which
        // AudioThread.run rejects through its bytesPerSample > 0 check.
        return getAudioFormatBits() / 8;
    }

    private AudioRecord initAudioRecord() {
        AudioRecord audioRecorder = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, AAC_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 200000);
        if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecorder.release();
            audioRecorder = null;
        }
        return audioRecorder;
    }

    private MediaCodec initAudioCodec() {
        try {
            // Started here because AudioThread's constructor fetches the codec's buffer arrays,
            // which MediaCodec only provides once started.
            MediaCodec audioCodec = MediaCodec.createByCodecName("OMX.google.aac.encoder");
            audioCodec.configure(createMediaFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioCodec.start();
            return audioCodec;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private MediaFormat createMediaFormat() {
        // The setters below repeat what createAudioFormat already set and add a 56000 bit/s rate,
        // a 2048-byte max input size and the AAC-LC profile.
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, AAC_SAMPLE_RATE, 1);
        mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 56000);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, AAC_SAMPLE_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2048);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        return mediaFormat;
    }
}
