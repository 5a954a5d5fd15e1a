/*
 * Shows a paged channel list, filled by a background LoaderThread that calls listManager.search
 * page by page and appends the results to the shared channels list and id map. getView records the
 * deepest row shown and passes it to the loader, which fetches more while that row plus
 * PRELOAD_COUNT exceeds the downloaded count. Each change goes through onChanged, which hands the
 * count update and observer call to the main thread and waits for it. The loader stays paused
 * until start() is called, reports progress and errors through ListStateCallback, and runs until
 * shutdown().
 */
package tv.velbedex.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Strings;

import tv.velbedex.android.client.HWDep;
import tv.velbedex.channel.Channel;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.list.searchparams.SearchParameters;
import tv.velbedex.list.view.ChannelItemView;
import tv.velbedex.loginmodule.VelbedexSession;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.VelbedexApp;
import tv.velbedex.utils.Result;
import tv.velbedex.utils.image.ImageRequester;

public class PhoneChannelListAdapter<C extends Channel> implements ListAdapter {
	private static final Logger logger = LoggerFactory.getLogger(PhoneChannelListAdapter.class);
	private static final IListManager listManager = new ListManager();
	/**
	 * Closed before the notification is posted and opened by the posted runnable, so onChanged
	 * returns only after the main thread has applied the new count.
	 */
	private final ConditionVariable notifyAdapterChangedGate = new ConditionVariable();
	private final ImageRequester imageLoader = new ImageRequester(this);
	/**
	 * Count reported to the list view; it is set on the main thread, so it can lag channels.size()
	 * while the loader is appending.
	 */
	int channelCount = 0;
	int highestRequested = 0;
	private int mLayoutId;
	DataSetObserver mObserver;
	private final Object observerLock = new Object();
	/**
	 * The image loader is paused while either busy flag is true; changes records a notification
	 * skipped while uiBusy was set.
	 */
	boolean loaderBusy = false;
	boolean uiBusy = false;
	boolean changes = false;
	/**
	 * Stays false until start(); until then the loader is created paused and resumeX has no
	 * effect.
	 */
	boolean started = false;
	Context context;
	VelbedexApp application;
	private final LayoutInflater mInflater;
	private Handler uiHandler;
	private final Thread uiThread;
	ListStateCallback callback;
	QuickActionStarter qaStarter;
	private final boolean showQuickAction;
	ArrayList<C> channels = new ArrayList<C>();
	/**
	 * Maps channel id to channel; addChannels uses it to reject ids already listed, and lookups by
	 * id go through it.
	 */
	HashMap<Long, C> channelIds = new HashMap<Long, C>();
	PhoneChannelListAdapter<C>.LoaderThread loaderThread;

