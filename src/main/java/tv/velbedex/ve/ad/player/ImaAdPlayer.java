/*
 * The constructor wires one AdMediaPlayer into the request's display container, and load() sends
 * the request. The SDK answers through onAdsManagerLoaded and then a LOADED event, which starts
 * the ad if play() came first. Both ALL_ADS_COMPLETED and any ad error run destroy() and then
 * report onAdFinished. Calls that arrive in the wrong state make expectState throw
 * IllegalStateException.
 */
package tv.velbedex.ve.ad.player;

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
 * Drives one IMA ad request through Created, Loading, Loaded, Started and Destroyed. The playing
 * flag keeps a play request made before the ad is ready; the destroyed flag releases an ads
 * manager that arrives after destroy().
 */
public class ImaAdPlayer implements AdErrorEvent.AdErrorListener, AdEvent.AdEventListener,
		AdsLoader.AdsLoadedListener, AdPlayer {

	private final static Logger logger = LoggerFactory.getLogger(ImaAdPlayer.class);

	enum State {
		Created,
		Loading,
		Loaded,
		Started,
		Finished,
		Destroyed,
	}

	private final AdsRequest request;
	private final AdMediaPlayer adPlayer;
	private final AdsLoader adsLoader;
	private final AdPlayerListener listener;

	private State state = State.Created;
	/**
	 * Holds the caller's last play or pause intent. It is read when LOADED arrives, and when play
	 * or pause must choose between resume and no-op.
	 */
	private boolean playing;
	private boolean destroyed;
	private AdsManager adsManager;

	/**
	 * adPlayer must be assigned before createRequest, because the display container built there
	 * takes adPlayer as its player.
	 */
	public ImaAdPlayer(Context context, ViewGroup container, String adTagUrl, AdPlayerListener listener) {
		this.listener = listener;
		adPlayer = new AdMediaPlayer();
		adsLoader = createAdsLoader(context);
		request = createRequest(adTagUrl, container);
	}

	private AdsLoader createAdsLoader(Context context) {
		AdsLoader adsLoader = ImaSdkFactory.getInstance().createAdsLoader(context);
		
		adsLoader.addAdsLoadedListener(this);
		adsLoader.addAdErrorListener(this);
		
		return adsLoader;
	}

	private AdsRequest createRequest(String adTagUrl, ViewGroup container) {
		AdsRequest request = ImaSdkFactory.getInstance().createAdsRequest();
		
		request.setAdTagUrl(adTagUrl);
		request.setAdDisplayContainer(createAdDisplayContainer(container));
		
		return request;
	}

	private AdDisplayContainer createAdDisplayContainer(ViewGroup container) {
		AdDisplayContainer displayContainer = ImaSdkFactory.getInstance()
				.createAdDisplayContainer();
		
		displayContainer.setPlayer(adPlayer);
		displayContainer.setAdContainer(container);
		
		return displayContainer;
	}

	@Override
	public void setSurface(SurfaceView surface) {
		adPlayer.setSurface(surface);
	}

	@Override
	public void load() {
		// Throws unless the state is Created, so a second load() made while Loading raises
		// IllegalStateException.
		expectState(State.Created);

		if (state == State.Created) {
			adsLoader.requestAds(request);
			state = State.Loading;
		}
	}

	@Override
	public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
		// A manager that arrives after destroy() is released at once.
		if (destroyed) {
			event.getAdsManager().destroy();
			return;
		}

		expectState(State.Loading);

		adsManager = event.getAdsManager();
		adsManager.addAdErrorListener(this);
		adsManager.addAdEventListener(this);
		// After init, the SDK's LOADED event reaches onAdLoadedEvent through onAdEvent.
		adsManager.init();
	}

	private void onAdLoadedEvent() {
		expectState(State.Loading);
		state = State.Loaded;
		listener.onAdLoaded();

		// This covers play() called while Created or Loading. In that case the ad starts as soon
		// as it is loaded.
		if (playing) {
			adsManager.start();
			state = State.Started;
		}
	}

	@Override
	public void play() {
		// Loaded starts the ad, and Started while paused resumes it. In Created or Loading only
		// the intent below is recorded.
		if (isInState(State.Loaded)) {
			adsManager.start();
			state = State.Started;
		} else if (isInState(State.Started) && !playing) {
			adsManager.resume();
		}

		// Destroyed is excluded, so a play() after teardown neither records intent nor notifies. A
		// repeated play() while Started notifies again.
		if (isInState(State.Created, State.Loading, State.Loaded, State.Started)) {
			playing = true;
			listener.onAdPlaying();
		}
	}

	@Override
	public void pause() {
		// Only a started, playing ad is paused in the SDK. In earlier states the cleared intent
		// keeps LOADED from starting it.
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
		// adsManager may exist from Loading onward and is released whenever it exists. A
		// second call finds Destroyed and skips the teardown.
		if (!isInState(State.Destroyed)) {
			if (adsManager != null) {
				// Listeners are removed before discard and destroy, so later events from this
				// manager no longer reach this object.
				adsManager.removeAdEventListener(this);
				adsManager.removeAdErrorListener(this);
				adsManager.discardAdBreak();
				adsManager.destroy();
				adsManager = null;
			}

			state = State.Destroyed;

			// Releases the media player without firing its onEnded callbacks.
			adPlayer.destroy();
		}

		// Set on every call, including repeats, so that a manager arriving later is released in
		// onAdsManagerLoaded.
		destroyed = true;
	}

	/**
	 * The SDK asking to pause content means the ad is taking over, so the host hears that the ad
	 * is playing. A resume request is reported as paused.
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

	/**
	 * The ad is torn down before the listener hears it finished.
	 */
	private void onAdCompletedEvent() {
		destroy();
		listener.onAdFinished();
	}

	private void onLogEvent(AdEvent event) {
		final String type = event.getType().name();

		StringBuilder sb = new StringBuilder();
		// The ad data is joined as key: value pairs. For example, the entries a=1 and b=2 give "a:
		// 1, b: 2".
		for (Map.Entry<String, String> entry : event.getAdData().entrySet()) {
			if (sb.length() != 0) {
				sb.append(", ");
			}

			sb.append(entry.getKey());
			sb.append(": ");
			sb.append(entry.getValue());
		}

		String data = sb.toString();

		logger.error("IMA SDK log: type: {}, data:[{}]", type, data);
	}

	@Override
	public void onAdEvent(AdEvent event) {
		event.getType();
		// Event types not listed here are ignored.
		switch (event.getType()) {
			case LOADED:
				onAdLoadedEvent();
				break;
				
			case CONTENT_PAUSE_REQUESTED:
				onContentPauseRequestedEvent();
				break;
				
			case CONTENT_RESUME_REQUESTED:
				onContentResumeRequestedEvent();
				break;
				
			case TAPPED:
				// fall-through
			case CLICKED:
				onAdClickedEvent();
				break;
				
			case ALL_ADS_COMPLETED:
				onAdCompletedEvent();
				break;
				
			case LOG:
				onLogEvent(event);
				break;
		}
	}

	@Override
	public void onAdError(AdErrorEvent event) {
		String type = event.getError().getErrorType().name();
		String message = event.getError().getMessage();
		logger.error("Ad error: [{}: {}]", type, message);
		// Any error, during loading or playback, ends the ad the same way completion does. destroy
		// skips the teardown if the state is already Destroyed.
		destroy();
		listener.onAdFinished();
	}

	private boolean isInState(State... expectedState) {
		return Arrays.asList(expectedState).contains(state);
	}

	/**
	 * For example, state Loaded with Created expected gives "Invalid state: Loaded. Expected:
	 * Created".
	 */
	private void expectState(State... expectedStates) {
		if (!Arrays.asList(expectedStates).contains(this.state)) {
			StringBuilder expectedStatesText = new StringBuilder();
			for (State expectedState : expectedStates) {
				if (expectedStatesText.length() != 0) {
					expectedStatesText.append(", ");
				}

				expectedStatesText.append(expectedState.name());
			}

			String message = String.format("Invalid state: %s. Expected: %s", state.name(),
					expectedStatesText.toString());
			
			throw new IllegalStateException(message);
		}
	}

}
