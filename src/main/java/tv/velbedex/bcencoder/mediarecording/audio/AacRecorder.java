/*
 * Captures mono 16-bit PCM at 44100 Hz from the camcorder audio source and encodes it to AAC
 * through a software MediaCodec. initRecorder creates and starts the codec, then the AudioRecord,
 * and wraps both in an AudioThread that reads, encodes and posts frames to the Interleaver.
 * startRecording passes sample rate and sample size to that thread before starting capture and the
 * thread. release asks the thread to stop, waits for it, and then frees the recorder. Every other
 * method relies on initRecorder having run first.
 */
package tv.velbedex.bcencoder.mediarecording.audio;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Preconditions;
import quince.concurrent.Uninterruptibles;

import tv.velbedex.bcencoder.mediarecording.Interleaver;

/**
 * Records raw audio data and encodes them to AAC frames.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AacRecorder implements AudioRecorder {

	private static final Logger logger = LoggerFactory.getLogger(AacRecorder.class);

	public static final int AAC_SAMPLE_RATE = 44100;

	private AudioRecord audioRecorder;

	private final Interleaver interleaver;

	private AudioThread audioThread;

	private MediaCodec audioCodec;

	public AacRecorder(final Interleaver interleaver) {
		Preconditions.checkNotNull(interleaver);
		this.interleaver = interleaver;
	}

	@Override
	public void initRecorder() {
		// The codec is started before the recorder exists, so a recorder failure must stop and
		// release it here before throwing.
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
		// Must precede thread start because run requires a positive sample size. With 16-bit PCM
		// this passes 2 bytes per sample.
		audioThread.setParameters(getSampleRate(), bytesPerAudioSample());
		// The recorder must already be recording when the thread starts, or its loop condition
		// fails at once and it tears down the encoder.
		audioRecorder.startRecording();
		audioThread.start();
	}

	private int bytesPerAudioSample() {
		// Byte.SIZE is 8, so 16 bits give 2 and 8 bits give 1. The -1 of an unknown format divides
		// to 0, which AudioThread.run rejects.
		return getAudioFormatBits() / Byte.SIZE;
	}

	@Override
	public void stopRecording() {
		// Only the AudioRecord is stopped here. The thread sees the changed recording state after
		// its next read, leaves its loop and releases the codec itself.
		audioRecorder.stop();
	}

	@Override
	public void release() {
		// stop audio
		audioThread.shutdown();
		Uninterruptibles.joinUninterruptibly(audioThread);
		// A thread that never started cannot release the codec, so it is released here.
		if (audioThread.getState() == Thread.State.NEW) {
			audioCodec.stop();
			audioCodec.release();
		}

		// stop recording and deallocate resources
		audioRecorder.stop();
		// After this the field is null, so isAudioAlive reports false and the delegating getters
		// throw NullPointerException.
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
		final int audioFormatBits;
		// Maps PCM encodings to bits per sample. Any other encoding yields -1.
		switch (getAudioFormat()) {
			case AudioFormat.ENCODING_PCM_16BIT:
				audioFormatBits = 16;
				break;
			case AudioFormat.ENCODING_PCM_8BIT:
				audioFormatBits = 8;
				break;
			default:
				audioFormatBits = -1;
				break;
		}
		return audioFormatBits;
	}

	@Override
	public boolean isAudioAlive() {
		// The null check keeps this usable before initRecorder and after release.
		return (audioRecorder != null) && (audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
	}

	@Override
	public int readAudio(final short[] audioShort, final int arrayLength) {
		// Reads 16-bit samples into the array from index 0. It returns the count read or a
		// negative AudioRecord error code.
		return audioRecorder.read(audioShort, 0, arrayLength);
	}

	@Override
	public int getSampleRate() {
		return audioRecorder.getSampleRate();
	}
	
	@Override
	public void setMute(final boolean mute) {
		// Delegates to the thread, so this needs initRecorder to have created it.
		audioThread.setMute(mute);
	}

	private MediaCodec initAudioCodec() {
		final MediaCodec audioCodec;
		try {
			// Picks the encoder by exact component name rather than by MIME type. An IOException
			// from creation surfaces as an unchecked RuntimeException.
			audioCodec = MediaCodec.createByCodecName("OMX.google.aac.encoder");
			audioCodec.configure(createMediaFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			audioCodec.start();
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
		return audioCodec;
	}

	private MediaFormat createMediaFormat() {
		final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, AAC_SAMPLE_RATE, 1);
		format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
		// 56000 bits per second, one channel at 44100 Hz. The 2048-byte input limit exceeds the
		// 1024-byte frames AudioThread queues.
		format.setInteger(MediaFormat.KEY_BIT_RATE, 56000);
		format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
		format.setInteger(MediaFormat.KEY_SAMPLE_RATE, AAC_SAMPLE_RATE);
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2048);
		// AAC low complexity profile
		format.setInteger(MediaFormat.KEY_AAC_PROFILE,
				MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		return format;
	}

	private AudioRecord initAudioRecord() {
		// Uses the same rate and channel count as the encoder format, with a 200000-byte internal
		// buffer. The AudioThread derives presentation times from this recorder's sample rate.
		AudioRecord audioRecorder = new AudioRecord(
				MediaRecorder.AudioSource.CAMCORDER,
				AAC_SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				200000);

		// Returns null instead of throwing, so initRecorder can release the already started codec
		// before failing.
		if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
			// the recorder could not be initialized, release it
			audioRecorder.release();
			audioRecorder = null;
		}
		return audioRecorder;
	}
}
