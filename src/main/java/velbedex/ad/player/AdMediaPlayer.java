/*
 * Plays one ad's media file in an Android MediaPlayer for the IMA SDK, which drives it through the
 * VideoAdPlayer calls. loadAd starts asynchronous preparation, and play and pause requests only
 * set a playing flag until onPrepared runs and starts playback if it is still wanted. Completion,
 * stopAd, a failed data source or a second loadAd all end the instance through finishAndCallback,
 * which releases the MediaPlayer and tells every registered callback that the ad ended. Once
 * finished, the surface methods leave the released player alone, and an instance never plays a
 * second ad.
 */
package velbedex.ad.player;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AdMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, VideoAdPlayer, SurfaceHolder.Callback {
    private final static Logger logger = LoggerFactory.getLogger(AdMediaPlayer.class);

    private final List<VideoAdPlayerCallback> videoAdPlayerCallbacks = new ArrayList<VideoAdPlayerCallback>();
    private final MediaPlayer player;
    /**
     * Set by the first loadAd; a non-null value marks that this instance already has its ad.
     */
    private String url;
    private AdMediaInfo adMediaInfo;
    private boolean prepared;
    /**
     * The requested play state, kept apart from the MediaPlayer's own state so a request made
     * before preparation can be applied in onPrepared.
     */
    private boolean playing;
    /**
     * Set once the MediaPlayer is released and never set back to false, so every later display
     * change is skipped.
     */
    private boolean finished;
    private int pendingSeek;

    AdMediaPlayer() {
        player = createPlayer();
    }

    private MediaPlayer createPlayer() {
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        return player;
    }

    void setSurface(SurfaceView surface) {
        if (finished) return;
        SurfaceHolder holder = surface.getHolder();
        // If the surface already exists it is attached now; otherwise attachment waits for
        // surfaceCreated.
        if (holder.getSurface().isValid()) {
            player.setDisplay(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        setDisplayIfNotFinished(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The display is cleared before the surface goes away and the callback is dropped, so a
        // later surface needs a new setSurface call.
        setDisplayIfNotFinished(null);
        holder.removeCallback(this);
    }

    private void setDisplayIfNotFinished(SurfaceHolder holder) {
        if (finished) return;
        player.setDisplay(holder);
    }

    @Override
    public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
        this.adMediaInfo = adMediaInfo;
        // A second loadAd does not replace the first ad: it ends this instance and reports onEnded
        // with the newly given adMediaInfo, stored just above.
        if (this.url != null) {
            finishAndCallback();
        } else {
            this.url = adMediaInfo.getUrl();
            prepare(url);
        }
    }

    private void prepare(String url) {
        try {
            // If the source cannot be set, the ad is reported as ended instead of being left
            // waiting.
            player.setDataSource(url);
        } catch (IOException e) {
            e.printStackTrace();
            finishAndCallback();
            return;
        }
        // Preparation runs asynchronously and continues in onPrepared.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        if (pendingSeek != 0) {
            this.player.seekTo(pendingSeek);
            pendingSeek = 0;
        }
        if (playing) {
            this.player.start();
        }
    }

    @Override
    public void playAd(AdMediaInfo adMediaInfo) {
        playing = true;
        // Before preparation only the flag is set, and onPrepared starts playback later.
        if (prepared && !player.isPlaying()) {
            player.start();
        }
    }

    /**
     * Resumes the ad last passed to loadAd.
     */
    public void resumeAd() {
        playAd(adMediaInfo);
    }

    @Override
    public void pauseAd(AdMediaInfo adMediaInfo) {
        playing = false;
        if (prepared && player.isPlaying()) {
            player.pause();
        }
    }

    @Override
    public void stopAd(AdMediaInfo adMediaInfo) {
        finishAndCallback();
    }

    /**
     * Unlike finishAndCallback, this releases the player without notifying any callback.
     */
    public void destroy() {
        player.release();
        prepared = false;
        finished = true;
    }

    @Override
    public void release() {
        destroy();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        finishAndCallback();
    }

    private void finishAndCallback() {
        prepared = false;
        finished = true;

        player.release();
        for (VideoAdPlayerCallback callback : videoAdPlayerCallbacks) {
            callback.onEnded(adMediaInfo);
        }
    }

    @Override
    public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
        videoAdPlayerCallbacks.add(videoAdPlayerCallback);
        // A callback added after the end is told at once, so it makes no difference whether
        // addCallback comes before or after the end.
        if (finished) {
            videoAdPlayerCallback.onEnded(adMediaInfo);
        }
    }

    @Override
    public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
        videoAdPlayerCallbacks.remove(videoAdPlayerCallback);
    }

    @Override
    public int getVolume() {
        // Volume is reported as a fixed full level.
        return 100;
    }

    @Override
    public VideoProgressUpdate getAdProgress() {
        // Null is returned until the media is prepared and again after release.
        if (prepared) {
            return new VideoProgressUpdate(player.getCurrentPosition(), player.getDuration());
        } else {
            return null;
        }
    }
}
