/*
 * Plays the first linear ad from VAST data on a SurfaceView through an Android MediaPlayer, and
 * reports tracking events and progress. prepare picks the mp4 file closest to 640x480 and prepares
 * it asynchronously. play and pause may be called before preparation: the playing flag is kept and
 * applied in onPrepared. After preparation, a PositionUpdater polls the position every second, and
 * positionUpdate fires impression, start and quartile tracking for boundaries crossed. Completion
 * or error stops polling, releases the player and notifies the listener, while taps on the surface
 * are tracked and forwarded.
 */
package tv.velbedex.vast.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.vast.data.LinearAd;
import tv.velbedex.vast.data.MediaFile;
import tv.velbedex.vast.data.VastData;
import tv.velbedex.vast.network.EventTracker;

public class VastPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener {

	private static final Logger logger = LoggerFactory.getLogger(VastPlayer.class);

	public interface VastPlayerListener {
		public void onAdPlaybackStarted(int width, int height);

		public void onAdPlaybackProgress(int position, int duration);

		public void onAdPlaybackEnded();

		public void onAdPlaybackError();

		public void onAdClicked();
	}

	/**
	 * Target pixel count for file choice: a 1280x720 file (921600) is 614400 away and an 854x480
	 * file (409920) is 102720 away, so the second wins.
	 */
	private static final int TARGET_RESOLUTION = 640*480;
	private static final long POSITION_UPDATE_MILLIS = 1000;
	/**
	 * Milliseconds of slack within which a completion counts as a real end for tracking.
	 */
	private static final int END_EVENT_CALL_TRESHOLD = 500;
	private final VastData vastData;
	private final MediaPlayer player;
	private final SurfaceView surface;
	private final VastPlayerListener listener;
	/**
	 * Created with the player but polls only after onPrepared calls startUpdates.
	 */
	private final PositionUpdater position=new PositionUpdater();
	/**
	 * The requested state, set by play and pause whether or not preparation has finished; prepared
	 * is set once, in onPrepared.
	 */
	private boolean playing;
	private EventTracker tracker;
	private boolean prepared;

	public VastPlayer(VastData vastData, SurfaceView surface, VastPlayerListener listener) {
		this.vastData = vastData;
		this.surface = surface;
		surface.setOnClickListener(this);
		this.listener = listener;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnBufferingUpdateListener(this);
		player.reset();
		tracker = new EventTracker(this.vastData);
	}

	/**
	 * Throws IOException when the ad has no mp4 file; prepareAsync returns at once and onPrepared
	 * follows later on success.
	 */
	public void prepare() throws IOException {
		String bestVideo=getBestVideo();
		player.setDataSource(bestVideo);
		player.setDisplay(surface.getHolder());
		player.prepareAsync();
	}

	/**
	 * Before preparation only the flag changes, and onPrepared starts playback.
	 */
	public void play(){
		if (!playing) {
			playing = true;
			if (prepared) {
				player.start();
			}
		}
	}

	public void pause() {
		if (playing) {
			playing = false;
			if (prepared) {
				player.pause();
			}
		}
	}

	/**
	 * Gives 0 while paused or not yet started, not the last position.
	 */
	public int getPosition() {
		return player.isPlaying()?player.getCurrentPosition():0;
	}

	public int getDuration() {
		return player.getDuration();
	}

	/**
	 * Removing the pending poll keeps run from reading the position of the released player.
	 */
	public void release() {
		player.release();
		position.stopUpdates();
	}

	public void onPrepared(MediaPlayer player) {
		prepared = true;
		if (playing) {
			this.player.start();
		}
		// Reported on preparation even when play has not been requested.
		listener.onAdPlaybackStarted(player.getVideoWidth(), player.getVideoHeight());
		// The first poll runs one second after preparation.
		position.startUpdates();
	}

	public void onBufferingUpdate(MediaPlayer player, int percent) {
		// Buffering progress is not used.
	}

