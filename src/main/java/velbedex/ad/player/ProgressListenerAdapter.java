/*
 * While the ad plays, polls the ad's progress on a handler and forwards it as position and
 * duration, while content progress events are only recorded. Once onAdFinished or destroy sets the
 * one-way flag, polling stops and content events pass straight through. onAdFinished also reports
 * the recorded content duration, or onDurationDisabled if none was seen or it was disabled.
 */
package velbedex.ad.player;

import android.os.Handler;

import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import javax.annotation.Nullable;

import quince.Supplier;
import quince.Verify;

import tv.velbedex.player.api.ProgressListener;

class ProgressListenerAdapter implements ProgressListener {
    private static final long UPDATE_INTERVAL_MILLIS = 250L;

    /**
     * Bound to the looper of the thread that constructs the adapter, so the polling runnable runs
     * on that thread and construction needs a looper.
     */
    private final Handler handler = new Handler();

    private final ProgressListener listener;
    @Nullable
    private Long durationMillis;
    private long positionMillis;

    private long adPositionMillis;
    private long adDurationMillis;
    private final Supplier<VideoProgressUpdate> progressUpdate;
    private boolean adFinished;

    ProgressListenerAdapter(ProgressListener listener, Supplier<VideoProgressUpdate> progressUpdate) {
        this.listener = Verify.verifyNotNull(listener);
        this.progressUpdate = Verify.verifyNotNull(progressUpdate);
        startAdPositionTracking();
    }

    void destroy() {
        adFinished = true;
        handler.removeCallbacksAndMessages(null);
    }

    private void startAdPositionTracking() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Returning without reposting ends the polling chain for good, since the flag is
                // never cleared.
                if (adFinished) {
                    return;
                }
                updateAdProgress();

                handler.postDelayed(this, UPDATE_INTERVAL_MILLIS);
            }
        });
    }

    private void updateAdProgress() {
        VideoProgressUpdate videoProgressUpdate = progressUpdate.get();
        // The supplier gives null until an ad player exists; that tick is skipped and polling
        // continues.
        if (videoProgressUpdate != null) {
            // Ad times arrive in seconds as floats and are truncated to milliseconds, e.g. 2.5f
            // becomes 2500.
            adPositionMillis = (long) (videoProgressUpdate.getCurrentTime() * 1000.0f);
            listener.onPositionUpdated(adPositionMillis);
            adDurationMillis = (long) (videoProgressUpdate.getDuration() * 1000.0f);
            listener.onDurationUpdated(adDurationMillis);
        }
    }

    @Override
    public void onPositionUpdated(long positionMillis) {
        this.positionMillis = positionMillis;
        if (adFinished) {
            listener.onPositionUpdated(positionMillis);
        }
    }

    @Override
    public void onDurationUpdated(long durationMillis) {
        this.durationMillis = durationMillis;
        if (adFinished) {
            listener.onDurationUpdated(durationMillis);
        }
    }

    @Override
    public void onDurationDisabled() {
        this.durationMillis = null;
        if (adFinished) {
            listener.onDurationDisabled();
        }
    }

    @Override
    public void onCompleted() {
        // Completion resets the recorded position and, after the ad, notifies the listener.
        this.positionMillis = 0;
        if (adFinished) {
            listener.onCompleted();
        }
    }

    void onAdFinished() {
        adFinished = true;
        adPositionMillis = 0;
        adDurationMillis = 0;
        // Only the duration is re-sent here; the content position reaches the listener with the
        // next onPositionUpdated.
        if (durationMillis != null) {
            listener.onDurationUpdated(durationMillis);
        } else {
            listener.onDurationDisabled();
        }
    }

    // Ad position while the ad runs, content position afterwards.
    long getPosition() {
        return adFinished ? positionMillis : adPositionMillis;
    }
}
