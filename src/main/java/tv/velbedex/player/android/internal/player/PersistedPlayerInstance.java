/*
 * Holds one player's engine objects so they can outlive a view. The constructor builds a
 * UmsConfig, a shared thread pool, a media player module and a PlayerChoreographer that drives it.
 * As a surface listener, it routes surface changes to the module's display. detach only drops the
 * display, while disconnect and destroy go to the choreographer.
 */
package tv.velbedex.player.android.internal.player;

import android.content.Context;
import android.os.Build;
import android.view.Surface;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;

import tv.velbedex.binding.ChangeListener;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.player.Defaults;
import tv.velbedex.player.android.internal.mediaplayer.MediaPlayerModuleAndroid;
import tv.velbedex.player.internal.PlayerChoreographer;
import tv.velbedex.ums.UmsClientFactory;
import tv.velbedex.ums.UmsConfig;

final class PersistedPlayerInstance implements ChangeListener<Optional<Surface>> {
    private final static Logger logger = LoggerFactory.getLogger(PersistedPlayerInstance.class);

    private final MediaPlayerModuleAndroid playerModule;
    final PlayerChoreographer choreographer;

    PersistedPlayerInstance(ContentDescriptor contentDescriptor,
                            int appId,
                            String appSecret,
                            String appBundle,
                            String rpin,
                            String rsid,
                            UmsClientFactory umsClientFactory,
                            @Nullable String referer,
                            Context context) {
        // Device fields come from android.os.Build, and rpin and rsid pass straight through from
        // the caller.
        final UmsConfig umsConfig = UmsConfig.createForPlayerSdk(
                appId,
                2,
                appSecret,
                Defaults.unsetDouble,
                appBundle,
                "f794514a5",
                "2017-11-09T15:10:05+01:00",
                "Android",
                "mobile",
                Build.MANUFACTURER,
                Build.MODEL,
                Build.VERSION.RELEASE,
                rpin,
                rsid);

        // One pool of four core threads is shared by the media module and the choreographer.
        final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4);
        // The keep-alive must be positive before allowCoreThreadTimeOut(true), which otherwise
        // throws IllegalArgumentException. Idle threads then end after ten seconds, so an unused
        // player holds no threads.
        executor.setKeepAliveTime(10, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);

        // The application context keeps the module from holding the caller's activity context; the
        // uid is the app's own.
        playerModule = new MediaPlayerModuleAndroid(context.getApplicationContext(), context.getApplicationInfo().uid, executor);
        choreographer = new PlayerChoreographer(executor, playerModule, umsClientFactory, contentDescriptor, umsConfig, referer);
    }

    final void detach() {
        removeDisplay();
    }

    final void disconnect() {
        choreographer.disconnect();
    }

    final void destroy() {
        choreographer.destroy();
    }

    private void setDisplay(Surface surface) {
        playerModule.setDisplay(surface);
    }

    private void removeDisplay() {
        playerModule.removeDisplay();
    }

    @Override
    public final void onChange(Optional<Surface> surfaceOptional) {
        if (surfaceOptional.isPresent())
            setDisplay(surfaceOptional.get());
        else
            removeDisplay();
    }
}
