/*
 * Framework AsyncTaskLoader that passes its start-up and background work to a
 * FeaturedUpcomingLoaderBase, giving itself as the parent so the base can call back deliverResult
 * or forceLoad.
 */
package tv.velbedex.velbedex.fragments;

import android.content.AsyncTaskLoader;
import android.content.Context;

import tv.velbedex.library.player.data.ChannelList;
import tv.velbedex.library.player.impl.gateway.Gateway;
import tv.velbedex.loginmodule.VelbedexSession;

public class FeaturedUpcomingLoader extends AsyncTaskLoader<ChannelList> implements AsyncTaskLoaderBase<ChannelList> {
	private static final String TAG = "FeaturedUpcomingLoader";

	private FeaturedUpcomingLoaderBase base;

	FeaturedUpcomingLoader(Context context, VelbedexSession session) {
		super(context);
		base = new FeaturedUpcomingLoaderBase(this, session);
	}

	@Override protected void onStartLoading() {
		super.onStartLoading();
		base.onStartLoading();
	}

	@Override public ChannelList loadInBackground() {
		// Asks for Tablet-sized banners, where the support-library loader asks for Large.
		return base.loadInBackground(Gateway.ScreenSize.Tablet);
	}
}
