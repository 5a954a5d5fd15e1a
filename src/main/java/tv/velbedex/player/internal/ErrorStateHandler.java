package tv.velbedex.player.internal;

import tv.velbedex.ums.InboundUmsMessage;

/**
 * Receives each kind of player error; ErrorState.apply picks which method runs.
 */
public interface ErrorStateHandler {
    void onContentNotPlayable();
    void onRejected(InboundUmsMessage.Reject reject);
    void onConnectionError();
}
