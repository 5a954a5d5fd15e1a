/*
 * A phone channel list driven by search parameters stored only in the fragment arguments. The
 * provider reads them each time it is created and adds the application session's id and user name.
 * The instance is retained across recreation. A hide event clears the busy state, and the follow
 * and unfollow quick actions act on the inherited qaChannel through a shared content follower.
 */
package tv.velbedex.list.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;

import tv.velbedex.contentcache.ContentFollower;
import tv.velbedex.list.PhoneChannelList;
import tv.velbedex.list.provider.ChannelProvider;
import tv.velbedex.list.searchparams.SearchParameters;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.UFragPagerAdapter;
import tv.velbedex.velbedex.VelbedexApp;

@SuppressLint("ValidFragment")
public class SearchParamListFragmentCompat extends PhoneChannelList implements UFragPagerAdapter.OnVisibilityChangedListener {
	private static final String KEY_SEARCH_PARAMS = "search_params";
	/**
	 * Obtained from the dependency component when the fragment object is created; with instance
	 * retention the same follower stays in use.
	 */
	private final ContentFollower follower = DI.getComponent().contentFollower();

	public SearchParamListFragmentCompat() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before the base onCreate so the fragment is kept, with its fields, across activity
		// recreation.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	public SearchParamListFragmentCompat(SearchParameters<?> searchParams) {
		super();

		Bundle args = ensureArguments();
		// Unlike the tablet variant, the parameters are not kept in a field and no null check is
		// made here.
		args.putSerializable(KEY_SEARCH_PARAMS, searchParams);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.channellist;
	}

	@Override
	public ChannelProvider createProvider() {
		// Read from the arguments on every provider creation, so the provider always reflects the
		// parameters passed at construction.
		SearchParameters<?> searchParams = (SearchParameters<?>) getArguments().getSerializable(KEY_SEARCH_PARAMS);

		VelbedexApp app = (VelbedexApp) getActivity().getApplication();
		BroadcasterSession session = app.getSession();

		return new ChannelProvider(searchParams, session.getSessionId(), session.getUsername());
	}

	@Override
	public void onVisibilityChanged(boolean isVisible) {
		// Only hiding has an effect: it turns off the busy indicator, and becoming visible leaves
		// the state as it is.
		if (!isVisible) {
			setUIBusy(false);
		}
	}

	@Override
	public void onFollowQuickAction() {
		follower.follow(qaChannel);
	}

	@Override
	public void onUnfollowQuickAction() {
		follower.unfollow(qaChannel);
	}
}
