/*
 * Hosts a TrackingVideoView that fills this RelativeLayout and exposes it to the IMA SDK as a
 * VideoAdPlayer, passing play, pause, resume, stop, load and callback registration straight to
 * that view. While the duration is known, getAdProgress stores the last positive playback position
 * in resumePosition. When the view finishes preparing a source, the prepared listener seeks back
 * to that position and restarts playback. loadAd resets the position to zero, so each newly loaded
 * ad starts from its beginning.
 */
package com.misavo.ads.adapters.gima;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.misavo.ssp.internal.Logger;

/**
 * View that plays video ads for Google IMA.
 */
public class GoogleAdPlayer extends RelativeLayout implements VideoAdPlayer {
    private TrackingVideoView videoView;

    /**
     * Built in an instance initializer, which runs before each constructor body, so the listener
     * exists by the time setUpVideoView registers it.
     */
    private final MediaPlayer.OnPreparedListener preparedListener;
    {
        preparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                Logger.log("GoogleAdPlayer.onPrepared()");
                // A zero position means no progress was recorded since the last loadAd, so a fresh
                // ad is not started here; playAd starts it. Example: a poll saw 4200 ms and the
                // source is then prepared again, so the view seeks to 4200 and starts.
                if (resumePosition > 0) {
                    Logger.log("Google ad already started. video.seekTo() " + resumePosition);
                    videoView.seekTo(resumePosition);
                    videoView.start();
                }
            }
        };
    }

    /** Last non-zero seen video position. */
    private int resumePosition = 0;

    public GoogleAdPlayer(final Context context) {
        super(context);
        setUpVideoView();
    }

    public GoogleAdPlayer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setUpVideoView();
    }

    public GoogleAdPlayer(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setUpVideoView();
    }

    /**
     * Each constructor calls this once, so every instance owns exactly one video view, which fills
     * the layout and is centred in it.
     */
    private void setUpVideoView() {
        videoView = new TrackingVideoView(getContext());

        // Puts the video surface above other surfaces.
        Logger.log("fix videoView.setZOrderMediaOverlay(true)");
        videoView.setZOrderMediaOverlay(true);

        final RelativeLayout.LayoutParams params = 
            new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, 
                ViewGroup.LayoutParams.FILL_PARENT
            );
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(videoView, params);
        final GoogleAdPlayer adPlayer = this;

        // adPlayer is the same object as this, captured so the anonymous listener can reach the
        // view field.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                adPlayer.videoView.onUserTouch();
                // The event is not consumed, so it still reaches the views beneath.
                return false;
            }
        });

        videoView.setOnPreparedListener(preparedListener);
        // With a null controller the view shows no playback controls of its own.
        videoView.setMediaController(null);
    }

    public void playAd() {
        videoView.start();
    }

    public void stopAd() {
        videoView.stopPlayback();
    }

    public void loadAd(final String url) {
        Logger.log("GoogleAdPlayer loading ad url=" + url);
        // Clearing the saved position before setting the new path keeps the prepared listener from
        // seeking the new ad to where the previous one stopped.
        resumePosition = 0;
        videoView.setVideoPath(url);
    }

    public void pauseAd() {
        videoView.pause();
    }

    /**
     * Resuming is the same start call as playAd; the view continues from where pause left it.
     */
    public void resumeAd() {
        videoView.start();
    }

    public void addCallback(final VideoAdPlayerCallback videoAdPlayerCallback) {
        videoView.addCallback(videoAdPlayerCallback);
    }

    public void removeCallback(final VideoAdPlayerCallback videoAdPlayerCallback) {
        videoView.removeCallback(videoAdPlayerCallback);
    }

    public VideoProgressUpdate getAdProgress() {
        int duration = videoView.getDuration();

        int position = videoView.getCurrentPosition();
        VideoProgressUpdate progress;
        // Before the view has prepared, the duration is zero or negative, so IMA gets the
        // not-ready marker and resumePosition is left unchanged.
        if (duration <= 0) {
            progress = VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        } else {
            // Only positive positions overwrite the saved value, so a poll that reads 0 right
            // after a restart does not erase an earlier 4200 ms mark.
            if (position > 0) {
                resumePosition = position;
            }
            progress = new VideoProgressUpdate(videoView.getCurrentPosition(), duration);
        }
        return progress;
    }
}
