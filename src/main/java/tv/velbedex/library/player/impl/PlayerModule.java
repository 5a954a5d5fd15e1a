package tv.velbedex.library.player.impl;

import android.content.Context;
import android.net.ConnectivityManager;

import dagger.Provides;

import tv.velbedex.library.player.impl.rtmp.RtmpC;
import tv.velbedex.player.helper.VelbedexPlayer;
import tv.velbedex.utils.AndroidNetworkChecker;
import tv.velbedex.utils.NetworkChecker;

/**
 * Player (and the app's VelbedexPlayer, which injects itself through Player's constructor) and
 * RtmpC are the injection targets. library = true allows providers that those targets don't use.
 */
@dagger.Module(injects = {Player.class , VelbedexPlayer.class, RtmpC.class}, library = true)
public class PlayerModule {
    private final Context context;

    public PlayerModule(Context context) {
        this.context = context;
    }

    // Whatever context the module was built with; PlayerDI passes the application context.
    @Provides Context provideContext() {
        return context;
    }

    @Provides ConnectivityManager provideConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Provides NetworkChecker provideNetworkChecker(ConnectivityManager connManager) {
        return new AndroidNetworkChecker(connManager);
    }
}
