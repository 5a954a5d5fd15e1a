/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3, served as 3.22.0), whose ads wait on
 * a WebView bridge that never answers under Robolectric, and whose ad servers are not rebuilt. It
 * keeps the 3.22 names and signatures of the members the app calls. This file: the entry point
 * that makes the loader, the request, the display container and the settings.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class ImaSdkFactory {

    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    private ImaSdkFactory() {
    }

    public static ImaSdkFactory getInstance() {
        return INSTANCE;
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings() {
        };
    }

    /** The loader plays its ads on the container's player. */
    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, AdDisplayContainer container) {
        return new VastAdsLoader(container);
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest() {
            private String adTagUrl;

            @Override
            public void setAdTagUrl(String adTagUrl) {
                this.adTagUrl = adTagUrl;
            }

            @Override
            public String getAdTagUrl() {
                return adTagUrl;
            }
        };
    }

    public AdDisplayContainer createAdDisplayContainer() {
        return new AdDisplayContainer() {
            private VideoAdPlayer player;
            private ViewGroup adContainer;

            @Override
            public VideoAdPlayer getPlayer() {
                return player;
            }

            @Override
            public void setPlayer(VideoAdPlayer player) {
                this.player = player;
            }

            @Override
            public void setAdContainer(ViewGroup adContainer) {
                this.adContainer = adContainer;
            }
        };
    }
}
