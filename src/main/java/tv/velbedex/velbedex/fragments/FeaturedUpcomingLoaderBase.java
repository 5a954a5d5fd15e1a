/*
 * Fetches a small page of featured upcoming channels for the two loader wrappers and keeps the
 * last result between starts. A wrapper builds it with itself as parent and forwards
 * onStartLoading, which either re-delivers the cached list or asks the parent to forceLoad. The
 * wrapper then calls loadInBackground on the worker thread with its screen size. That queries
 * PLListManager for the default locale, retries with Locale.US on an error or an empty non-US
 * list, and stores either the success list or an empty ChannelList.
 */
package tv.velbedex.velbedex.fragments;

import com.google.common.collect.ImmutableList;

import java.util.Locale;

import tv.velbedex.library.player.data.ChannelList;
import tv.velbedex.library.player.data.FilterType;
import tv.velbedex.library.player.data.ListOrder;
import tv.velbedex.library.player.data.searchparams.UpcomingSearchParameters;
import tv.velbedex.library.player.impl.PLListManager;
import tv.velbedex.library.player.impl.gateway.Gateway;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.util.ULog;
import tv.velbedex.loginmodule.VelbedexSession;
import tv.velbedex.utils.Either;

public class FeaturedUpcomingLoaderBase {
	private static final String TAG = "FeaturedUpcomingLoaderBase";

	private final VelbedexSession session;
	/**
	 * Null until the first loadInBackground finishes, then reused by onStartLoading so a restart
	 * skips the network.
	 */
	private ChannelList result;

	private static final String CATEGORY_ALL = "all";
	/**
	 * Page size sent with page index 1 on every request.
	 */
	private static final int MAX_BANNERS = 10;

	private AsyncTaskLoaderBase<ChannelList> parent;

	public FeaturedUpcomingLoaderBase(AsyncTaskLoaderBase<ChannelList> parent, VelbedexSession session) {
		this.parent = parent;
		this.session = session;
	}

	public void onStartLoading() {
		ULog.i(TAG, "FeaturedUpcomingLoader onStartLoading");
		if (result != null) {
			parent.deliverResult(result);
		} else {
			parent.forceLoad();
		}
	}

	public ChannelList loadInBackground(Gateway.ScreenSize ss) {
		UpcomingSearchParameters sp = new UpcomingSearchParameters();
		sp.filter = FilterType.Featured;
		sp.pageIndex = 1;
		sp.pageSize = MAX_BANNERS;
		sp.setOrder(ListOrder.Upcoming.MOST_ATTENDING);
		String sessionId = session.getSessionIdNonBlocking();
		Either<GatewayException, ChannelList> res = getUpcomingFeatured(sessionId, Locale.getDefault(), ss);
		// Short-circuit keeps getSuccess from being read on an error result. Example: the default
		// locale returns zero channels, so a second request goes out with Locale.US; if that one
		// errors too, the empty fallback below is used.
		if (res.isError() || ((res.getSuccess().getChannels().isEmpty()) && Locale.getDefault() != Locale.US)) {
			res = getUpcomingFeatured(sessionId, Locale.US, ss);
			ULog.w(TAG, "Got empty upcoming featured list for locale %s. Falling back to locale US", Locale.getDefault());
		}
		if (res.isSuccess()) {
			result = res.getSuccess();
		} else {
			// When both attempts fail, the cached result is an empty list with count 0 instead of
			// null.
			result = new ChannelList(0, ImmutableList.of());
		}
		ULog.d(TAG, "Upcoming featured channels size: %s", result.getChannels().size());
		return result;
	}

	/**
	 * Static, so it needs no loader instance; it fixes page 1, MAX_BANNERS and the "all" category,
	 * leaving session, locale and screen size to the caller.
	 */
	public static Either<GatewayException,ChannelList> getUpcomingFeatured(String sessionId, Locale locale, Gateway.ScreenSize screenSize) {
		return PLListManager.getUpcomingFeatured(sessionId, 1, MAX_BANNERS, CATEGORY_ALL, locale, screenSize);
	}
}
