/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3, served as 3.22.0), whose ads wait on
 * a WebView bridge that never answers under Robolectric, and whose ad servers are not rebuilt. This
 * file: the manager of one loaded linear ad. It drives the app's VideoAdPlayer (load on init, play
 * on start and resume, pause, stop on discard), sends the ad's events on the main thread (LOADED,
 * CONTENT_PAUSE_REQUESTED when the ad starts, CONTENT_RESUME_REQUESTED and ALL_ADS_COMPLETED when
 * the player reports the end, an AdErrorEvent when the player ends the ad before it could start)
 * and calls the VAST answer's impression and tracking urls.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.velbedex.vast.data.LinearAd;
import tv.velbedex.vast.data.VastData;

final class VastAdsManager implements AdsManager, VideoAdPlayer.VideoAdPlayerCallback {
    private static final ExecutorService TRACKER = Executors.newSingleThreadExecutor();

    private final VideoAdPlayer player;
    private final VastData vast;
    private final LinearAd linear;
    private final AdMediaInfo media;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AdEvent.AdEventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private boolean started;
    private boolean ended;
    private boolean destroyed;

    VastAdsManager(VideoAdPlayer player, VastData vast, LinearAd linear, String mediaUrl) {
        this.player = player;
        this.vast = vast;
        this.linear = linear;
        this.media = new AdMediaInfo(mediaUrl);
    }

    @Override
    public void init() {
        player.addCallback(this);
        player.loadAd(media, new AdPodInfo() {
        });
        if (!ended) {
            send(AdEvent.AdEventType.LOADED);
        }
    }

    @Override
    public void start() {
        if (started || ended) {
            return;
        }
        started = true;
        send(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        player.playAd(media);
        track(vast.impressions);
        track(linear.tracking.getTrackingUrls("start"));
    }

    @Override
    public void pause() {
        if (started && !ended) {
            player.pauseAd(media);
            track(linear.tracking.getTrackingUrls("pause"));
        }
    }

    @Override
    public void resume() {
        if (started && !ended) {
            player.playAd(media);
            track(linear.tracking.getTrackingUrls("resume"));
        }
    }

    /** The player reports the end of the ad; before start that means its media could not be loaded. */
    @Override
    public void onEnded(AdMediaInfo adMediaInfo) {
        if (ended) {
            return;
        }
        ended = true;
        if (!started) {
            sendError(new AdError(AdError.AdErrorType.PLAY, "The ad's media could not be loaded: " + media.getUrl()));
            return;
        }
        track(linear.tracking.getTrackingUrls("complete"));
        send(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
        send(AdEvent.AdEventType.ALL_ADS_COMPLETED);
    }

    @Override
    public void discardAdBreak() {
        if (ended) {
            return;
        }
        ended = true;
        player.removeCallback(this);
        player.stopAd(media);
        if (started) {
            send(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
        }
    }

    @Override
    public void destroy() {
        destroyed = true;
        player.removeCallback(this);
        eventListeners.clear();
        errorListeners.clear();
    }

    /** Events reach the listeners on the main thread, after the call that caused them returns. */
    private void send(final AdEvent.AdEventType type) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                AdEvent event = new AdEvent() {
                    @Override
                    public AdEventType getType() {
                        return type;
                    }

                    @Override
                    public Map<String, String> getAdData() {
                        return null;
                    }
                };
                for (AdEvent.AdEventListener listener : eventListeners) {
                    listener.onAdEvent(event);
                }
            }
        });
    }

    private void sendError(final AdError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                    listener.onAdError(new AdErrorEvent() {
                        @Override
                        public AdError getError() {
                            return error;
                        }
                    });
                }
            }
        });
    }

    private static void track(List<String> urls) {
        for (final String url : new ArrayList<>(urls)) {
            TRACKER.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.getResponseCode();
                        connection.disconnect();
                    } catch (IOException | RuntimeException e) {
                        // a lost tracking call does not stop the ad
                    }
                }
            });
        }
    }

    @Override
    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    @Override
    public void removeAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.remove(listener);
    }

    @Override
    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    @Override
    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.remove(listener);
    }
}
