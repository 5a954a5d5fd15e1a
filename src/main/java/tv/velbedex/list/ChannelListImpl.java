/*
 * Declares the hooks a host fragment must supply: arguments, retain flag, activity, click handling
 * and factories for the channel adapter and its provider. `Impl` holds the shared channel list
 * logic built on those hooks. `onCreate` builds the adapter and must run before `onCreateView`,
 * which inflates the list, wires the loading, empty and error indicators and attaches the adapter.
 * Later lifecycle calls go straight to the adapter. Item clicks go to an optional
 * `ChannelListListener` first and to the host fragment otherwise. Load states are cached in `Impl`
 * and fanned out to the indicator manager and the listener.
 */
package tv.velbedex.list;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;

import tv.velbedex.gateway.AttendingTask;
import tv.velbedex.library.player.data.Channel;
import tv.velbedex.list.adapter.ChannelAdapter;
import tv.velbedex.list.adapter.VelbedexBaseAdapter;
import tv.velbedex.list.dataset.DataSet;
import tv.velbedex.list.provider.GatewayProvider;
import tv.velbedex.list.utils.ListStateManager;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.VelbedexApp;

public interface ChannelListImpl {
	interface ChannelListListener {
		
		/**
		 * Callback to notify the caller that a channel was clicked.
		 * @param channel The clicked channel
		 * @return true if the event was handled and no more processing is needed, false otherwise
		 */
		public boolean onChannelClick(Channel channel);
		/**
		 * Called on each adapter state change, and once at once from `setListener` with the state
		 * cached so far.
		 */
		public void onListStateChanged(VelbedexBaseAdapter.ListState listState);
	}
	
	public final static class Impl implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, VelbedexBaseAdapter.ListStateCallback {
		/**
		 * Stored in the fragment's arguments rather than a field, so the start request is still
		 * there when a later `onCreateView` reads it.
		 */
		public static final String KEY_START_FLAG = "start_flag";
		private final ChannelListImpl channelListFragment;
		ChannelAdapter<Channel> adapter;
		private ListStateManager stateManager;
		private boolean started;
		private ChannelListListener listener;
		private RelativeLayout layout;
		
		
		/**
		 * Set on a touch scroll and cleared by any `onScroll` call. A fling that arrives while it
		 * is still set clears the adapter's busy flag.
		 */
		private boolean fakeFling = false;

		/**
		 * Reported as `EMPTY` until the adapter delivers its first state.
		 */
		VelbedexBaseAdapter.ListState listState = VelbedexBaseAdapter.ListState.EMPTY;
		

		Impl(ChannelListImpl fragment, boolean startAdapter) {
			channelListFragment = fragment;
			ensureArguments().putBoolean(KEY_START_FLAG, startAdapter);
		}

		/**
		 * If the fragment has no arguments, this creates an empty `Bundle` and attaches it, so
		 * later writes and reads use the same bundle.
		 */
		Bundle ensureArguments() {
			Bundle b = channelListFragment.getArguments();
			if(b == null) {
				b = new Bundle();
				channelListFragment.setArguments(b);
			}
			
			return b;
		}
		
