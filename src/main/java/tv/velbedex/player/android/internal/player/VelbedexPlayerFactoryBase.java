/*
 * Creates player objects that share one headless PlayerFragment per activity, found by a fixed tag
 * so an existing fragment is reused instead of added again.
 */
package tv.velbedex.player.android.internal.player;

import android.app.Activity;
import android.app.FragmentManager;

import javax.annotation.Nullable;

import quince.Verify;

import tv.velbedex.player.internal.PrivateVelbedexPlayer;

public abstract class VelbedexPlayerFactoryBase {
    /**
     * Fixed tag used to find an already added fragment in the activity's FragmentManager.
     */
    private static final String PLAYER_FRAGMENT_TAG = "Velbedex-PlayerFragment-Tag";

    private final String playerSdkKey;
    private final int appId;
    private final Activity activity;
    @Nullable
    private PlayerFragment playerFragment;

    protected VelbedexPlayerFactoryBase(String playerSdkKey, int appId, Activity activity) {
        this.playerSdkKey = playerSdkKey;
        this.appId = appId;
        this.activity = Verify.verifyNotNull(activity, "Activity must not be null!");
    }

    /**
     * Every player from this factory shares the same fragment and is told apart only by playerId.
     */
    protected PrivateVelbedexPlayer createPlayer(String playerId, @Nullable String velbedexUmsHost) {
        if (playerFragment == null) {
            playerFragment = getOrCreatePlayerFragment(activity.getFragmentManager());
        }
        return new VelbedexPlayerAndroid(activity, playerFragment, playerId, appId, playerSdkKey, velbedexUmsHost);
    }

    private static PlayerFragment getOrCreatePlayerFragment(FragmentManager manager) {
        PlayerFragment playerFragment = (PlayerFragment) manager.findFragmentByTag(PLAYER_FRAGMENT_TAG);
        if (playerFragment == null) {
            playerFragment = new PlayerFragment();
            manager.beginTransaction().add(playerFragment, PLAYER_FRAGMENT_TAG).commit();
        }
        return playerFragment;
    }
}
