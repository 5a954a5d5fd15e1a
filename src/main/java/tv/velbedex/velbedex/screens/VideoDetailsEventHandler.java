/*
 * Callbacks that the video details fragments use to reach their host screen: editing, playing,
 * sharing, channel updates, the session id and the delete callback.
 */
package tv.velbedex.velbedex.screens;

import android.support.v4.app.FragmentManager;

import quince.concurrent.FutureCallback;

import tv.velbedex.channel.OwnRecordedChannel;

public interface VideoDetailsEventHandler {
    void startEditFragment();
    void startPlay();
    void startShareChannel();
    void updateChannel(OwnRecordedChannel channel);
    String getSessionIdNonBlocking();
    FragmentManager getSupportFragmentManager();
    FutureCallback<Void>  getVideoDeletedCallback();
}
