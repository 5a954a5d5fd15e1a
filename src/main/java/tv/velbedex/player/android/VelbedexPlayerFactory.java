/*
 * Public factory that builds players for one activity, handing the player id, default profile and
 * activity to VelbedexPlayerFactoryBase. The two constructors differ only in whether the default
 * profile is given or taken from Defaults. Both createVelbedexPlayer overloads end in the base
 * class's createPlayer, and the one-argument form passes a null profile.
 */
package tv.velbedex.player.android;

import android.app.Activity;

import javax.annotation.Nullable;

import quince.Verify;

import tv.velbedex.player.Defaults;
import tv.velbedex.player.android.internal.player.VelbedexPlayerFactoryBase;
import tv.velbedex.player.internal.PrivateVelbedexPlayer;

public final class VelbedexPlayerFactory extends VelbedexPlayerFactoryBase {
    /**
     * @param activity activity的上下文context
     */
    public VelbedexPlayerFactory(@Nullable String playerId, int defaultProfile, final Activity activity) {
        super(playerId, defaultProfile, activity);
    }

    public VelbedexPlayerFactory(@Nullable String playerId, final Activity activity) {
        // Same as the three-argument form, using Defaults.defaultValue as the default profile.
        super(playerId, Defaults.defaultValue, activity);
    }

    public final PrivateVelbedexPlayer createVelbedexPlayer(final String mediaId) {
        return createVelbedexPlayer(mediaId, null);
    }

    public final PrivateVelbedexPlayer createVelbedexPlayer(final String mediaId, @Nullable final String profile) {
        // A null media id is rejected here, before the base class sees it.
        Verify.verifyNotNull(mediaId, "Player ID must not be null!");
        return createPlayer(mediaId, profile);
    }
}
