package tv.velbedex.player.internal;

import quince.concurrent.ListenableFuture;

/**
 * Probes a content address and reports its stream status asynchronously.
 */
public interface ContentUrlChecker {
    ListenableFuture<PlayerChoreographerEvent.StreamStatus> checkUrl(String url);
}
