/*
 * A tablet channel list driven by a serializable set of search parameters. The parameters are kept
 * in a field and in the arguments bundle. onCreate restores the field from the arguments, and
 * createProvider builds a channel provider from that field plus the current session's id and user
 * name. updateSearchParam swaps the parameters on the field and on the live provider. It does not
 * write the arguments, so a recreated fragment starts again from the parameters given at
 * construction.
 */
package tv.velbedex.list.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import quince.Preconditions;

import tv.velbedex.channel.Channel;
import tv.velbedex.list.TabletChannelList;
import tv.velbedex.list.adapter.ChannelAdapter;
import tv.velbedex.list.adapter.VelbedexBaseAdapter;
import tv.velbedex.list.provider.ChannelProvider;
import tv.velbedex.list.searchparams.SearchParameters;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.UFragPagerAdapter;
import tv.velbedex.velbedex.VelbedexApp;

@SuppressLint("ValidFragment")
public class SearchParamListFragment extends TabletChannelList implements UFragPagerAdapter.OnVisibilityChangedListener {
	private static final String KEY_SEARCH_PARAMS = "search_params";

	private SearchParameters<?> searchParams;

	public SearchParamListFragment() {
		super();
	}

	public SearchParamListFragment(SearchParameters<?> searchParams) {
		super();

		// Rejects null up front, since onCreate later requires non-null parameters from the
		// arguments.
		Preconditions.checkNotNull(searchParams);
		this.searchParams = searchParams;
		Bundle args = ensureArguments();
		args.putSerializable(KEY_SEARCH_PARAMS, searchParams);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.channellist;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restored before super.onCreate, because createProvider reads this field and must not see
		// it unset.
		searchParams = (SearchParameters<?>) getArguments().getSerializable(KEY_SEARCH_PARAMS);
		Preconditions.checkNotNull(searchParams);

		// After the base setup the provider is given the restored parameters again, so it uses
		// them even if it was built before this point.
		super.onCreate(savedInstanceState);

		((ChannelProvider) getProvider()).searchParams = searchParams;
	}

	@Override
	public ChannelProvider createProvider() {
		// Each provider carries the session id and user name of the application's session at
		// creation time.
		VelbedexApp app = (VelbedexApp) getActivity().getApplication();
		BroadcasterSession session = app.getSession();

		return new ChannelProvider(searchParams, session.getSessionId(), session.getUsername());
	}

	public void updateSearchParam(SearchParameters<?> searchParams) {
		this.searchParams = searchParams;
		ChannelProvider provider = (ChannelProvider) getProvider();
		// The provider may not exist yet, e.g. before onCreate; then only the field changes, and
		// onCreate overwrites it from the arguments.
		if (provider != null) {
			provider.searchParams = this.searchParams;
		}
	}

	@Override
	public void onVisibilityChanged(boolean isVisible) {
	}

	@Override
	public ChannelAdapter<Channel> createAdapter(Context context, VelbedexBaseAdapter.ListStateCallback listStateCallback) {
		return super.createAdapter(context, listStateCallback);
	}
}
