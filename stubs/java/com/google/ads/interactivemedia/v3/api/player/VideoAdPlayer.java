/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3, served as 3.22.0), whose ads wait on
 * a WebView bridge that never answers under Robolectric, and whose ad servers are not rebuilt. It
 * keeps the 3.22 names and signatures of the members the app calls. This file: the player the app
 * gives the SDK; the SDK loads, plays, pauses and stops the ad on it and hears when it has ended.
 */
package com.google.ads.interactivemedia.v3.api.player;

import com.google.ads.interactivemedia.v3.api.AdPodInfo;

public interface VideoAdPlayer {
    void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo);

    void playAd(AdMediaInfo adMediaInfo);

    void pauseAd(AdMediaInfo adMediaInfo);

    void stopAd(AdMediaInfo adMediaInfo);

    void release();

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);

    int getVolume();

    VideoProgressUpdate getAdProgress();

    interface VideoAdPlayerCallback {
        void onEnded(AdMediaInfo adMediaInfo);
    }
}
