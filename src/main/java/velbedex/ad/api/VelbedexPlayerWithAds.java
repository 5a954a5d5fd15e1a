/*
 * Adds ad control to the private player contract: finishing, checking and destroying ads,
 * detaching with a keep-active choice, and reading position.
 */
package velbedex.ad.api;

import tv.velbedex.player.internal.PrivateVelbedexPlayer;

public interface VelbedexPlayerWithAds extends PrivateVelbedexPlayer {
    void detach(boolean keepActive);
    void finishAd();
    boolean isAdFinished();

    void destroyAdPlayer();

    long getPosition();
}
