/*
 * Captures raw mono 16-bit PCM from the camcorder audio source without encoding it; callers pull
 * samples through readAudio. initRecorder tries the supplied sample rates in list order and keeps
 * the first AudioRecord that initializes. The other methods delegate to that recorder, and setMute
 * has no effect.
 */
package tv.velbedex.bcencoder.mediarecording.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recorder that only captures raw audio; it does not encode it.
 */
public class NellyMoserRecorder implements AudioRecorder {

	private static final Logger logger = LoggerFactory.getLogger(NellyMoserRecorder.class);

	private AudioRecord audioRecorder;

	/**
	 * Holds the rate read back from the accepted recorder, or 0 if the last attempt failed.
	 */
	private int mAudioSampleRate;
	private final List<Integer> supportedSampleRates;

	public NellyMoserRecorder(final List<Integer> supportedSampleRates) {
		this.supportedSampleRates = supportedSampleRates;
	}

	@Override
	public void initRecorder() {
		// If the list is empty or no rate initializes, a first call leaves the recorder null.
		// Later delegating calls then throw NullPointerException.
		for (final int audioSampleRate : supportedSampleRates) {
			audioRecorder = new AudioRecord(
					MediaRecorder.AudioSource.CAMCORDER,
					audioSampleRate,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					200000);
			if (audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
				// The rate is read back from the recorder rather than taken from the list entry.
				mAudioSampleRate = audioRecorder.getSampleRate();
				break;
			} else {
				// Each rejected instance is released at once so failed attempts do not keep native
				// resources.
				audioRecorder.release();
				audioRecorder = null;
				mAudioSampleRate = 0;
			}
		}
	}

	@Override
	public void startRecording() {
		audioRecorder.startRecording();
	}

	@Override
	public void stopRecording() {
		audioRecorder.stop();
	}

	@Override
	public void release() {
		// stop recording and deallocate resources
		audioRecorder.stop();
		audioRecorder.release();
		// After this, isAudioAlive is false and the delegating getters throw.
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
		// The null check keeps this usable when no rate was accepted or after release.
		return (audioRecorder != null && audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
	}

	@Override
	public int readAudio(final short[] audioShort, final int arrayLength) {
		// Reads 16-bit samples into the array from index 0. It returns the count read or a
		// negative AudioRecord error code.
		return audioRecorder.read(audioShort, 0, arrayLength);
	}

	@Override
	public int getSampleRate() {
		// Returns the cached rate, so unlike the other getters it still answers after release.
		return mAudioSampleRate;
	}

	@Override
	public void setMute(final boolean mute) {
		// do nothing
	}
}