	/**
	 * searchParams must be non-null here, because the loader's constructor reads its class and
	 * searchText; the adapter's own setSearchParameters then clears the list and picks the row
	 * layout.
	 */
	public PhoneChannelListAdapter(Context context,
			SearchParameters<?> searchParams,
			ListStateCallback listStateCallback,
			QuickActionStarter qaStarter,
			boolean showQuickAction) {
		this.context = context;
		this.uiHandler = new Handler(Looper.getMainLooper());
		this.callback = listStateCallback;
		this.qaStarter = qaStarter;
		this.showQuickAction = showQuickAction;
		this.application = (VelbedexApp) context.getApplicationContext();
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		uiThread = Looper.getMainLooper().getThread();
		loaderThread  = new LoaderThread(searchParams);
		loaderThread.start();
		setSearchParameters(searchParams);
	}

	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) {

		// Example: with 80 items downloaded, showing row 71 requests 71, and 71 + 10 > 80 wakes
		// the loader for the next page.
		if(position > highestRequested) {
			highestRequested = position;
			loaderThread.request(highestRequested);
		}

		ChannelItemView itemView = (ChannelItemView) convertView;
		if (itemView == null) {
			// mLayoutId comes from setSearchParameters, and the inflated layout must be a
			// ChannelItemView because of the cast.
			itemView = (ChannelItemView) mInflater.inflate(mLayoutId, null);
			itemView.setQaStarter(showQuickAction ? qaStarter : null);
		}
		final C channel = channels.get(position);
		itemView.setData(channel);
		return itemView;
	}

	@SuppressWarnings("unchecked")
	public void setSearchParameters(SearchParameters<?> searchParams) {
		clearList();
		if (searchParams != null) {
			if (HWDep.getUserInterface() == HWDep.UserInterface.Tablet) {
				// every list type uses the same tablet layout
				switch (searchParams.getType()){
				default: mLayoutId = R.layout.listitem_tablet; break;
				}
			} else {
				switch (searchParams.getType()){
				case Broadcast:
					// Logged-in broadcast lists fetch followed channel ids on their own thread, so
					// this call does not wait on the network; logged out, the followed ids are
					// cleared instead.
					if (DI.getComponent().loginState().isLoggedIn()) {
						new Thread("getFollowedChannelIds") {
							@Override
							public void run() {
								VelbedexSession session = application.getSession();
								listManager.getFollowedChannelIds(session.getSessionId(), session.getUsername());
							}
						}.start();
						mLayoutId = R.layout.listitem_live;
					} else {
						listManager.clearFollowedChannelIds();
						mLayoutId = R.layout.listitem_live;
					}
					break;
				case Recorded: mLayoutId = R.layout.listitem_latest; break;
				case MyVideos: mLayoutId = R.layout.listitem_latest; break;
				case FollowedBroadcast: mLayoutId = R.layout.listitem_live; break;
				case Upcoming: mLayoutId = R.layout.listitem_upcoming; break;
				case FollowedUpcoming: mLayoutId = R.layout.listitem_upcoming; break;
				// Types not listed leave the previous layout in place.
				default: break;
				}
			}
			// The loader resets paging; uiBusy is cleared so the following onChanged notifies at
			// once rather than being deferred.
			loaderThread.setSearchParameters(searchParams);
			uiBusy = false;
			onChanged();
		}
	}

	public SearchParameters<?> getSearchParameters() {
		return loaderThread.getSearchParameters();
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		synchronized (observerLock) {
			this.mObserver = observer;
		}
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (observerLock) {
			if (this.mObserver == observer)
				this.mObserver = null;
		}
	}


	/**
	 * While the UI is busy only the changes flag is set, and setUIBusy(false) replays it;
	 * otherwise the update runs on the main thread, inline when already there, and a background
	 * caller blocks until it has run.
	 */
	void onChanged() {
		if(uiBusy) {
			changes = true;
		} else {
			changes = false;
			if (mObserver != null) {
				notifyAdapterChangedGate.close();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						channelCount = channels.size();
						synchronized (observerLock) {
							if(mObserver != null) {
								mObserver.onChanged();
							}
							notifyAdapterChangedGate.open();
						}
					}
				});
				notifyAdapterChangedGate.block();
			}
		}
	}

	private void runOnUiThread(Runnable runnable) {
		if (Thread.currentThread() == uiThread) {
			runnable.run();
		} else {
			uiHandler.post(runnable);
		}
	}

	/**
	 * Ending a busy period re-enables image loading (unless the loader is busy) and sends any
	 * notification deferred meanwhile.
	 */
	public void setUIBusy(boolean busy) {
		String.format("setUIBusy(%s)", busy);
		uiBusy = busy;
		if(loaderBusy || uiBusy) {
			imageLoader.pause();
		} else {
			imageLoader.resume();
		}
		if(!uiBusy && changes)
			onChanged();
	}

	void setLoaderBusy(boolean busy) {
		Boolean isBusy = Boolean.valueOf(busy);
		loaderBusy = isBusy;
		if(loaderBusy || uiBusy) {
			imageLoader.pause();
		} else {
			imageLoader.resume();
		}
	}

	/**
	 * Sends no notification; callers do that.
	 */
	private void clearList() {
		channels.clear();
		channelIds.clear();
		channelCount = 0;
		highestRequested = 0;
	}

	/**
	 * Lets the loader thread empty the list and notify on the main thread; unlike onChanged it
	 * does not wait for the runnable.
	 */
	private void clearListOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				clearList();
				synchronized (observerLock) {
					if (mObserver != null)
						mObserver.onChanged();
				}
			}
		});
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isEmpty() {
		return channels.isEmpty();
	}

	public int getCount() {
		return channelCount;
	}

	public C getItem(int position) {
		return channels.get(position);
	}

	/**
	 * Ids come from the channel's hashCode, which is what the stable-id claim below rests on.
	 */
	public long getItemId(int position) {
		return getItem(position).hashCode();
	}

	/**
	 * Setting started first is needed, since resumeX ignores calls until then.
	 */
	public void start() {
		started  = true;
		loaderThread.resumeX();
	}

	/**
	 * INITIALIZING is reported only once the list has been started.
	 */
	public void resume() {
		if (started && callback != null) {
			callback.onListStateChanged(ListState.INITIALIZING);
		}
		loaderThread.resumeX();
	}

	/**
	 * The loader checks this flag before each page and then waits.
	 */
	public void pause() {
		loaderThread.paused = true;
	}

	public C getChannelById(long id) {
		return channelIds.get(id);
	}

	/**
	 * Returns the removed index, or -1 when the channel was not in the list; the id entry is
	 * dropped either way.
	 */
	public int removeChannelByID(long id) {
		C channel = getChannelById(id);
		channelIds.remove(id);
		int index = channels.indexOf(channel);
		if (index >= 0) {
			channels.remove(channel);
			onChanged();
		}
		return index;
	}

	/**
	 * Keeps the list position of the old entry; when none is found, the id map still holds the new
	 * channel but the list is unchanged.
	 */
	public void updateChannel(C channel) {
		C existing = getChannelById(channel.id);
		channelIds.put(channel.id, channel);
		int index = channels.indexOf(existing);
		if (index >= 0) {
			channels.set(index, channel);
			onChanged();
		} else {
			logger.info("Could not update channel:{}. Channel not found: {}", channel.id, channel);
		}
	}

	public void addChannel(int index, C channel) {
		channelIds.put(channel.id, channel);
		channels.add(index, channel);
		onChanged();
	}

	/**
	 * Wakes the loader so its run loop ends.
	 */
	public void shutdown() {
		loaderThread.shutdown();
		loaderThread = null;
	}

	public class LoaderThread extends Thread {

		private final Logger logger = LoggerFactory.getLogger(LoaderThread.class);
		/**
		 * The loader keeps fetching until PRELOAD_COUNT items beyond the requested position are
		 * downloaded; PAGE_SIZE is written into the search parameters.
		 */
		private static final int PRELOAD_COUNT = 10;
		private static final int PRELOAD_COUNT_PRIORITY = 10;
		private static final int PAGE_SIZE  = 80;

		private volatile SearchParameters<?> mSearchParams;
		/**
		 * Set when parameters change, so a search already running for the old parameters has its
		 * result dropped.
		 */
		private volatile boolean refreshed;
		private volatile boolean networkError;
		volatile boolean paused;
		private volatile int requestedItems;
		private volatile int downloadedItems;
		private boolean stopped;
		int duplicates = 0;

		public LoaderThread(SearchParameters<?> params) {
			super(String.format("%s-%s-%s", LoaderThread.class.getSimpleName(), params.getClass().getSimpleName(),
					Strings.isNullOrEmpty(params.searchText) ? "list" : "search"));
			setSearchParameters(params);
		}

		/**
		 * Resets paging to page 1 and requests position 0, so the first 10 items are wanted;
		 * refreshed is set last so an in-flight result is discarded.
		 */
		public void setSearchParameters(SearchParameters<?> params) {
			if(callback != null)
				callback.onListStateChanged(ListState.INITIALIZING);
			onChanged();
			mSearchParams = params;
			mSearchParams.pageSize = PAGE_SIZE;
			mSearchParams.pageIndex = 1;
			downloadedItems = 0;
			duplicates = 0;
			networkError = false;
			paused = !started;
			request(0);
			refreshed = true;
		}

		public SearchParameters<?> getSearchParameters() {
			return mSearchParams;
		}

		/**
		 * Records the requested position and wakes the loader when more items are needed; the busy
		 * flag is raised only when the loader is not paused.
		 */
		public void request(int i) {
			Integer index = Integer.valueOf(i);
			synchronized (this) {
				requestedItems = index.intValue();
				if (requestedItems + PRELOAD_COUNT_PRIORITY > downloadedItems || requestedItems + PRELOAD_COUNT > downloadedItems) {
					if (requestedItems + PRELOAD_COUNT > downloadedItems && !paused)
						setLoaderBusy(true);
					this.notify();
				}
			}
		}

		public void shutdown() {
			synchronized (this) {
				stopped = true;
				this.notify();
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			while (!stopped){
				Long.valueOf(getId());
				while (!paused && requestedItems + PRELOAD_COUNT > downloadedItems) {
					// Cleared before the request so a parameter change during the call can be
					// detected afterwards.
					if (refreshed) {
						refreshed = false;
					}

					Integer.valueOf(mSearchParams.pageIndex);
					ListState newState = ListState.INITIALIZING;
					BroadcasterSession session = application.getSession();
					Result<GatewayException, PagedGatewayResult<Channel>> result
					= listManager.search(mSearchParams, session.getSessionId(), session.getUsername());
					if (refreshed) {
						// parameters changed while the request was running, drop its result
						refreshed = false;
					} else {
						if (!result.isSuccess()) {
							paused = true;
							newState = ListState.NETWORK_ERROR;
							try {
								// (int)(random * 11) yields 0 to 10, so the pause is 750 to 1250
								// ms in 50 ms steps; afterwards the list is cleared and paging
								// restarts at page 1.
								int errorDelay = (int)(Math.random() * 11) * 50 + 750;
								Thread.sleep(errorDelay);
							} catch (InterruptedException e) {
								logger.info("", e);
							}
							logger.warn("Gateway error: {}", result);
							if (callback != null) {
								callback.onListStateChanged(newState);
							}
							clearListOnUiThread();
							mSearchParams.pageIndex = 1;
							downloadedItems = 0;
						} else {
							newState = ListState.LOADING_MORE;
							List<Channel> channels = result.getSuccess().getItems();
							if (channels.size() > 0) {
								// The page index advances only when the page had items.
								++mSearchParams.pageIndex;	
							}
							// Zero new channels, from an empty page or all duplicates, pauses
							// loading; a missing network gives NETWORK_ERROR and a reset list,
							// otherwise EMPTY or ENDOFLIST depending on channelCount.
							if(addChannels((List<C>) (List<?>) channels) <= 0) {
								if(PhoneChannelListAdapter.this.channels.size() <= 0)
									newState = ListState.INITIALIZING;
								logger.warn("Gateway response is empty!");
								networkError = ! DI.getComponent().networkChecker().hasNetwork();
								paused = true;
								if(networkError) {
									newState = ListState.NETWORK_ERROR;
									PhoneChannelListAdapter.this.clearListOnUiThread();
									mSearchParams.pageIndex = 1;
									downloadedItems = 0;
									logger.warn("Network error");
								} else {
									newState = channelCount == 0 ? ListState.EMPTY : ListState.ENDOFLIST;
									logger.warn("Paused after Empty gateway response.");
								}
							}
							if (callback != null) {
								callback.onListStateChanged(newState);
							}
						}
						onChanged();
					}
					// Image loading may resume once enough items are downloaded or loading is
					// paused.
					synchronized (this) {
							if(downloadedItems >= requestedItems + PRELOAD_COUNT || paused)
								setLoaderBusy(false);
					}
				}
				try {
					synchronized (this) {
						// Rechecked under the lock, which request, resumeX and shutdown also hold
						// when they notify, so a wake-up issued just before this point is not
						// lost.
						if(!stopped && (paused || requestedItems + PRELOAD_COUNT <= downloadedItems))
							this.wait();
					}
				} catch (InterruptedException e) {
					logger.error("", e);
				}
			}
			Long.valueOf(getId());
		}

		/**
		 * Appends only channels whose ids are new, and advances downloadedItems by those alone. A
		 * short page counts its missing items as duplicates, e.g. 30 of 80 adds 50.
		 */
		private int addChannels(List<C> channels) {
			int added = 0;
			int size = channels.size();
			for (int i = 0; i < size; i++) {
				C channel = channels.get(i);
				final long id = channel.id;
				if (!channelIds.containsKey(id)) {
					channelIds.put(id, channel);
					PhoneChannelListAdapter.this.channels.add(channel);
					added++;
				} else {
					logger.warn("Duplicate channel: {}", channel.hashCode());
					++duplicates;
				}
			}
			downloadedItems += added;
			if (size < mSearchParams.pageSize) {
				logger.warn("Gateway response contains only {} channels!", size);
				duplicates += mSearchParams.pageSize - size;  
			}
			Integer.valueOf(added);
			return added;
		}

		/**
		 * Clears the pause and error flags and wakes the loader, but only after start().
		 */
		void resumeX() {
			if(started) {
				paused = false;
				networkError = false;
				synchronized (this) {
					this.notify();
				}
			}
		}
	}

	public enum ListState {INITIALIZING, EMPTY, LOADING_MORE, ENDOFLIST, NETWORK_ERROR};

	public interface ListStateCallback{
		public void onListStateChanged(ListState newState);
	}

}
