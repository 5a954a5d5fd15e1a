/*
 * Applies every visibility and text change of the ad screen on its own looper: public methods only
 * post messages, and handleMessage updates the loader, ad view, ad root and ad bar found under the
 * root view. The latest show or hide is remembered so it can be reapplied to an AdView reported as
 * created, before that event is passed to the listener given at construction.
 */
package tv.velbedex.adaptv;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import tv.velbedex.kombajn.core.R;

public class AdapTVUIHandler 
	extends
		Handler
	implements
		AdView.OnAdViewCreatedListener {

	public static final int MSG_SHOW_LOADER_VIEW = 1000;
	public static final int MSG_SHOW_PLAYER_VIEW = 1001;
	public static final int MSG_SHOW_AD = 1002;
	public static final int MSG_HIDE_AD = 1003;
	public static final int MSG_UPDATE_AD_BAR = 1004;
	public static final int MSG_ADVIEW_CREATED = 1005;
	

	private View loadingView = null;
	private AdView adview;
	private AdapTVHelper.UpdatableAdBar adBar = null;
	

	AdView.OnAdViewCreatedListener adviewListener;
	
	private View adRoot;
	/**
	 * Pending visibility from the latest show or hide. It is reset to null once applied to a
	 * created AdView, so it is applied at most once per show or hide.
	 */
	Integer adViewVisibility;
	
	/**
	 * The root must contain loading_bubble, surface_view and ad_watching_bar, the last being an
	 * AdapTVOverlay, or the casts and setup calls throw.
	 */
	public AdapTVUIHandler(View root, AdView.OnAdViewCreatedListener listener) {
		super();
		adRoot = root;
		adviewListener = listener;
		loadingView = root.findViewById(R.id.loading_bubble);
		adview = (AdView)root.findViewById(R.id.surface_view);
		adBar = (AdapTVOverlay)root.findViewById(R.id.ad_watching_bar);

	    adview.setOnAdViewCreatedListener(this);

	    //Prepare the initial state
		loadingView.setVisibility(View.GONE);
		adBar.setVisibility(View.GONE);
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_SHOW_LOADER_VIEW:
			loadingView.setVisibility(View.VISIBLE);
			adBar.setVisibility(View.GONE);
			break;
		case MSG_SHOW_PLAYER_VIEW:
			loadingView.setVisibility(View.GONE);
			adBar.setVisibility(View.VISIBLE);
			break;
		case MSG_SHOW_AD:
			adview.setVisibility(View.VISIBLE);
			adViewVisibility = View.VISIBLE;
			adRoot.setVisibility(View.VISIBLE);
			break;
		case MSG_HIDE_AD:
			adview.setVisibility(View.GONE);
			adViewVisibility = View.GONE;
			adRoot.setVisibility(View.GONE);
			break;
		case MSG_UPDATE_AD_BAR:
			Integer t = (Integer) msg.obj;
			adBar.setRemainingTime(t);
			break;
		case MSG_ADVIEW_CREATED:
		    AdView view = (AdView)msg.obj;
		    if(adViewVisibility != null) {
		    	view.setVisibility(adViewVisibility);
		    	adViewVisibility = null;
		    }
			adviewListener.onAdViewCreated(view);
		    break;
		default:
			break;
		}
	}
	@Override
	public void onAdViewCreated(AdView view) {
		// Reposts instead of calling the listener directly, so the created event is handled on
		// this handler's looper after any queued show or hide.
		sendMessage(obtainMessage(MSG_ADVIEW_CREATED, view));
	}
	
	public AdView getAdView() {
		return adview;
	}
	
	public void show() {
		sendMessage(obtainMessage(MSG_SHOW_AD));
	}
	public void hide() {
		sendMessage(obtainMessage(MSG_HIDE_AD));
	}
	
	public void showLoader() {
		sendMessage(obtainMessage(MSG_SHOW_LOADER_VIEW));
	}
	public void showPlayer() {
		sendMessage(obtainMessage(MSG_SHOW_PLAYER_VIEW));
	}
	
	public void updateDuration(int duration) {
		sendMessage(obtainMessage(MSG_UPDATE_AD_BAR,duration));
	}
	
}
