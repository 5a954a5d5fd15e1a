/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3, served as 3.22.0), whose ads wait on
 * a WebView bridge that never answers under Robolectric, and whose ad servers are not rebuilt. It
 * keeps the 3.22 names and signatures of the members the app calls. This file: one ad request,
 * the VAST ad tag url to load.
 */
package com.google.ads.interactivemedia.v3.api;

public interface AdsRequest {
    void setAdTagUrl(String adTagUrl);

    String getAdTagUrl();
}
