/*
 * Wraps a content player so that an ad plays first and content plays afterwards. setContent
 * subscribes to an ad-tag property, and handleUrl either builds the ad player once, shows the ad
 * surface and replays any queued actions, or ends the ad phase when no tag is present. Until
 * adFinished is set, play, pause and stop go through withAdPlayer, which queues them while no ad
 * player exists; seek is ignored. After that, these calls go to the wrapped player. finishAd tears
 * down the ad player, sets the flag, notifies both listeners and releases the orientation lock
 * taken in the constructor. playRequested records the last play intent, so content starts when the
 * ad ends only if play was asked for.
 */
package tv.velbedex.ve.ad.player;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;
import quince.Supplier;
import quince.property.Subscriber;

import tv.velbedex.player.api.PlayerListener;
import tv.velbedex.player.api.ProgressListener;
import tv.velbedex.player.internal.PrivateVelbedexPlayer;
import tv.velbedex.ums.api.ContentDescriptor;
import tv.velbedex.ve.di.DI;

public class VelbedexPlayerWithAds extends PlayerDecorator implements AdPlayer.AdPlayerListener {
    private static final Logger logger = LoggerFactory.getLogger(VelbedexPlayerWithAds.class);

    private final Context context;
    private final PrivateVelbedexPlayer velbedexPlayer;
    private final SurfaceView adSurface;
    private final ViewGroup adDisplayContainer;
    /**
     * Actions deferred by withAdPlayer while adPlayer is null, kept in call order.
     */
    private final List<Runnable> actionsOnAdPlayer = new ArrayList<>();
    private final OrientationLocker orientationLocker;

    private PlayerListenerAdapter playerListener;
    private ProgressListenerAdapter progressListener;

    /**
     * Set only by finishAd and never cleared here; once true, every control call bypasses the ad
     * player.
     */
    private boolean adFinished;
    private AdPlayer adPlayer;
    /**
     * Last play intent: play sets it, while pause and stop clear it; onAdFinished reads it to
     * decide whether content starts on its own.
     */
    private boolean playRequested;

    public VelbedexPlayerWithAds(Activity activity, PrivateVelbedexPlayer player,
                                SurfaceView adSurface, ViewGroup adDisplayContainer) {
        super(player);
        context = activity;
        this.velbedexPlayer = player;
        this.adSurface = adSurface;
        this.adDisplayContainer = adDisplayContainer;
        this.orientationLocker = new OrientationLocker(activity);
        // Orientation stays locked for the whole ad phase; only finishAd unlocks it.
        orientationLocker.lock();
    }

    @Override
    public void initWithContent(String type, final ContentDescriptor content) {
        super.initWithContent(type, content);
        // Each content init starts an ad lookup; once the ad has finished, this only hides the ad
        // surface.
        setContent(content);
    }

    @Override
    public void initWithContent(int id, String type, final ContentDescriptor content) {
        super.initWithContent(id, type, content);
        setContent(content);
    }

    public void setContent(final ContentDescriptor content) {
        if (adFinished) {
            adSurface.setVisibility(View.GONE);
        } else {
            // The property may emit more than once; handleUrl ignores emissions after the finish
            // and reuses an existing ad player.
            DI.getComponent().adTagPropertyFactory().create(content).subscribe(new Subscriber<Optional<String>>() {
                @Override
                public void onPropertyChanged(Optional<String> value) {
                    handleUrl(content, value);
                }
            });
        }
    }

    private void handleUrl(ContentDescriptor content, Optional<String> url) {
        if (adFinished) {
            return;
        }
        if (url.isPresent()) {
            url.get();

            // The ad player is built only on the first URL; a later URL value only reattaches the
            // surface and is not loaded.
            if (adPlayer == null) {
                adPlayer = new ImaAdPlayer(context, adDisplayContainer, url.get(), this);
                adPlayer.load();
            }
            adPlayer.setSurface(adSurface);
            adSurface.setVisibility(View.VISIBLE);
            // run the actions that were queued before the ad player existed
            for (Runnable runnable : actionsOnAdPlayer) {
                runnable.run();
            }
            // Clearing keeps a later URL emission from replaying the same actions a second time.
            actionsOnAdPlayer.clear();
        } else {
            logger.info("No ad for content {}", content);
            // A missing tag ends the ad phase at once, so if play was already requested, content
            // starts straight away.
            onAdFinished();
        }
    }

