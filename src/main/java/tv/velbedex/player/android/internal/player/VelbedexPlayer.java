/*
 * Wraps a headless PlayerFragment, found or added by tag in the Activity's FragmentManager, as the
 * Surface-typed player. The base class gets the fragment's choreographer supplier, and lifecycle
 * and init calls are passed on to the fragment. attach and detach run the base class's
 * subscription step first and then the fragment's, both using one shared static executor.
 */
package tv.velbedex.player.android.internal.player;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.view.Surface;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.player.BuildConfig;
import tv.velbedex.player.api.LogoClickListener;
import tv.velbedex.player.internal.VelbedexPlayerBase;
import tv.velbedex.ums.api.ContentDescriptor;

/**
 * Player backed by a {@link PlayerFragment}.
 */
public class VelbedexPlayer extends VelbedexPlayerBase<Surface> {
    private static final String PLAYER_FRAGMENT_TAG = "Velbedex-PlayerFragment-Tag";
    private static final Logger logger = LoggerFactory.getLogger(VelbedexPlayer.class);
    private static final Executor uiExecutor = new MainThreadExecutor();

    private final Context context;
    private final PlayerFragment playerFragment;


    /**
     * Looks up the fragment by tag first, so players built in the same Activity reuse one fragment
     * instead of stacking new ones. commit schedules the add rather than running it at once.
     */
    private static PlayerFragment getOrCreatePlayerFragment(FragmentManager fragmentManager) {
        PlayerFragment playerFragment = (PlayerFragment) fragmentManager.findFragmentByTag(PLAYER_FRAGMENT_TAG);
        if (playerFragment == null) {
            playerFragment = new PlayerFragment();
            fragmentManager.beginTransaction()
                .add(playerFragment, PLAYER_FRAGMENT_TAG)
                .commit();
        }
        return playerFragment;

    }

    VelbedexPlayer(Activity activity, PlayerViewBase playerViewBase) {
        this(activity, getOrCreatePlayerFragment(activity.getFragmentManager()), playerViewBase);

    }

    /**
     * The base class reaches the choreographer only through the supplier obtained here, so whether
     * the player counts as initialized depends on what the fragment supplies at each call.
     */
    private VelbedexPlayer(Context context, PlayerFragment playerFragment, PlayerViewBase playerViewBase) {
        super(playerFragment.getChoreographer());

        this.context = context;
        this.playerFragment = playerFragment;

        this.playerFragment.setPlayerView(playerViewBase);
    }

    //== VelbedexPlayerBase implementation =====================================================

    @Override
    public void setLogoClickListener(@Nullable LogoClickListener logoClickListener) {
        playerFragment.setLogoClickListener(logoClickListener);
    }

    @Override
    public void attach() {
        // Runs first so the base's init check and mandatory-listener check throw before the
        // fragment is attached.
        super.attach(uiExecutor);
        playerFragment.attach(uiExecutor);
    }

    @Override
    public void initWithContent(final String applicationKey, final ContentDescriptor contentDescriptor) {
        initWithContent(0, applicationKey, contentDescriptor);
    }

    @Override
    public void initWithContent(int appId, final String applicationKey, final ContentDescriptor contentDescriptor) {
        // A build-time APPID always wins over the caller's value. The two-argument overload passes
        // 0, and that 0 is kept only when the build leaves APPID null.
        if (BuildConfig.APPID != null) {
            appId = BuildConfig.APPID;
        }

        playerFragment.initPlayer(context, appId, applicationKey, contentDescriptor);
    }

    @Override
    public void detach() {
        super.detach();
        playerFragment.detach();
    }

    @Override
    public void destroy() {
        playerFragment.destroy();
    }
}
