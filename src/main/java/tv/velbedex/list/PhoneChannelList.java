/*
 * Base fragment for phone channel lists that adds a quick-action popup to each row. createAdapter
 * builds the popup and an adapter that reports quick-action clicks back here; a click stores the
 * row's channel in qaChannel, and share, details and follow actions all use that channel. The
 * details screen is opened with request code 4, and its result updates the stored channel's follow
 * state. List state changes go to the superclass and then to an optional listener.
 */
package tv.velbedex.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import tv.velbedex.android.Utils;
import tv.velbedex.channel.Channel;
import tv.velbedex.list.adapter.ChannelAdapter;
import tv.velbedex.list.adapter.PhoneChannelAdapter;
import tv.velbedex.list.adapter.VelbedexBaseAdapter;
import tv.velbedex.qt.QuickActionPopupHelper;
import tv.velbedex.velbedex.PhoneVideoDetails;

public abstract class PhoneChannelList extends ChannelListBase implements QuickActionStarter, QuickActionPopupHelper.OnQuickActionSelectedListener {
	/**
	 * Created in createAdapter and used by the click handler and onDestroyView, so the adapter
	 * must be created first.
	 */
	private QuickActionPopupHelper popupMenu;
	/**
	 * Channel of the most recently opened popup.
	 */
	protected Channel qaChannel;
	private ChannelListFragmentListener channelListFragmentListener;

	@Override
	public ChannelAdapter<Channel> createAdapter(Context context, VelbedexBaseAdapter.ListStateCallback listStateCallback) {
		popupMenu = new QuickActionPopupHelper(context, this);
		return new PhoneChannelAdapter<Channel>(context, listStateCallback, this);
	}

	@Override
	public void onListStateChanged(final VelbedexBaseAdapter.ListState state) {
		// Base handling runs before the external listener is notified.
		super.onListStateChanged(state);
		if (channelListFragmentListener != null) {
			channelListFragmentListener.onListStateChanged(state, this);
		}
	}

	@Override
	public void onQuickActionsClick(ImageView sender, final Channel item) {
		qaChannel = item;
		popupMenu.inflateMenu(sender, qaChannel, true);
		popupMenu.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch(requestCode)	{
		// Matches the request code used in onDetailsQuickAction.
		case 4: // details screen started from the quick actions
			
			if(resultCode == Activity.RESULT_OK && data.hasExtra("updated-channel-id")) {
				// Defaults to not followed when the extra is absent.
				boolean status = data.getBooleanExtra("new-follow-value", false);
							
				if(qaChannel != null) {
					// Only live and upcoming channels take the new value; other types are left
					// unchanged.
					switch(qaChannel.type) {
						case UPCOMING:
						case LIVE:
							qaChannel.isFollowed = status;
							notifyDataSetChanged();
							break;
					}
				}
			}
			break;
		}
	}
	
	@Override
	public void onDestroyView() {
		// The popup is dismissed before the base view teardown runs.
		popupMenu.dismiss();
		super.onDestroyView();
	}

	@Override
	public void onShareQuickAction() {
		Utils.shareChannel(getActivity(), qaChannel);
	}

	@Override
	public void onAttendQuickAction() {
		// Attending and unattending map onto the follow and unfollow handlers.
		onFollowQuickAction();
	}

	@Override
	public void onUnattendQuickAction() {
		onUnfollowQuickAction();
	}

	@Override
	public void onDetailsQuickAction() {
		startActivityForResult(PhoneVideoDetails.createIntent(getActivity(), qaChannel), 4);
	}

	public void setChannelListFragmentListener(ChannelListFragmentListener listener) {
		this.channelListFragmentListener = listener;
	}

	/**
	 * Lets a host react to list state changes, receiving the fragment that reported them.
	 */
	public static interface ChannelListFragmentListener {
		void onListStateChanged(final VelbedexBaseAdapter.ListState state, final PhoneChannelList fragment);
	}
}
