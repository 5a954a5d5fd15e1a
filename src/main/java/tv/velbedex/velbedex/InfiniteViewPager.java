/*
 * Shows channel banners as an endless carousel on a three-page ViewPager. Until bind gets a
 * non-empty channel list, a one-page placeholder adapter is shown. Bind then builds one container
 * per banner, and the adapter exposes the first three. When a swipe settles, the page listener
 * shifts each container's child one slot, recentres on page 1 and reports the new channel index to
 * the registered listener. A timer swipes forward every 7 seconds; a drag pauses it and the next
 * idle state resumes it.
 */
package tv.velbedex.velbedex;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tv.velbedex.controller.RemindControllerParent;
import tv.velbedex.controller.StartStopTask;
import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.data.ChannelList;
import tv.velbedex.library.player.impl.util.ULog;
import tv.velbedex.loginmodule.VelbedexSession;
import tv.velbedex.loginmodule.activities.PhoneLogin;
import tv.velbedex.utils.TimeoutHandler;

public class InfiniteViewPager extends ViewPager implements RemindControllerParent, InfiniteViewPagerListener {

	private final static String TAG = "InfiniteViewPager";
	
	private LinkedList<RelativeLayout> mViews = new LinkedList<RelativeLayout>();
	private int currentPage = 0;
	private boolean needChannels = true;
	private List<Channel> channels;
	private InfiniteViewPagerListener mInfinitePageListener;
	VelbedexSession session;
	// rotates the three pages so the selected one is always in the middle
	private OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener() {
		// Last selected adapter position (0, 1 or 2), read when scrolling goes idle to choose the
		// rotation direction.
		private int mDirection = 1;
		private final int LEFT = 0;
		private final int CURRENT = 1;
		private final int RIGHT = 2;
		
		@Override
		public void onPageSelected(int position) {
			if (mViews.size() == 0) {
				// if we have no channels, we skip this part
				currentPage = 0;
				mDirection = LEFT;
			} else {
				// Position 0 means one channel back and 2 one forward. Java's % keeps the sign, so
				// a back swipe from 0 leaves -1 here, and the idle handler wraps it into range.
				mDirection = position;
				if (mDirection == CURRENT) {
					// we do nothing in this state
				} else {
					// the new one is selected
					// we need to select a new current
					currentPage += mDirection == LEFT ? -1 : 1;
					// we set it to our list
					currentPage %= mViews.size();
					// now currentPage contains the new channel index
				}
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				if(mInfinitePageListener != null && channels != null) {
					// mViews holds three times the channel count when there are fewer than three
					// channels, so the index is wrapped again against the real count; with 5
					// channels, -1 becomes 4.
					int len = channels.size();

					while(currentPage < 0) {
						ULog.d(TAG, "mCurrent = %d", currentPage);
						currentPage += len;
					}

					while(currentPage >= len) {
						ULog.d(TAG, "mCurrent = %d", currentPage);
						currentPage -= len;
					}

					mInfinitePageListener.onPageChanged(currentPage, channels.get(currentPage));
				}
				
				// Containers stay in place and their content moves. Each container's banner must
				// be child 0, and shifting children one slot makes the three fixed containers show
				// the new current channel and its neighbours.
				switch (mDirection) {
				// Back swipe: the last child wraps to the first container and every other child
				// moves one slot later.
				case LEFT: {
					// the new last
					View view = mViews.getLast().getChildAt(0);
					mViews.getLast().removeAllViews();
					for (int i = mViews.size() - 1; i > 0; i--) {
						// get the removed view
						View v = mViews.get(i - 1).getChildAt(0);
						mViews.get(i - 1).removeAllViews();
						// add now
						mViews.get(i).addView(v);
					}
					mViews.getFirst().addView(view);
					break;
				}
				// Forward swipe: the first child wraps to the last container and the rest move one
				// slot earlier.
				case RIGHT: {
					// the new first
					View view = mViews.getFirst().getChildAt(0);
					mViews.getFirst().removeAllViews();
					for (int i = 0; i < mViews.size() - 1; i++) {
						// get the removed view
						View v = mViews.get(i + 1).getChildAt(0);
						mViews.get(i + 1).removeAllViews();
						// add now
						mViews.get(i).addView(v);
					}
					mViews.getLast().addView(view);
					break;
				}
				}
				// set again the middle one to center
				setCurrentItem(CURRENT, false);
				
				// The timer resumes only if a drag paused it, so one stopped through stopAdvancer
				// stays stopped.
				if (pausedByDrag) {
					autoAdvancer.restart();
					autoAdvancing = true;
					pausedByDrag = false;
				}
			}
			else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				if (autoAdvancing) {
					autoAdvancer.stop();
					autoAdvancing = false;
					pausedByDrag = true;
				}
				
			}
		}
	};
	// it should be 3 pages
	private PagerAdapter mPageViewAdapter = new PagerAdapter() {
		@Override
		public int getCount() {
			// Only three containers are ever paged: the left neighbour, the current channel and
			// the right neighbour.
			return NUM_CHANNELS;
		}
		
		@Override
		public Object instantiateItem(View collection, int position) {
			Object view;
			if (mViews.size() == 0) {
				// if we have no channels, we skip this part
				view = null;
			} else {	
				((ViewPager) collection).addView(mViews.get(position));
				view = mViews.get(position);
			}
			return view;
		}
		
	    @Override
	    public void destroyItem(View collection, int position, Object view) {
	        ((ViewPager) collection).removeView((RelativeLayout) view);
	    }
	    
	    @Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((RelativeLayout) object);
		}
	    
	    @Override
	    public void finishUpdate(View container) {
	    }

	    @Override
	    public void restoreState(Parcelable state, ClassLoader loader) {
	    }

	    @Override
	    public Parcelable saveState() {
	        return null;
	    }

	    @Override
	    public void startUpdate(View container) {
	    }
	};
	 
	private ImageBanner banners[];
	
	public InfiniteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Swaps ViewPager's private scroller through reflection so page changes animate over
		// SWIPE_SPEED milliseconds. If the field cannot be set, the default scroller stays and
		// only a debug line is logged.
		try {
			Field mScroller;
			ViewPagerScroller scroller;
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);

			scroller = new ViewPagerScroller(context);
			scroller.setDurationMillies(SWIPE_SPEED);
			mScroller.set(this, scroller);
		} catch (Exception e) {
			ULog.d(TAG, "Setting custom scroller failed!");
		}

		mDummyPageViewAdapter = new DummyPageAdapter(context);

		setAdapter(mDummyPageViewAdapter);

		setCurrentItem(1);
	}
	
	static final int NUM_CHANNELS = 3;
	static final int SWIPE_SPEED = 500;
	
	private PagerAdapter mDummyPageViewAdapter;
	/**
	 * Binds only once: later calls return early when needChannels is false. An empty list keeps
	 * the placeholder and leaves needChannels set, so a later call can still bind.
	 */
	public void bind(VelbedexSession session, ChannelList chl, int defaultChannel) {
		if (!needChannels) {
			ULog.d(TAG, "ChannelList already binded");
			return;
		}
		
		int size = chl.getChannels().size();
		if (size == 0) {
			// if we have no channels, we skip this part
			ULog.d(TAG, "ChannelList is empty");
			return;
		}

		this.session = session;
		
		mViews.clear();
		channels = chl.getChannels();
		currentPage = defaultChannel;
		
		final Context context = this.getContext();
		// Fewer than three channels are repeated three times so the visible pages and the rotation
		// have enough containers; 2 channels give 6 containers.
		int nImages = size >= NUM_CHANNELS ? size : size * NUM_CHANNELS;
		banners = new ImageBanner[nImages];
		for (int i = 0; i < nImages; ++i) {
			// Container i shows channel (i + defaultChannel - 1) mod size, so container 1, shown
			// first, holds the default channel; 5 channels with default 2 give channels 1, 2, 3, 4
			// and 0.
			RelativeLayout view = new RelativeLayout(context);
			
			// mod size
			int channel = (i + defaultChannel - 1) % size;
			// With defaultChannel 0 and i 0, the % result is -1, so it is moved back into range.
			if (channel < 0)
				channel += size;
			// limit size
			if (channel >= size)
				channel -= size;
			
			banners[i] = new ImageBanner(this, channel, channels.get(channel), this, view);

			mViews.add(view);
		}
	
		// The real adapter replaces the placeholder, and the pager jumps to the middle page
		// without animation before the page listener is attached.
		setAdapter(mPageViewAdapter);
		setCurrentItem(1, false);
		setOnPageChangeListener(mOnPageChangeListener);
		needChannels = false;
	}

	public void setPageChangedListener(InfiniteViewPagerListener listener) {
		mInfinitePageListener = listener;
	}
	
	/**
	 * Dismisses every banner and drops the array; the containers and the bound channel list are
	 * kept.
	 */
	public void dismiss() {
		if(banners != null) {
			for(int i = 0; i < banners.length; i++) {
				banners[i].dismiss();
			}
			banners = null;
		}
	}

	@Override
	public void onPageChanged(int position, Channel channel) {
		// not used
	}

	@Override
	public void onPageSelected(int position, Channel channel) {
		ULog.d(TAG, "onPageSelected");
		if (null != mInfinitePageListener) {
			mInfinitePageListener.onPageSelected(position, channel);
		}
	}
	
	class DummyPageAdapter extends PagerAdapter {
		
		private Context context;
		
		public DummyPageAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return 1;
		}
		
		@Override
		public Object instantiateItem(View collection, int position) {
			ImageView imageView = new ImageView(context);
			imageView.setImageResource(R.drawable.img_featbanner_normal);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			((ViewPager) collection).addView(imageView);
			return imageView;
		}
		
	    @Override
	    public void destroyItem(View collection, int position, Object view) {
	        ((ViewPager) collection).removeView((ImageView) view);
	    }
	    
	    @Override
	    public void finishUpdate(View container) {
	    }
	    
	    @Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((ImageView) object);
		}
	    
	    @Override
	    public void restoreState(Parcelable state, ClassLoader loader) {
	    }

	    @Override
	    public Parcelable saveState() {
	        return null;
	    }

	    @Override
	    public void startUpdate(View container) {
	    }	    
	}
	
	/**
	 * When it fires, it smooth-scrolls to the right page; the idle state that follows rotates the
	 * content and recentres, advancing one channel.
	 */
	TimeoutHandler autoAdvancer = new TimeoutHandler(7000L, TimeUnit.MILLISECONDS, true) {
		@Override
		protected void action() {
			setCurrentItem(2);
		}
	};
	/**
	 * autoAdvancing records whether the timer is meant to run; pausedByDrag marks a stop caused by
	 * a drag so the next idle can resume it.
	 */
	boolean autoAdvancing = false;
	private boolean pausedByDrag = false;
	
	public void startAdvancer() {
		// There is nothing to advance until bind has built the containers.
		if (mViews.size() == 0) {
			return;
		}
		
		autoAdvancer.restart();
		autoAdvancing = true;
	}
	
	public void stopAdvancer() {
		autoAdvancer.stop();
		autoAdvancing = false;
		// Clearing pausedByDrag stops a drag in progress from restarting the timer when it
		// settles.
		pausedByDrag = false;
	}

	@Override
	public void doLogin() {
		PhoneLogin.startAfterLogin(getContext(), null);
	}

	@Override
	public StartStopTask getAutoAdvancer() {
		return autoAdvancer;
	}

	@Override
	public VelbedexSession getSession() {
		return session;
	}

	/**
	 * True until bind succeeds with a non-empty channel list.
	 */
	public boolean needChannels() {
		return needChannels;
	}
}
