/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3, served as 3.22.0), whose ads wait on
 * a WebView bridge that never answers under Robolectric, and whose ad servers are not rebuilt. This
 * file: the loader. requestAds fetches and reads the VAST document at the ad tag url with the app's
 * own VAST downloader and parser (tv.velbedex.vast) and answers on the calling thread's looper: an
 * AdsManager for the first linear ad with a video file, or an AdErrorEvent when the document can't
 * be had or holds no such ad.
 */
package com.google.ads.interactivemedia.v3.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.velbedex.vast.data.LinearAd;
import tv.velbedex.vast.data.MediaFile;
import tv.velbedex.vast.data.VastData;
import tv.velbedex.vast.network.VastXmlDownloader;

final class VastAdsLoader implements AdsLoader, VastXmlDownloader.AdDownloaderListener {
    private final AdDisplayContainer container;
    private final List<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();

    VastAdsLoader(AdDisplayContainer container) {
        this.container = container;
    }

    @Override
    public void requestAds(AdsRequest request) {
        new VastXmlDownloader(request.getAdTagUrl(), this).startDownload();
    }

    @Override
    public void onVastDownloaded(VastData vast) {
        for (LinearAd linear : vast.linearAds) {
            for (MediaFile file : linear.files) {
                if (file.url != null && file.type != null && file.type.startsWith("video/")) {
                    final AdsManager manager = new VastAdsManager(container.getPlayer(), vast, linear, file.url);
                    for (AdsLoadedListener listener : loadedListeners) {
                        listener.onAdsManagerLoaded(new AdsManagerLoadedEvent() {
                            @Override
                            public AdsManager getAdsManager() {
                                return manager;
                            }
                        });
                    }
                    return;
                }
            }
        }
        onVastDownloadError("The VAST document holds no linear ad with a video file");
    }

    @Override
    public void onVastDownloadError(String reason) {
        final AdError error = new AdError(AdError.AdErrorType.LOAD, "Ads request failed: " + reason);
        for (AdErrorEvent.AdErrorListener listener : errorListeners) {
            listener.onAdError(new AdErrorEvent() {
                @Override
                public AdError getError() {
                    return error;
                }
            });
        }
    }

    @Override
    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    @Override
    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }
}
