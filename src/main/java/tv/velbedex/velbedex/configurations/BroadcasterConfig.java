/*
 * Broadcaster settings: a logo per room and broadcast state, an optional share fragment before
 * going live, GPS sending, and HD broadcasting.
 */
package tv.velbedex.velbedex.configurations;

import android.support.v4.app.Fragment;

import com.google.common.base.Optional;

import tv.velbedex.loginmodule.Room;

public interface BroadcasterConfig {

    //TOP
    Optional<Integer> getLogoResId(Room channel, boolean broadcasting);

    // SHARE
    boolean hasPreBroadcastShareFragment(Room channel);
    Fragment getPreBroadcastShareFragment(Room channel, long startTimestampSec, String videoDescription);

    // locations

    boolean gpsSendEnabled();
    boolean isHDBroadcastPossible();
}
