/*
 * Decorates a content player so an ad plays before the content. initWithContent asks the ad tag
 * factory for a url, the first present url creates the single ad player and runs the commands
 * queued before it existed, and an absent url or the ad's own end switches to the content player.
 * Until then play and pause go to the ad player, seek is ignored, and the two listener adapters
 * hold back content events. finishAd destroys the ad player, sets the adFinished flag, which is
 * never cleared, replays held state through the adapters and releases the orientation lock taken
 * in the constructor.
 */
package velbedex.ad.player;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Function;
import quince.Optional;
import quince.Supplier;
import quince.property.Property;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.player.api.MetaData;
import tv.velbedex.player.api.PlayerListener;
import tv.velbedex.player.api.ProgressListener;
import tv.velbedex.player.internal.PrivateVelbedexPlayer;

import velbedex.ad.api.VelbedexPlayerWithAds;
import velbedex.ad.provider.AdTagPropertyFactory;

public class VelbedexPlayerWithAdsImpl extends PlayerDecorator implements VelbedexPlayerWithAds,
        AdPlayer.AdPlayerListener {
    private static final Logger logger = LoggerFactory.getLogger(VelbedexPlayerWithAdsImpl.class);

    private final Context context;

    private final PrivateVelbedexPlayer velbedexPlayer;
    private final SurfaceView adSurface;
    private final ViewGroup adDisplayContainer;
    private final AdTagPropertyFactory adTagPropertyFactory;
    private final Function<ContentDescriptor, ? extends Property<MetaData>> metaDataProvider;
    private final Function<ContentDescriptor, ? extends Property<Optional<String>>> descriptionProvider;
    private final OrientationLocker orientationLocker;
    /**
     * Commands issued before the ad player exists; they run in order and are cleared once a url
     * arrives, and are never run if the ad finishes first.
     */
    private final List<Runnable> actionsOnAdPlayer = new ArrayList<>();
    private PlayerListenerAdapter playerListener;
    private ProgressListenerAdapter progressListener;
    /**
     * The last play, pause or stop intent, so that the end of the ad starts the content only if
     * play was the latest request.
     */
    private boolean playRequested;
    private boolean adFinished;
    private AdPlayer adPlayer;

    public VelbedexPlayerWithAdsImpl(Activity context, PrivateVelbedexPlayer velbedexPlayer, SurfaceView adSurface,
                                    ViewGroup adDisplayContainer, AdTagPropertyFactory adTagPropertyFactory,
                                    Function<ContentDescriptor, ? extends Property<MetaData>> metaDataProvider,
                                    Function<ContentDescriptor, ? extends Property<Optional<String>>> descriptionProvider) {
        super(velbedexPlayer);
        this.context = context;
        this.velbedexPlayer = velbedexPlayer;
        this.adSurface = adSurface;
        this.adDisplayContainer = adDisplayContainer;
        this.adTagPropertyFactory = adTagPropertyFactory;
        this.metaDataProvider = metaDataProvider;
        this.descriptionProvider = descriptionProvider;

        orientationLocker = new OrientationLocker(context);
        // The lock lasts for the whole ad phase and is released only in finishAd.
        orientationLocker.lock();
    }

    @Override
    public void initWithContent(ContentDescriptor content) {
        super.initWithContent(content);
        setContent(content);
    }

    private void setContent(final ContentDescriptor content) {
        // After the ad phase, new content skips the ad lookup entirely and only hides the ad
        // surface.
        if (adFinished) {
            adSurface.setVisibility(View.GONE);
            return;
        }

        Property<MetaData> metaData = metaDataProvider.apply(content);
        final Property<Optional<String>> description = descriptionProvider.apply(content);
        // The callback can fire once per published url. Only the first url creates the ad player;
        // later ones only reattach the surface, and urls arriving after the ad has finished are ignored.
        adTagPropertyFactory.withAdTagUrl(content, metaData, description, new Function<Optional<String>, Void>() {
            @Nullable
            @Override
            public Void apply(Optional<String> adTagUrl) {
                handleAdTagUrl(content, adTagUrl);
                return null;
            }
        });
    }

    private void handleAdTagUrl(ContentDescriptor content, Optional<String> adTagUrl) {
        if (adFinished) {
            return;
        }
        if (adTagUrl.isPresent()) {
            adTagUrl.get();
            if (adPlayer == null) {
                adPlayer = new ImaAdPlayer(context, adDisplayContainer, adTagUrl.get(), this);
                adPlayer.load();
            }

            // Runs for every published url, so later urls only reattach and show the surface on
            // the existing player.
            adPlayer.setSurface(adSurface);
            adSurface.setVisibility(View.VISIBLE);

            for (Runnable action : actionsOnAdPlayer) {
                action.run();
            }
            actionsOnAdPlayer.clear();
        } else {
            logger.info("No ad for content {}", content);
            // An absent url ends the ad phase at once; content then starts only if play was
            // already requested.
            onAdFinished();
        }
    }

    @Override
    public void setPlayerListener(PlayerListener listener) {
        // A fresh adapter replaces any earlier one; if the ad is already over it is told at once
        // so it forwards content events directly.
        this.playerListener = new PlayerListenerAdapter(listener);
        this.velbedexPlayer.setPlayerListener(playerListener);
        if (adFinished) {
            playerListener.onAdFinished();
        }
    }

    @Override
    public void setProgressListener(ProgressListener listener) {
        this.progressListener = new ProgressListenerAdapter(listener, new Supplier<VideoProgressUpdate>() {
            @Override
            public VideoProgressUpdate get() {
                // Returns null until the ad player exists, which the adapter treats as no progress
                // yet.
                return adPlayer != null ? adPlayer.getAdProgress() : null;
            }
        });
        this.velbedexPlayer.setProgressListener(progressListener);
    }

    @Override
    public void play() {
        playRequested = true;
        if (adFinished) {
            velbedexPlayer.play();
        } else {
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
    public void seek(long position) {
        // Seeking is ignored while the ad phase lasts.
        if (adFinished) {
            velbedexPlayer.seek(position);
        }
    }

    @Override
    public void stop() {
        playRequested = false;
        // During the ad this pauses the ad player, and the content player is stopped in either
        // phase.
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

    @Override
    public void detach(boolean keepPlayer) {
        if (!keepPlayer) {
            pause();
            // After the ad this sends onPaused straight to the listener, independent of any
            // callback from the content player.
            fixLostOnPauseCallback();
        }
        super.detach();
    }

    @Override
    public void destroyAdPlayer() {
        withAdPlayer(new Runnable() {
            @Override
            public void run() {
                adPlayer.destroy();
            }
        });
        // Destroying the progress adapter stops its ad polling.
        if (progressListener != null) {
            progressListener.destroy();
        }
        adSurface.setVisibility(View.GONE);
    }

    private void fixLostOnPauseCallback() {
        if (adFinished && playerListener != null) {
            playerListener.callOnPaused();
        }
    }

    @Override
    public void finishAd() {
        // Must run before adFinished is set, because withAdPlayer drops every action once the flag
        // is true and the ad player would not be destroyed.
        destroyAdPlayer();
        this.adFinished = true;
        reportAdFinishedToListeners();
        orientationLocker.unlock();
    }

    @Override
    public boolean isAdFinished() {
        return adFinished;
    }

    @Override
    public long getPosition() {
        // Before any progress listener is set the position is 0.
        return progressListener != null ? progressListener.getPosition() : 0L;
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdPlaying() {
        if (playerListener != null) {
            // Ad play and pause states bypass the adapter's hold and reach the listener directly.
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
        // The guard makes repeat calls, from the ad player or from an absent url, do nothing after
        // the first.
        if (!adFinished) {
            finishAd();
            if (playRequested) {
                this.velbedexPlayer.play();
            }
        }
    }

    private void reportAdFinishedToListeners() {
        if (playerListener != null) {
            playerListener.onAdFinished();
        }
        if (progressListener != null) {
            progressListener.onAdFinished();
        }
    }

    // Runs the action now if the ad player exists, otherwise queues it until the ad tag arrives.
    private void withAdPlayer(Runnable action) {
        // Once the ad phase is over, actions are dropped rather than queued.
        if (adFinished) {
            return;
        }

        if (adPlayer != null) {
            action.run();
        } else {
            actionsOnAdPlayer.add(action);
        }
    }
}
