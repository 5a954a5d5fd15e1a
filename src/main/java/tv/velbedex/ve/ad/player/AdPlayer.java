/*
 * The contract a host uses to show an ad on a surface, play, pause, poll progress and tear down,
 * with a listener for ad lifecycle events.
 */
package tv.velbedex.ve.ad.player;

import android.view.SurfaceView;

import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

public interface AdPlayer {

	interface AdPlayerListener {
		void onAdLoaded();
		void onAdFinished();
		void onAdPaused();
		void onAdPlaying();
		void onAdClicked();
	}

	void setSurface(SurfaceView surface);
	void load();
	void play();
	void pause();
	VideoProgressUpdate getAdProgress();
	void destroy();
}
