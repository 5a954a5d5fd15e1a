/*
 * Runs one video ad: initializeAds fetches advert info, builds AdParameters and hands them to the
 * shared AdapTV instance, whose state callbacks then drive prefetch, streaming into the ad view
 * and the finish. UI changes go through AdapTVUIHandler messages, and each end of the flow
 * (played, failed or never requested) is posted as MSG_VIDEO_ENDED and forwarded to
 * OnAdapTVHelperListener. lastPlayedAd is static, so the cooldown that shouldShowAds checks is
 * shared by every helper instance.
 */
package tv.velbedex.adaptv;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.net.URL;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;

import tv.velbedex.analytics.Analytics;
import tv.velbedex.gateway.AdvertInfo;
import tv.velbedex.gateway.GetAdvertsCall;
import tv.velbedex.gateway.MediaType;
import tv.velbedex.library.player.data.Channel;
import tv.velbedex.remoteconfig.RCProxyAdapTV;
import tv.velbedex.utils.Util;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.configurations.AppConfig;

public class AdapTVHelper implements AdapTV.AdapTVEventListener {

	public interface UpdatableAdBar {
		void setVisibility(int visibility);
		void setRemainingTime(int milisec);
	}

	private static final Logger logger = LoggerFactory.getLogger(AdapTVHelper.class);
	
	public interface OnAdapTVHelperListener {
		void OnAdapTVEnded();
	}

