package tv.velbedex.bcencoder.mediarecording.audio;

/**
 * Base class for the audio recorders.
 * Currently implemented recorders are:
 * {@link AacRecorder} - recorder and encoder for AAC encoding for android versions API level 16 and higher
 * {@link NellyMoserRecorder} - raw audio recorder without encoding
 */
public interface AudioRecorder {

	/**
	 * Initialize audio recorder.
	 */
	void initRecorder();

	/**
	 * Start audio recording.
	 */
	void startRecording();

	/**
	 * Stop audio recording.
	 */
	void stopRecording();

	/**
	 * Release resources used by audio recorder.
	 */
	void release();

	/**
	 * Gets the channel settings.
	 * @see {@link android.media.AudioRecord#getChannelConfiguration()}
	 *
	 * @return the channel settings
	 */
	int getChannelConfiguration();

	/**
	 * Gets used audio format.
	 * @see {@link android.media.AudioRecord#getAudioFormat()}
	 *
	 * @return the encoding rate
	 */
	int getAudioFormat();

	/**
	 * Get audio format bits.
	 * @return the number of bits per sample
	 */
	int getAudioFormatBits();

	/**
	 * Gets the recording state of the audio source.
	 *
	 * @return true if the audio source state was recording, false otherwise
	 */
	boolean isAudioAlive();

	/**
	 * Reads audio frame data into the supplied buffer.
	 *
	 * @param audioShort The buffer to read audio data into
	 * @param arrayLength The number of audio data to read
	 * @return
	 * <ul>
	 *     <li>a positive value in case the number of audio data was read to the buffer</li>
	 *     <li>{@link android.media.AudioRecord#ERROR_INVALID_OPERATION} if the object is not properly initialized</li>
	 *     <li>{@link android.media.AudioRecord#ERROR_BAD_VALUE} if the params are not valid</li>
	 *     <li>{@link android.media.AudioRecord#ERROR} for other errors</li>
	 * </ul>
	 */
	int readAudio(short[] audioShort, int arrayLength);

	/**
	 * Gets sample rate
	 * @see {@link android.media.AudioRecord#getSampleRate()}
	 *
	 * @return the sample rate per second
	 */
	int getSampleRate();

	/**
	 * AacRecorder swaps captured PCM for an all-zero frame of the same size, so timestamps keep
	 * advancing; NellyMoserRecorder ignores the call. On AacRecorder it must follow initRecorder,
	 * since the thread it forwards to is created there.
	 */
	void setMute(boolean mute);
}
