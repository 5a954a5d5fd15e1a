/*
 * Runs one IMA ad from a tag URL. Construction builds an AdsLoader whose display container plays
 * media through an AdMediaPlayer; load sends the request, and the SDK's AdsManager arrives in
 * onAdsManagerLoaded, where it is initialised. Its LOADED event then moves the player to Loaded
 * and applies any play or destroy recorded earlier. SDK events and errors become AdPlayerListener
 * calls, and ALL_ADS_COMPLETED or any error tears everything down and reports the ad finished. The
 * state field guards each step, and expectState makes a call in the wrong state throw
 * IllegalStateException instead of acting.
 */
package velbedex.ad.player;

import android.content.Context;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State machine Created → Loading → Loaded → Started → Destroyed. play and pause requested before
 * Loaded, and destroy requested while Loading, are recorded and applied when the ad loads.
 */
class ImaAdPlayer implements
        AdsLoader.AdsLoadedListener,
        AdEvent.AdEventListener,
        AdErrorEvent.AdErrorListener,
        AdPlayer {
    private final static Logger logger = LoggerFactory.getLogger(ImaAdPlayer.class);

    private final AdsLoader adsLoader;
    private final AdsRequest request;
    private final AdMediaPlayer adPlayer;
    private State state = State.Created;
    private AdsManager adsManager;
    /**
     * Records a destroy request, so a destroy during Loading takes effect once the ad loads.
     */
    private boolean destroyed;
    /**
     * The last play or pause request, applied by onAdLoadedEvent when loading ends.
     */
    private boolean playing;
    private final AdPlayerListener listener;

    ImaAdPlayer(Context context, ViewGroup adContainer, String adTag, AdPlayerListener listener) {
        this.listener = listener;
        // Must come before createAdsLoader, which hands adPlayer to the display container; in the
        // other order the container would get null.
        adPlayer = new AdMediaPlayer();
        adsLoader = createAdsLoader(context, adContainer);
        request = createRequest(adTag);
    }

    private AdsLoader createAdsLoader(Context context, ViewGroup adContainer) {
        ImaSdkFactory factory = ImaSdkFactory.getInstance();
        AdsLoader adsLoader = factory.createAdsLoader(context, factory.createImaSdkSettings(), createAdDisplayContainer(adContainer));
        adsLoader.addAdsLoadedListener(this);
        adsLoader.addAdErrorListener(this);
        return adsLoader;
    }

    private AdsRequest createRequest(String adTag) {
        AdsRequest request = ImaSdkFactory.getInstance().createAdsRequest();

        request.setAdTagUrl(adTag);

        return request;
    }

    private AdDisplayContainer createAdDisplayContainer(ViewGroup adContainer) {
        final AdDisplayContainer adDisplayContainer = ImaSdkFactory.getInstance().createAdDisplayContainer();
        adDisplayContainer.setPlayer(adPlayer);
        adDisplayContainer.setAdContainer(adContainer);

        return adDisplayContainer;
    }

    @Override
    public void setSurface(SurfaceView surface) {
        adPlayer.setSurface(surface);
    }

    @Override
    public void load() {
        // Any state other than Created throws, so load runs once per instance and the check below
        // always holds when reached.
        expectState(State.Created);
        if (state == State.Created) {
            adsLoader.requestAds(request);
            state = State.Loading;
        }
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        expectState(State.Loading);
        adsManager = adsManagerLoadedEvent.getAdsManager();
        adsManager.addAdErrorListener(this);
        adsManager.addAdEventListener(this);
        // Once initialised, the manager's LOADED event arrives in onAdEvent and finishes loading
        // in onAdLoadedEvent.
        adsManager.init();
    }

    private void onAdLoadedEvent() {
        expectState(State.Loading);
        // The state moves to Loaded before the listener runs, so a play or destroy made from
        // inside onAdLoaded takes the Loaded path.
        state = State.Loaded;
        listener.onAdLoaded();

        // A destroy during Loading only set the flag, so the manager is torn down now that it
        // exists; otherwise a recorded play starts the ad at once.
        if (destroyed) {
            destroy();
        } else if (playing) {
            adsManager.start();
            state = State.Started;
        }
    }

    @Override
    public void play() {
        // From Loaded the ad starts; from Started it resumes only if paused, since a playing ad
        // needs no resume.
        if (isInState(State.Loaded)) {
            adsManager.start();
            state = State.Started;
        } else if (isInState(State.Started)) {
            if (!playing) {
                adsManager.resume();
            }
        }

        // In Created and Loading only the request is recorded for onAdLoadedEvent; after Destroyed
        // or Finished play does nothing and the listener hears nothing.
        if (isInState(State.Created, State.Loading, State.Loaded, State.Started)) {
            playing = true;
            listener.onAdPlaying();
        }
    }

    @Override
    public void pause() {
        // The manager is paused only while it actually runs; earlier states just record the
        // request below.
        if (isInState(State.Started) && playing) {
            adsManager.pause();
        }

        if (isInState(State.Created, State.Loading, State.Loaded, State.Started)) {
            playing = false;
            listener.onAdPaused();
        }
    }

    @Override
    public VideoProgressUpdate getAdProgress() {
        return adPlayer.getAdProgress();
    }

    @Override
    public void destroy() {
        // In Created the ad player is released at once. In Loading there is no ads manager yet, so
        // only the destroyed flag is set.
        // The listeners are removed first so no event reaches this object during teardown.
        if (isInState(State.Loaded, State.Started, State.Finished)) {
            adsManager.removeAdEventListener(this);
            adsManager.removeAdErrorListener(this);
            adsManager.discardAdBreak();
            adsManager.destroy();
            adsManager = null;
            state = State.Destroyed;

            adPlayer.destroy();
        } else if (isInState(State.Created)) {
            state = State.Destroyed;
            adPlayer.destroy();
        }
        // Set in every state, and in Loading it is the only effect.
        destroyed = true;
    }

    /**
     * Content pause means the ad is taking over, so listeners hear it as playing; content resume
     * is reported as paused.
     */
    private void onContentPauseRequestedEvent() {
        listener.onAdPlaying();
    }

    private void onContentResumeRequestedEvent() {
        listener.onAdPaused();
    }

    private void onAdClickedEvent() {
        listener.onAdClicked();
    }

    private void onAdCompletedEvent() {
        // Torn down before the listener is told, so the listener sees a destroyed player.
        destroy();
        listener.onAdFinished();
    }

    private void onLogEvent(AdEvent adEvent) {
        String type = adEvent.getType().name();
        StringBuilder dataString = new StringBuilder();
        // Builds key: value pairs joined by commas in the map's iteration order; for example,
        // entries a to 1 and b to 2 give "a: 1, b: 2".
        for (Map.Entry<String, String> stringStringEntry : adEvent.getAdData().entrySet()) {
            if (dataString.length() != 0) dataString.append(", ");
            dataString.append(stringStringEntry.getKey());
            dataString.append(": ");
            dataString.append(stringStringEntry.getValue());
        }
        String data = dataString.toString();
        logger.error("IMA SDK log: type: {}, data:[{}]", type, data);
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        adEvent.getType();
        switch (adEvent.getType()) {
            case LOADED:
                onAdLoadedEvent();
                break;
            case CONTENT_PAUSE_REQUESTED:
                onContentPauseRequestedEvent();
                break;
            case CONTENT_RESUME_REQUESTED:
                onContentResumeRequestedEvent();
                break;
            case CLICKED:
            case TAPPED:
                onAdClickedEvent();
                break;
            case ALL_ADS_COMPLETED:
                onAdCompletedEvent();
                break;
            case LOG:
                onLogEvent(adEvent);
                break;
            // All other event types are ignored.
            default:
                break;
        }
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        String errorType = adErrorEvent.getError().getErrorType().name();
        String message = adErrorEvent.getError().getMessage();
        logger.error("Ad error: [{}: {}]", errorType, message);

        // While Loading, destroy alone would only set the flag, so the teardown is done here
        // directly.
        if (isInState(State.Loading)) {
            // An ads manager that arrived while loading is released too.
            if (adsManager != null) {
                adsManager.destroy();
                adsManager = null;
            }
            state = State.Destroyed;
            adPlayer.destroy();
        }
        // In other states destroy does the teardown, and in every state the listener then hears
        // onAdFinished.
        destroy();
        listener.onAdFinished();
    }

    private boolean isInState(State... states) {
        return Arrays.asList(states).contains(this.state);
    }

    /**
     * Throws with the current and expected state names; for example, calling load after loading
     * gives "Invalid state: Loaded. Expected: Created".
     */
    private void expectState(State... states) {
        if (!Arrays.asList(states).contains(this.state)) {
            StringBuilder sb = new StringBuilder();
            for (State state : states) {
                if (sb.length() != 0) sb.append(", ");
                sb.append(state.name());
            }
            throw new IllegalStateException(String.format("Invalid state: %s. Expected: %s", this.state.name(), sb.toString()));
        }
    }

    enum State {
        Created, Loading, Loaded, Started, Finished, Destroyed
    }

}
