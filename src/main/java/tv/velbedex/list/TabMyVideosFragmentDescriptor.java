/*
 * Keeps the my-videos tab's search parameters and changes their channel filter in place, then
 * pushes the same parameters object to the tab's list fragment.
 */
package tv.velbedex.list;

import quince.Objects;

import tv.velbedex.list.fragments.SearchParamListFragment;
import tv.velbedex.list.searchparams.MyVideosListParameters;

public class TabMyVideosFragmentDescriptor extends TabFragmentDescriptor {

	public TabMyVideosFragmentDescriptor(final String title, final TabFragmentSupplier<?> supplier, final MyVideosListParameters searchParameters) {
		super(title, supplier, searchParameters);
	}

	/**
	 * Returns true only when the list was told to reload: with channel 5, passing 7 sets it and
	 * returns true, while passing 5 returns false and makes no call.
	 */
	public boolean updateChannelId(Integer channelId, final ListBase<?, ?, ?> fragment) {
		boolean changed = false;
		if (searchParameterSensitive) {
			@SuppressWarnings("rawtypes")
			SearchParamListFragment listFragment = (SearchParamListFragment)fragment;
			if (!Objects.equal(channelId, getChannelId())) {
				changed = true;
				MyVideosListParameters params =  (MyVideosListParameters)this.searchParameters;
				params.channel = channelId;
				listFragment.updateSearchParam(this.searchParameters);
			}
		}

		return changed;
	}

	public Integer getChannelId() {
		return ((MyVideosListParameters)searchParameters).channel;
	}
}