		public void onCreate(Bundle savedInstanceState) {
			// The retained fragment keeps this `Impl` and its adapter across activity recreation.
			// Only the view is rebuilt.
			channelListFragment.setRetainInstance(true);

			adapter = channelListFragment.createChannelAdapter(this);
			// Each adapter starts with a new, empty `DataSet`, fed by the provider from the host's
			// factory.
			adapter.setParameters(channelListFragment.createProvider(), new DataSet<Channel>());
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			final Bundle arguments = channelListFragment.getArguments();
			if(arguments != null) {
				// `started` only ever turns on. If `startAdapter` already set it, a false flag in
				// the arguments leaves it true.
				started = started || arguments.getBoolean(KEY_START_FLAG);
			}
			layout = (RelativeLayout) inflater.inflate(R.layout.channellist, container, false);
			View lo = layout.findViewById(R.id.loading_indicator);
			View eo = layout.findViewById(R.id.empty_indicator);
			View eeo = layout.findViewById(R.id.error_indicator);
			Button btn_retry = (Button) layout.findViewById(R.id.btn_retry);
			// A fresh manager is built for each view, because it holds the three indicator views
			// of this particular layout.
			stateManager = new ListStateManager(lo, eo, eeo);
			stateManager.setAdapter(adapter);
			AdapterView<ChannelAdapter<Channel>> list = (AdapterView<ChannelAdapter<Channel>>) layout.findViewById(R.id.list);
			
			list.setAdapter(adapter);
			// This is the same list view as above, cast to `AbsListView` so the click and scroll
			// listeners can be attached.
			AbsListView channelList = (android.widget.AbsListView) layout.findViewById(R.id.list);
			channelList.setOnItemClickListener(this);
			channelList.setOnScrollListener(this);
			

			btn_retry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notifyProviderChanged();
				}
			});

			return layout;
		}

		public void onDestroyView() {
			// Only the indicator manager goes with the view. The adapter lives on until
			// `onDestroy`.
			stateManager.shutdown();
		}

		@Override
		public void onItemClick(AdapterView<?> listView, View item, int position, long rowid) {
			// If a listener returns true, the fragment's `onItemClick` is skipped. If there is no
			// listener, or it returns false, the fragment handles the click.
			if(listener == null || !listener.onChannelClick(adapter.getItem(position))) {				
				channelListFragment.onItemClick(adapter.getItem(position));
			} 
		}

		@Override
		public void onScroll(AbsListView gridView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			fakeFling = false;
		}

		@Override
		public void onScrollStateChanged(AbsListView gridView, int scrollState) {
			// Example: a touch drag sets busy and `fakeFling`. If `FLING` then follows with no
			// `onScroll` call in between, busy is cleared. If `onScroll` ran first, busy stays set
			// until `IDLE`.
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				adapter.setUIBusy(false);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				fakeFling = true;
				adapter.setUIBusy(true);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				if(fakeFling) {
					adapter.setUIBusy(false);
				}
				break;
			default:
				break;
			}
		}
		
		@Override
		public void onListStateChanged(VelbedexBaseAdapter.ListState state) {
			// The state is cached so that a listener set later still receives it. `stateManager`
			// is null until the first `onCreateView`.
			this.listState = state;
			
			if(stateManager != null) {
				stateManager.onListStateChanged(state);
			}
			
			if(listener != null) {
				listener.onListStateChanged(state);
			}
		}

		public void onResume() {
			// Nothing loads until `startAdapter` has run or the start flag was passed to the
			// constructor.
			if(started) {				
				adapter.resume();
			}
		}


		public void onPause() {
			// The busy flag is cleared before pausing, so the adapter never pauses while marked
			// busy.
			adapter.setUIBusy(false);
			adapter.pause();
		}

		public void onDestroy() {
			adapter.destroy();
		}

		public void refresh() {
			adapter.reset();
		}

		public VelbedexBaseAdapter.ListState getListState() {
			return listState;
		}
		
		public void setListener(ChannelListListener listener) {
			this.listener = listener;
			if(listener != null) {
				listener.onListStateChanged(listState);
			}
			
		}

		public final GatewayProvider<Channel> getProvider() {
			return adapter.getProvider();
		}

		/**
		 * This may run before `onCreate`, when `adapter` is still null. In that case only the flag
		 * is set, and the next `onResume` resumes the adapter.
		 */
		public void startAdapter() {
			started = true;
			if(adapter != null) {
				adapter.resume();
			}
		}

		
		public void notifyProviderChanged() {
			// Same effect as `refresh`. The retry button also goes through here.
			adapter.reset();
		}

		public void notifyDataSetChanged() {
			adapter.notifyDataSetChanged();
		}
		
		/**
		 * Does nothing for a null channel. Otherwise it reads the username and session id from the
		 * application's session and executes an `AttendingTask` with the given attending value.
		 */
		void setAttending(Channel channel, boolean attending) {
			if (channel != null) {
				VelbedexApp app = (VelbedexApp) channelListFragment.getFragmentActivity().getApplication();
				String userName = app.getSession().getUsername();
				String token = app.getSession().getSessionIdNonBlocking();
				AttendingTask attendingTask = 
						new AttendingTask(channelListFragment.getFragmentActivity().getApplicationContext(), channel, userName, token, attending);
				attendingTask.execute();
			}
		}

		
		void setUIBusy(boolean isBusy) {
			adapter.setUIBusy(isBusy);
		}
	}

	/**
	 * Host-side hooks. The argument and retain methods share their names and signatures with the
	 * platform `Fragment` methods.
	 */
	Activity getFragmentActivity();

	void onItemClick(Channel channel);
	Bundle getArguments();

	void setArguments(Bundle bundle);
	void setRetainInstance(boolean b);

	/**
	 * The `Impl` passes itself as the callback, so the adapter reports states back into
	 * `onListStateChanged` above.
	 */
	ChannelAdapter<Channel> createChannelAdapter(VelbedexBaseAdapter.ListStateCallback listStateMgr);

	GatewayProvider<Channel> createProvider();

}