	public void onCompletion(MediaPlayer player) {
		int currentPosition = this.player.getCurrentPosition();
		int duration = this.player.getDuration();
		// With duration 30000, position 29600 gives 30100 >= 30000 and tracks the end; position
		// 20000 only logs a warning.
		if (currentPosition + END_EVENT_CALL_TRESHOLD >= duration) {
			tracker.callVideoEnd();
		} else {
			logger.warn("VideoObserver:onCompletion called but NO end detected!... duration: {} , position: {}", duration, currentPosition);
		}
		position.stopUpdates();
		this.player.release();
		listener.onAdPlaybackEnded();
	}

	public boolean onError(MediaPlayer player, int what, int extra) {
		logger.warn("MediaPlayer error: {}/{} ", what, extra);
		position.stopUpdates();
		this.player.release();
		listener.onAdPlaybackError();
		// Returning true keeps MediaPlayer from calling onCompletion after this error.
		return true;
	}

	@Override
	public void onClick(View v) {
		tracker.callVideoOnClickTracking();
		listener.onAdClicked();
	}

	/**
	 * Only the first linear ad is used; a null choice becomes an IOException.
	 */
	private String getBestVideo() throws IOException {
		String url=null;
		LinearAd ad = getAd();
		if (!ad.files.isEmpty()){
			url=findBestVideo(ad.files);
		}
		if (url==null) {
			throw new IOException("No playable videos found in VAST data.");
		}
		return url;
	}

	/**
	 * Only "video/mp4" files count; the first one is always taken, and a later one replaces it
	 * only when strictly closer to the target, so ties keep the earlier file; returns null when
	 * none match.
	 */
	private String findBestVideo(List<MediaFile> files) {
		String best=null;
		int size=0;
		for (MediaFile file : files) {
			if (file.type.equals("video/mp4")) {
				int res=file.width*file.height;
				if (best==null || Math.abs(TARGET_RESOLUTION - size) > Math.abs(TARGET_RESOLUTION - res)) {
					best=file.url;
					size=file.width*file.height;
				}
			}
		}
		return best;
	}

	private LinearAd getAd() {
		return vastData.linearAds.get(0);
	}

	/**
	 * An event fires when a boundary lies strictly between from and to, and every boundary crossed
	 * in one tick fires. For example, a duration of 20000 gives boundaries at
	 * 5000, 10000 and 15000.
	 */
	private void positionUpdate(int from, int to) {
		int duration=player.getDuration();
		int firstQTime=duration/4;
		int midpointTime=duration/2;
		int thirdQTime=(duration*3)/4;
		// prev starts at 0, so impressions and start fire on the first poll that sees a positive
		// position.
		if (from==0 && to > 0){
			tracker.callImpressions();
			tracker.callVideoStart();
		}
		if (from < firstQTime && firstQTime < to){
			tracker.callVideoFirstQ();
		}
		if (from < midpointTime && midpointTime < to){
			tracker.callVideoMidpoint();
		}
		if (from < thirdQTime && thirdQTime < to){
			tracker.callVideoThirdQ();
		}
		// Progress is reported once for each poll in which the position moved forward.
		listener.onAdPlaybackProgress(to, duration);
	}

	/**
	 * Polls the player once per second by re-posting itself; prev holds the last seen position, so
	 * positionUpdate sees only forward movement and pauses produce no calls.
	 */
	class PositionUpdater implements Runnable {

		/**
		 * The no-argument Handler uses the looper of the thread that builds the VastPlayer, so
		 * each poll runs on that thread.
		 */
		private final Handler handler=new Handler();
		private int prev;

		private PositionUpdater() {
		}

		@Override
		public void run() {
			int pos=player.getCurrentPosition();
			if (pos>prev){
				positionUpdate(prev, pos);
			}
			// prev follows the position even when it moves backward, so the next forward step is
			// measured from there.
			prev=pos;
			// Re-posts itself; the chain continues until stopUpdates removes it.
			startUpdates();
		}

		void startUpdates() {
			handler.postDelayed(this, POSITION_UPDATE_MILLIS);
		}

		void stopUpdates() {
			handler.removeCallbacks(this);
		}
	}
}
