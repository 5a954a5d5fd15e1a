/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3, served as 3.22.0), whose ads wait on
 * a WebView bridge that never answers under Robolectric, and whose ad servers are not rebuilt. It
 * keeps the 3.22 names and signatures of the members the app calls. This file: the error an
 * AdErrorEvent carries.
 */
package com.google.ads.interactivemedia.v3.api;

public final class AdError extends Exception {
    private static final long serialVersionUID = 1L;

    private final AdErrorType errorType;

    public AdError(AdErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public AdErrorType getErrorType() {
        return errorType;
    }

    public enum AdErrorType {
        LOAD,
        PLAY
    }
}
