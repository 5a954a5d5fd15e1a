/*
 * Support-library AsyncTaskLoader that, like the framework loader, forwards onStartLoading and
 * loadInBackground to a FeaturedUpcomingLoaderBase that holds the cached list.
 */
package tv.velbedex.velbedex.fragments;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import tv.velbedex.library.player.data.ChannelList;
import tv.velbedex.library.player.impl.gateway.Gateway;
import tv.velbedex.loginmodule.VelbedexSession;

/**
 * Support library variant of {@link FeaturedUpcomingLoader}.
 */
public class FeaturedUpcomingLoaderCompat extends AsyncTaskLoader<ChannelList> implements AsyncTaskLoaderBase<ChannelList> {
	private static final String TAG = "FeaturedUpcomingLoaderCompat";

	private FeaturedUpcomingLoaderBase base;

	public FeaturedUpcomingLoaderCompat(Context context, VelbedexSession session) {
		super(context);
		base = new FeaturedUpcomingLoaderBase(this, session);
	}

	@Override protected void onStartLoading() {
		super.onStartLoading();
		base.onStartLoading();
	}

	@Override public ChannelList loadInBackground() {
		// Requests Large banners, where the framework loader asks for Tablet; this constructor is
		// public, while that one is package-private.
		return base.loadInBackground(Gateway.ScreenSize.Large);
	}
}
