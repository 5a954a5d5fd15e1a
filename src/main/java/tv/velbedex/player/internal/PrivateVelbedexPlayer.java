/*
 * Extends the public player interface with two internal setters: a nullable session id and the
 * private API listener.
 */
package tv.velbedex.player.internal;

import javax.annotation.Nullable;

import tv.velbedex.player.api.VelbedexPlayer;

public interface PrivateVelbedexPlayer extends VelbedexPlayer {
    void setSessionId(@Nullable String sessionId);

    void setPrivatePlayerApiListener(PrivatePlayerApiListener privatePlayerApiListener);
}
