/*
 * Lists the kinds of ad placement, each with a lowercase label that toString returns instead of
 * the constant name, so INSTREAM prints as "video-in".
 */
package com.misavo.ssp.internal.server;

public enum AdPlacementType {
    UNKNOWN("unknown"),
    INSTREAM("video-in"),
    BANNER("banner"),
    INTERSTITIAL("interstitial"),
    NATIVE("native");
    private String label;

    private AdPlacementType(String label) {
        this.label = label;
    }

    @Override
    public final String toString() {
        return this.label;
    }
}
