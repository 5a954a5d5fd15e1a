/*
 * Plays one ad URL on an Android MediaPlayer for the IMA SDK. The SDK calls loadAd, playAd,
 * pauseAd and stopAd, and the MediaPlayer calls back onPrepared and onCompletion. The flags
 * finished, prepared and playing decide whether each call acts now or is deferred. A play request
 * made before preparation is kept in the playing flag and started in onPrepared. Completion, stop,
 * a failed data source or a second load all release the player and send onEnded to every
 * registered callback.
 */
package tv.velbedex.ve.ad.player;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AdMediaPlayer implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, VideoAdPlayer {
	
	private static final Logger logger = LoggerFactory.getLogger(AdMediaPlayer.class);

	private final MediaPlayer player = createPlayer();

	private boolean finished;
	private boolean prepared;
	private boolean playing;
	private int pendingSeek;
	private String url;

	private final List<VideoAdPlayerCallback> videoAdPlayerCallbacks = new ArrayList<VideoAdPlayerCallback>();


	private MediaPlayer createPlayer() {
		MediaPlayer mediaPlayer = new MediaPlayer();
		
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		
		return mediaPlayer;
	}

	/**
	 * If the surface already exists, the display is attached now. Otherwise this object registers
	 * as a holder callback so that surfaceCreated attaches it later. Nothing happens once
	 * finished, because the player has been released by then.
	 */
	void setSurface(SurfaceView videoSurface) {
		if (!finished) {
			SurfaceHolder surfaceHolder = videoSurface.getHolder();

			if (surfaceHolder.getSurface().isValid()) {
				player.setDisplay(surfaceHolder);
			} else {
				surfaceHolder.addCallback(this);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		setDisplayIfNotFinished(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	/**
	 * The display is detached before the surface goes away, and the callback is removed so a
	 * recreated surface is not attached again.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		setDisplayIfNotFinished(null);
		holder.removeCallback(this);
	}

	private void setDisplayIfNotFinished(SurfaceHolder surfaceHolder) {
		if (!finished) {
			player.setDisplay(surfaceHolder);
		}
	}

	@Override
	public void loadAd(String url) {
		// Only the first load prepares a URL. Any later call ends the ad and notifies the
		// callbacks instead of switching sources.
		if (this.url != null) {
			finishAndCallback();
		} else {
			this.url = url;
			prepare(url);
		}
	}

	private void prepare(String url) {
		// If setDataSource fails, the ad ends at once. Otherwise prepareAsync runs and completes
		// in onPrepared.
		try {
			player.setDataSource(url);
		} catch (IOException e) {
			e.printStackTrace();
			finishAndCallback();
			return;
		}
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		
		if (pendingSeek != 0) {
			player.seekTo(pendingSeek);
			pendingSeek = 0;
		}

		// A playAd that arrived before preparation finished is honoured here.
		if (playing) {
			player.start();
		}
	}

	@Override
	public void playAd() {
		// The intent is recorded first, so that a call made before onPrepared still starts
		// playback.
		playing = true;

		if (prepared && !player.isPlaying()) {
			player.start();
		}
	}

	@Override
	public void resumeAd() {
		playAd();
	}

	@Override
	public void pauseAd() {
		// Clearing the intent stops onPrepared from starting playback if a pause comes before
		// preparation ends.
		playing = false;

		if (prepared && player.isPlaying()) {
			player.pause();
		}
	}

	@Override
	public void stopAd() {
		finishAndCallback();
	}

	/**
	 * Releases the player without calling onEnded, unlike finishAndCallback.
	 */
	public void destroy() {
		player.release();
		prepared = false;
		finished = true;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		finishAndCallback();
	}

	private void finishAndCallback() {
		// prepared is cleared before release so that getAdProgress returns null rather than
		// querying a released player.
		prepared = false;
		finished = true;

		player.release();

		for (VideoAdPlayerCallback video : videoAdPlayerCallbacks) {
			video.onEnded();
		}
	}

	@Override
	public void addCallback(VideoAdPlayerCallback callback) {
		videoAdPlayerCallbacks.add(callback);

		// A callback registered after the ad has ended still gets onEnded, at once.
		if (finished) {
			callback.onEnded();
		}
	}

	@Override
	public void removeCallback(VideoAdPlayerCallback callback) {
		videoAdPlayerCallbacks.remove(callback);
	}

	@Override
	public VideoProgressUpdate getAdProgress() {
		// Returns null before preparation and after finish. Otherwise it reports the MediaPlayer's
		// current position and duration.
		return prepared ? new VideoProgressUpdate(player
				.getCurrentPosition(), player.getDuration())
				: null;
	}
}
