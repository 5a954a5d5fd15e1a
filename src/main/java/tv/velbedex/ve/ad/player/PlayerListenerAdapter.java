/*
 * Wraps a PlayerListener and holds back onPlaying and onPaused until onAdFinished, remembering
 * only the latest of the two. After onAdFinished both pass straight through. All other callbacks
 * are forwarded at once. callOnPlaying and callOnPaused always reach the listener, ad or not.
 */
package tv.velbedex.ve.ad.player;

import tv.velbedex.player.api.PlayerListener;

class PlayerListenerAdapter implements PlayerListener {
	private final PlayerListener listener;

	private boolean adFinished;
	private boolean pausedCallback;
	private boolean playingCallback;

	PlayerListenerAdapter(PlayerListener listener) {
		this.listener = listener;
	}

	@Override
	public void onInitialized() {
		listener.onInitialized();
	}

	@Override
	public void onWaitingForContent() {
		listener.onWaitingForContent();
	}

	@Override
	public void onContentReady() {
		listener.onContentReady();
	}

	/**
	 * While the ad runs, only the last transition is kept. For example, onPlaying followed by
	 * onPaused leaves only onPaused to replay.
	 */
	@Override
	public void onPlaying() {
		if (adFinished) {
			listener.onPlaying();
		} else {
			playingCallback = true;
			pausedCallback = false;
		}
	}

	@Override
	public void onPaused() {
		if (adFinished) {
			listener.onPaused();
		} else {
			playingCallback = false;
			pausedCallback = true;
		}
	}

	/**
	 * onStopped is forwarded even during the ad and clears the held state, so nothing is replayed
	 * afterwards.
	 */
	@Override
	public void onStopped() {
		listener.onStopped();
		playingCallback = false;
		pausedCallback = false;
	}
	
	public void callOnPlaying() {
		listener.onPlaying();
	}
	
	public void callOnPaused() {
		listener.onPaused();
	}

	/**
	 * Replays at most one held callback, and playing takes priority if both flags were somehow
	 * set.
	 */
	void onAdFinished() {
		adFinished = true;

		if (playingCallback) {
			listener.onPlaying();
		} else if (pausedCallback) {
			listener.onPaused();
		}
	}
}