	/**
	 * Created with no Looper argument, so it is bound to the thread that builds the helper;
	 * messages sent from ad callbacks are handled, and the listener notified, on that thread.
	 */
	private class MsgHandler extends Handler {
		public static final int MSG_XML_PREFETCHED = 1000;
		public static final int MSG_VIDEO_ENDED = 1001;
		@Override
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case MSG_XML_PREFETCHED:
				logger.debug("- handleMessage: MSG_XML_PREFETCHED");
				adap.startStreamVideo(uihandler.getAdView(),context);
				break;
			case MSG_VIDEO_ENDED:
				logger.debug("- handleMessage: MSG_VIDEO_ENDED");
				if (listener != null) {
					listener.OnAdapTVEnded();
				} else {
					logger.debug("- handleMessage: MSG_VIDEO_ENDED has no listener!!!");
				}
				break;
			default:
				break;
			}	
		}
		
	}
	
	/**
	 * Wall-clock milliseconds of the last ended or clicked ad. It starts at 0, so the cooldown
	 * does not hold back the first ad.
	 */
	private static long lastPlayedAd = 0;
	
	private AdapTVUIHandler uihandler;
	private OnAdapTVHelperListener listener;
	private MsgHandler msghandler;
	
	private Context context;
	
	private AdapTV adap;
	
	@Inject
	AppConfig appConfig;
	
	AdView adview = null;
	
	private RCProxyAdapTV rcProxy;
	
	public AdapTVHelper(View rootView, Context context, OnAdapTVHelperListener listener) {
		logger.info("AdapTVHelper");
		DI.inject(this);
		this.context = context;
		this.listener = listener;
		msghandler = new MsgHandler();
		uihandler = new AdapTVUIHandler(rootView, new AdView.OnAdViewCreatedListener() {
			
			@Override
			public void onAdViewCreated(AdView view) {
				logger.info("-onAdViewCreated");
				adview = view;
				// If the stream already started before the surface existed, playback resumes on
				// the newly created view.
				if (adap.getStatus() == AdapTV.AdapTVStatus.STREAM_PLAYBACK_STARTED) {
					logger.info("-onAdViewCreated continueStreamVideo ");
					adap.continueStreamVideo(view,context);
				}
				view.removeOnAdViewCreatedListener();
			}
		});
		adap = AdapTV.getInstance();
		adap.registerListener(this);
		rcProxy = RCProxyAdapTV.build();
	}
	
	public void pause() {
		uihandler.hide();
		// With the listener cleared, any MSG_VIDEO_ENDED handled afterwards is only logged, not
		// forwarded.
		listener = null;
		AdapTV.pauseAdapTv();
	}
	
	public void uninitialize() {
		adap.uninitialize();
	}
	
	public void destroy() {
		adap.unregisterListener(this);
	}
	
	
	public void initializeAds(Channel channel) {
		uihandler.showLoader();
		
		if (channel != null) {
			
			logger.debug("[ATVI] initializeAds");
			
			GetAdvertsCall gac = new GetAdvertsCall(new GetAdvertsCall.GetAdvertsCallback() {

				@Override
				public void onSuccess(GetAdvertsCall.AdvertsResult response) {
					
					if (response != null && response.adverts != null && response.adverts.info != null) {
						AdvertInfo ai = response.adverts.info;
						// Adds the android keyword to the response's own list before it is passed
						// to keywords().
						ai.keywords.add("android");
						AdParameters adParameters = null;
						// Integer.parseInt throws on non-numeric category or advert ids, and any
						// builder exception ends the ad flow instead of calling setup.
						try {
							adParameters = new AdParameters.AdParametersBuilder()
							.publisherKey("YOUR_PUBLISHER_KEY") 
							.urlParam("url=http%3A%2F%2Fwww.videosite.example%2F")
							.pageUrlParam("pageUrl=apps://mobileapp.example/") 
							.arteid(AdParameters.artEidType.VAST_2_0_WRAPPER)
							.categories(Integer.parseInt(ai.categoryIds.main), Integer.parseInt(ai.categoryIds.sub))
							.duration("999999")
							.id(Integer.parseInt(ai.id))
							.keywords(ai.keywords)
							.title(ai.title)
							.username(channel.getUsername())
							.setZid(rcProxy.zid)
							.build();
						} catch (Exception e) {
							logger.error("", e);
							msghandler.sendMessage(msghandler.obtainMessage(MsgHandler.MSG_VIDEO_ENDED));
							return;
						}

						adap.setup(adParameters);
					} else {
						// Names the first missing level of the response in the warning; the ad
						// flow ends either way.
						String something = "something";
						if (response == null) {
							something = "response is NULL!";
						} else if (response.adverts == null) {
							something = "there is no ad in the resopnse! \n" + response.toString();
						} else if (response.adverts.info == null) {
							something = "response.ads.info is NULL";
						}
						logger.warn("-onGetAdvertsCallResult : {}", something);
						msghandler.sendMessage(msghandler.obtainMessage(MsgHandler.MSG_VIDEO_ENDED));
					}
				}

				@Override
				public void onFailure(GetAdvertsCall.GetAdvertsCallException e) {
					msghandler.sendMessage(msghandler.obtainMessage(MsgHandler.MSG_VIDEO_ENDED));
				}
				
			});

			
			MediaType type;
			if( channel.getType() == Channel.ChannelType.RECORDED ) {
				type = MediaType.Recorded;
			} else {
				type = MediaType.Channel;
			}
			gac.getAdvertsAsync(type, "" + channel.getId(), Optional.<String>absent(), Optional.<String>absent(), Optional.<String>absent());
			logger.debug("Viewer.getAdverts: mediaType: {}, mediaId: {}", type, channel.getId());
			
		} else {
			logger.warn("channel ID is NULL");
			msghandler.sendMessage(msghandler.obtainMessage(AdapTVHelper.MsgHandler.MSG_VIDEO_ENDED));
		}
	}


	public void setAdVisibility(boolean isVisible) {
		
		if(isVisible) {
			uihandler.show();
		} else {
			uihandler.hide();
		}
	}

	public AdapTV.AdapTVStatus getStatus() {
		return adap.status;
		
	}

	@Override
	public void onAdapTVStateChanged(AdapTV.AdapTVStatus status, String msg) {
		logger.debug("- Activity: {}", status);
		// Each status moves the ad one step: INITIALIZED triggers the XML prefetch, XML_PREFETCHED
		// starts streaming via MsgHandler, either playback start swaps the loader for the ad bar,
		// and PLAYBACK_FINISHED or ERROR closes AdapTV and reports the end.
		switch (status) {
		case INITIALIZED:
			adap.prefetchXml();
			break;
		case XML_PREFETCHED:
			msghandler.sendMessage(msghandler.obtainMessage(MsgHandler.MSG_XML_PREFETCHED));
			break;
		case CACHE_PLAYBACK_STARTED:
		case STREAM_PLAYBACK_STARTED:
			uihandler.showPlayer();
			break;
		case PLAYBACK_FINISHED:
			AdapTV.closeAdapTv();
			msghandler.sendMessage(msghandler.obtainMessage(MsgHandler.MSG_VIDEO_ENDED));
			
			break;
		case ERROR:
			AdapTV.closeAdapTv();
			// The flags (false, true) record a failed preroll, as in onAdapTVError; the END
			// playback event records (true, false).
			Analytics.adapPrerollVideo(false, true, adap.getCurrentPosition());
			msghandler.sendMessage(msghandler.obtainMessage(MsgHandler.MSG_VIDEO_ENDED));
			break;
		default:
			break;
		}
	}

	@Override
	public void onAdapTVPlaybackEvent(AdapTV.PlaybackEvent event) {
		switch (event) {
		case STARTED:
			Analytics.prerollStarted(adap.getAdDuration());
			break;
		case END:
			lastPlayedAd = System.currentTimeMillis();
			Analytics.prerollEnded();
			Analytics.adapPrerollVideo(true, false, adap.getCurrentPosition());
			break;
		case ONCLICK:
			Analytics.prerollClicked(adap.getCurrentPosition());
			break;
		default:
			break;
		}
	}

	@Override
	public void onAdapTVError(AdapTV.ErrorCode errorcode, String error) {
		// HTTP_CALLBACK_CALL_ERROR is absorbed; any other code records a failed preroll and ends
		// the flow.
		if(errorcode != AdapTV.ErrorCode.HTTP_CALLBACK_CALL_ERROR) {
			Analytics.adapPrerollVideo(false, true, adap.getCurrentPosition());
			msghandler.sendMessage(msghandler.obtainMessage(MsgHandler.MSG_VIDEO_ENDED));
		}
	}

	@Override
	public void onOpenAdvertedSite(URL url) {
		// Clicking through also counts as a played ad for the cooldown; playback then stops and
		// the browser opens the URL.
		lastPlayedAd = System.currentTimeMillis();
		Analytics.adapPrerollOnclick(adap.getCurrentPosition());
		AdapTV.stopAdapTv();
		Util.openUrlInBrowser(context, url.toString());
	}
	
	public boolean shouldShowAds() {
		
		logger.debug("- shouldShowAds: {}", (System.currentTimeMillis() - lastPlayedAd));
		
		// True once the configured gap, in seconds, has passed. With a gap of 60 and lastPlayedAd
		// at 1,000,000 ms, the threshold is 1,060,000, so at 1,050,000 ads are held back.
		boolean timeToShow = (lastPlayedAd + rcProxy.minimumTimeToTheNextAd * 1000) < System.currentTimeMillis();
		
		// Ads are shown only when the cooldown has passed and both the app config and the remote
		// config enable AdapTV.
		return !timeToShow || !appConfig.adapTVEnabled() || !rcProxy.enabled ? false : true;
	}

	@Override
	public void onAdapTVPlaybackProgress(int currentPosition, int duration) {
		// Passes the remaining time: a duration of 30000 at position 12000 gives 18000, which the
		// overlay shows as 18.
		uihandler.updateDuration(duration - currentPosition);
	}
	
}