    @Override
    public void setPlayerListener(PlayerListener listener) {
        playerListener = new PlayerListenerAdapter(listener);
        velbedexPlayer.setPlayerListener(playerListener);
        // A listener set after the ad has finished still receives onAdFinished.
        if (adFinished) {
            playerListener.onAdFinished();
        }
    }

    @Override
    public void setProgressListener(ProgressListener listener) {
        // The supplier reads ad progress on demand and yields null until the ad player has been
        // created.
        progressListener = new ProgressListenerAdapter(listener, new Supplier<VideoProgressUpdate>() {
            @Override
            public VideoProgressUpdate get() {
                return adPlayer != null ? adPlayer.getAdProgress() : null;
            }
        });
        velbedexPlayer.setProgressListener(progressListener);
    }

    @Override
    public void play() {
        playRequested = true;
        if (adFinished) {
            velbedexPlayer.play();
        } else {
            // Before the ad player exists, this is queued: for example, play() right after
            // setContent runs adPlayer.play() when handleUrl creates the player.
            withAdPlayer(new Runnable() {
                @Override
                public void run() {
                    adPlayer.play();
                }
            });
        }
    }

    @Override
    public void pause() {
        playRequested = false;
        if (adFinished) {
            velbedexPlayer.pause();
        } else {
            withAdPlayer(new Runnable() {
                @Override
                public void run() {
                    adPlayer.pause();
                }
            });
        }
    }

    @Override
    public void seek(Duration positionInMs) {
        // During the ad phase a seek is dropped, not queued.
        if (adFinished) {
            velbedexPlayer.seek(positionInMs);
        }
    }

    @Override
    public void stop() {
        playRequested = false;
        // The ad is only paused, while the wrapped player is stopped in both phases.
        if (!adFinished) {
            withAdPlayer(new Runnable() {
                @Override
                public void run() {
                    adPlayer.pause();
                }
            });
        }
        velbedexPlayer.stop();
    }

    public void detach(boolean expand) {
        // Only a non-expanding detach pauses playback first.
        if (!expand) {
            pause();
            fixLostOnPauseCallback();
        }
        super.detach();
    }

    public void destroyAdPlayer() {
        // finishAd calls this before setting adFinished, so the destroy still runs there; a call
        // made before the ad player exists is queued instead.
        withAdPlayer(new Runnable() {
            @Override
            public void run() {
                adPlayer.destroy();
            }
        });
        if (progressListener != null) {
            progressListener.destroy();
        }
        adSurface.setVisibility(View.GONE);
    }

    private void fixLostOnPauseCallback() {
        if (adFinished && playerListener != null) {
            // After the ad phase, the listener's paused callback is raised directly here.
            playerListener.callOnPaused();
        }
    }

    public void finishAd() {
        destroyAdPlayer();
        // The flag is set after the ad player is destroyed and before listeners are told, so
        // anything they call goes to the wrapped player.
        adFinished = true;
        reportAdFinishedToListeners();
        orientationLocker.unlock();
    }

    public boolean isAdFinished() {
        return adFinished;
    }

    public long getPosition() {
        // Returns 0 until a progress listener has been set.
        return progressListener != null ? progressListener.getPosition() : 0;
    }

    @Override
    public void onAdLoaded() {

    }

    @Override
    public void onAdPlaying() {
        if (playerListener != null) {
            playerListener.callOnPlaying();
        }
    }

    @Override
    public void onAdPaused() {
        if (playerListener != null) {
            playerListener.callOnPaused();
        }
    }

    @Override
    public void onAdClicked() {

    }

    @Override
    public void onAdFinished() {
        // The guard makes repeated finish events, from the ad player or from the missing-tag path,
        // take effect only once.
        if (!adFinished) {
            finishAd();
            if (playRequested) {
                velbedexPlayer.play();
            }
        }
    }

    private void reportAdFinishedToListeners() {
        if (playerListener != null) {
            playerListener.onAdFinished();
        }
        if (progressListener != null) {
            progressListener.onAdFinished();
            progressListener.reset();
        }
    }

    private void withAdPlayer(Runnable runnable) {
        // After the finish, actions are dropped; before it, they run now or wait for the ad
        // player.
        if (!adFinished) {
            if (adPlayer != null) {
                runnable.run();
            } else {
                actionsOnAdPlayer.add(runnable);
            }
        }
    }
}
