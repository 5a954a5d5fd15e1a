/*
 * Contract for an ad player that loads, plays, pauses, draws on a given surface, reports progress,
 * and tells its listener about loading, finishing, clicks and play state.
 */
package velbedex.ad.player;

import android.view.SurfaceView;

import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

interface AdPlayer {
    void play();

    void pause();

    void destroy();

    VideoProgressUpdate getAdProgress();

    void load();

    void setSurface(SurfaceView adSurface);

    interface AdPlayerListener {
        public void onAdLoaded();
        public void onAdFinished();
        public void onAdClicked();
        public void onAdPlaying();
        public void onAdPaused();
    }

}
