package tv.velbedex.velbedex;

import android.content.Context;
import android.os.Bundle;

import tv.velbedex.library.player.DecoderStatus;
import tv.velbedex.velbedex.broadcast.BroadcasterAlert;

/**
 * Tells the user on the event screen's alert bar when the player cannot decode the audio, the
 * video or both. The messages come resolved, so the context is not kept.
 */
final class DecoderAlertController {

	private final BroadcasterAlert alertView;
	private final String audioErrorMessage;
	private final String videoErrorMessage;
	private final String audioVideoErrorMessage;

	DecoderAlertController(final Context context, final BroadcasterAlert alertView, final String audioErrorMessage,
			final String videoErrorMessage, final String audioVideoErrorMessage) {
		this.alertView = alertView;
		this.audioErrorMessage = audioErrorMessage;
		this.videoErrorMessage = videoErrorMessage;
		this.audioVideoErrorMessage = audioVideoErrorMessage;
	}

	/**
	 * Shows the message for the decoders in error, or hides the alert once both are Ok again. The
	 * frame loss flag has no message of its own, so it does not change the alert.
	 */
	void inform(final boolean is50FrameLost, final DecoderStatus audioStatus, final DecoderStatus videoStatus) {
		final boolean audioError = audioStatus == DecoderStatus.Error;
		final boolean videoError = videoStatus == DecoderStatus.Error;
		if (audioError && videoError) {
			alertView.show(audioVideoErrorMessage);
		} else if (audioError) {
			alertView.show(audioErrorMessage);
		} else if (videoError) {
			alertView.show(videoErrorMessage);
		} else {
			alertView.hide();
		}
	}

	void hide() {
		alertView.hide();
	}

	void saveInstanceState(final Bundle outState) {
		alertView.saveInstanceState(outState);
	}

	void restoreInstanceState(final Bundle savedInstanceState) {
		alertView.restoreInstanceState(savedInstanceState);
	}
}
