/*
 * Requests and abandons transient audio focus for the music stream with no focus-change listener,
 * so a loss of focus is not reported.
 */
package tv.velbedex.velbedex;

import android.media.AudioManager;

public class AudioFocusHandler {
	public static void requestAudioFocus(AudioManager audioManager)
	{
		audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}

	public static void releaseAudioFocus(AudioManager audioManager)
	{
		audioManager.abandonAudioFocus(null);
	}
}
