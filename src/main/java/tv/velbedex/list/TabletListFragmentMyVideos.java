/*
 * Lists the user's videos on tablets. Tapping an item opens the details screen, and on return the
 * item is removed or refreshed according to the edit result that screen sent back. Both
 * constructors retain the fragment instance across activity recreation.
 */
package tv.velbedex.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.channel.Channel;
import tv.velbedex.list.fragments.SearchParamListFragment;
import tv.velbedex.list.searchparams.SearchParameters;
import tv.velbedex.velbedex.screens.details.VideoDetailsActivity;

@SuppressLint("ValidFragment")
public class TabletListFragmentMyVideos extends SearchParamListFragment {

	private static final Logger logger = LoggerFactory.getLogger(TabletListFragmentMyVideos.class);

	//Request code for opening the video details screen
	private static final int REQUEST_CODE = 1;

	public TabletListFragmentMyVideos(SearchParameters<?> searchParameters) {
		super(searchParameters);
		setRetainInstance(true);
	}
	/**
	 * The no-argument constructor lets the framework re-create the fragment; the parameter
	 * constructor above is why ValidFragment is suppressed.
	 */
	public TabletListFragmentMyVideos() {
		setRetainInstance(true);
	}

	@Override
	public void onItemClick(final Channel data) {
		startActivityForResult(VideoDetailsActivity.createIntent(getActivity(), data), REQUEST_CODE);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only the request code used in onItemClick is handled, and only when the details screen
		// reported RESULT_OK; cancelled or other results leave the list unchanged.
		if (requestCode == REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				VideoDetailsActivity.EditVideoResult restult = (VideoDetailsActivity.EditVideoResult) data.getExtras().get("detailsResultKey");
				restult.getResult().toString();
				switch(restult.getResult()) {
				case DELETED: {
					removeItem(restult.getChannel());
					break;
				}
				case EDITED: {
					updateItem(restult.getChannel());
					break;
				}
				default:
					break;
				}			
			}
		} 	
	}

	@Override
	public void onActivityCreated(final Bundle savedInstance) {
		super.onActivityCreated(savedInstance);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
