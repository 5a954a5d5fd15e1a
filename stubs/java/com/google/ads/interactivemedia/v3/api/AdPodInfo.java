/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3, served as 3.22.0), whose ads wait on
 * a WebView bridge that never answers under Robolectric, and whose ad servers are not rebuilt. It
 * keeps the 3.22 names and signatures of the members the app calls. This file: the position of
 * an ad in its ad break, which the app's player does not read.
 */
package com.google.ads.interactivemedia.v3.api;

public interface AdPodInfo {
}
