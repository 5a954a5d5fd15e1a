/*
 * Shows upcoming channels as a strip of full-width banners that the user can drag, fling or tap,
 * and that advances by itself on a timer. A loader delivers a ChannelList to setChannels, which
 * builds one Banner per channel inside bannerFrame; setupView then shows the current one. Drags go
 * through SwipeListener to updateViews, which places banners by X offset, and a release ends in
 * snapIntoPosition or changePosition, which animate the banners and then set
 * referenceChannelIndex. Those methods share the banners list, referenceChannelIndex,
 * state.currentChannelIndex and the running animation. The timer's ticks call autoChangePosition,
 * which waits until the next banner's image has arrived.
 */
package tv.velbedex.velbedex.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import tv.velbedex.android.Assert;
import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexFragment;
import tv.velbedex.android.Utils;
import tv.velbedex.contentcache.ProviderConsts;
import tv.velbedex.contentcache.VisibilityAlternatingAdapter;
import tv.velbedex.controller.RemindController;
import tv.velbedex.controller.RemindControllerParent;
import tv.velbedex.controller.StartStopTask;
import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.data.ChannelList;
import tv.velbedex.library.player.data.UpcomingChannel;
import tv.velbedex.library.player.impl.util.ULog;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.TabletEventScreen;
import tv.velbedex.velbedex.util.Util;
import tv.velbedex.utils.NetworkStateReceiver;
import tv.velbedex.utils.TimeoutHandler;
import tv.velbedex.utils.cache.ImageLoaderClient;

public final class FeaturedUpcomingCarousel extends VelbedexFragment
		implements RemindControllerParent, NetworkStateReceiver.NetworkStateListener {

	private static final String TAG = "FeaturedUpcomingCarousel";
	
	/**
	 * Passed to changePosition as a fling velocity, and only its sign is used: a negative value
	 * moves the strip left and brings in the following banner.
	 */
	private static final int CHANGE_POSITION_VELOCITY_NEXT = -1;
	
	/**
	 * A positive velocity moves the strip right and brings in the preceding banner.
	 */
	private static final int CHANGE_POSITION_VELOCITY_PREV = 1;

	/**
	 * The name of the View property that ObjectAnimator animates, so banners slide by changing
	 * their x position.
	 */
	private static final String PROPERTY_X = "x";
	
	/**
	 * The fraction of the frame width a drag must cover before a release changes banners; with a
	 * width of 1000 that is 150 pixels.
	 */
	private static final double CHANGE_POSITION_MIN_PERCENT = .15d;
	
	public static final int LOADER_FEATURED_UPCOMING = 1;
	
	public static final int ANIMATION_DURATION_MILLISECS = 200;

	public static final int AUTO_ADVANCE_MILLISECS = 7000;

	private Context appContext;
	private LayoutInflater layoutInflater;
	private ViewGroup bannerFrame;

	/**
	 * Set by setChannels once any result arrives; together with a null banners list it means a
	 * load finished but produced nothing to show.
	 */
	private boolean gotResult;
	private View channelListLoadingView;
	/**
	 * The last list that setChannels accepted; a list redelivered as the same instance is ignored.
	 */
	private ChannelList prevChannelList;
	ArrayList<Banner> banners;
	int bannerFrameWidth;
	/**
	 * The banner index that drag offsets are measured from; updateViews(float) places banners
	 * relative to it.
	 */
	int referenceChannelIndex;
	/**
	 * The running slide animation, or null. onStop ends it and a new touch cancels it.
	 */
	Animator animation;

	AutoAdvancer autoAdvancer;
	/**
	 * True while an automatic advance is waiting for the next banner's image.
	 */
	boolean autoAdvancePending;
	private Loader<ChannelList> loader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is retained, so banners and state outlive view re-creation; onStart
		// rebuilds the banner views for the new frame.
		setRetainInstance(true);
		autoAdvancer = new AutoAdvancer(AUTO_ADVANCE_MILLISECS, TimeUnit.MILLISECONDS, true);
		swipeListener = new SwipeListener(getActivity());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (appContext == null) {
			appContext = getActivity().getApplication();
		}
		// The loader's callbacks call setChannels; retryIfNeeded later forces this loader to load
		// again.
		loader = getLoaderManager().initLoader(LOADER_FEATURED_UPCOMING, null, new FeaturedUpcomingLoaderCallbacks());
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.layoutInflater = inflater;
		View rootView = inflater.inflate(R.layout.featured_upcoming_carousel,
				container, false);
		bannerFrame = (ViewGroup) rootView.findViewById(R.id.banner_frame);
		// Until the first non-empty list arrives, a loading placeholder fills the frame;
		// setChannels removes it.
		if (banners == null) {
			channelListLoadingView = inflater.inflate(R.layout.featured_upcoming_banner_loading, null);
			bannerFrame.addView(channelListLoadingView);
		}
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The old banners belong to the previous view's frame. Each is copied into the current
		// bannerFrame, keeping any bitmap it still holds, and then dismissed.
		if (banners != null) {
			ArrayList<Banner> newBanners = new ArrayList<Banner>(banners.size());
			for (Banner banner : banners) {
				newBanners.add(new Banner(this, layoutInflater, bannerFrame, banner));
				banner.dismiss();
			}
			banners = newBanners;
			setupView();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		enableScrolling();
		retryIfNeeded();
		NetworkStateReceiver.addListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Listening only while resumed means a regained connection triggers a retry only when the
		// fragment is visible.
		NetworkStateReceiver.removeListener(this);
		disableScrolling();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (animation != null) {
			animation.end();
		}
		if (banners != null) {
			for (int i = 0; i < banners.size(); i++) {
				Banner banner = banners.get(i);
				// The bitmap of the current banner is kept, so onStart can copy it rather than
				// wait for it to load again; the other banners drop theirs.
				banner.dismiss(i == state.currentChannelIndex);
			}
		}
	}

	@Override
	public void onNetworkStateChanged(boolean connected, NetworkInfo info) {
		if (connected) {
			retryIfNeeded();
		}
	}

	private void retryIfNeeded() {
		// A retry happens only after a finished load that left no banners; gotResult is cleared
		// first so a second trigger cannot force another load before that one ends.
		if (channelListLoadUnsuccessful()) {
			gotResult = false;
			loader.forceLoad();
		}
	}
	
	boolean channelListLoadUnsuccessful() {
		return gotResult && (banners == null);
	}

	final void setChannels(ChannelList newChannelList) {
		gotResult = true;
		if (newChannelList != prevChannelList) {
			prevChannelList = newChannelList;
		} else {
			return;
		}
		// An empty list leaves any banners already shown in place and only stops gestures and the
		// timer.
		int channelsSize = newChannelList.getChannels().size();
		if (channelsSize >= 1) {
			ArrayList<UpcomingChannel> channels = new ArrayList<UpcomingChannel>(channelsSize);
			for (Channel channel : newChannelList.getChannels()) {
				// Each channel is cast to UpcomingChannel, so the loader must deliver only that
				// type.
				channels.add((UpcomingChannel) channel);
			}
			if (channelListLoadingView != null) {
				channelListLoadingView.setVisibility(View.GONE);
				bannerFrame.removeView(channelListLoadingView);
				channelListLoadingView = null;
			}
			// Old banners are removed from the frame before the new ones are added, so the frame
			// never holds both sets.
			if (banners != null) {
				for (Banner banner : banners) {
					banner.dismiss();
				}
			}
			banners = new ArrayList<Banner>(channelsSize);
			for (UpcomingChannel channel : channels) {
				ULog.v(TAG, "channel: followed:%s %s %s", channel.isFollowed(), channel, channel.getFeaturedChannelImageUrl());
				banners.add(new Banner(this, layoutInflater, bannerFrame, channel));
			}
			setupView();
		} else {
			disableScrolling();
			ULog.e(TAG, "channel list is empty!");
		}
	}

	private void setupView() {
		int size = banners.size();
		// The saved index can point past the end of a shorter new list, so it falls back to the
		// first banner.
		if (state.currentChannelIndex >= size) {
			state.currentChannelIndex = 0;
		}
		referenceChannelIndex = state.currentChannelIndex;
		Banner currentBanner = banners.get(referenceChannelIndex);
		currentBanner.showAt(0);
		enableScrolling();
		updateViews();
	}
	
	private void enableScrolling() {
		if (banners != null) {
			bannerFrame.setOnTouchListener(swipeListener);
			// The touch listener is attached even for a single banner so taps still work, but it
			// is set click-only and no timer runs.
			if (banners.size() > 1) {
				autoAdvancer.restart();
			}
			swipeListener.setClickonly(banners.size() > 1 ? false : true);
			Log.d(TAG, "old banner: " +  state.currentChannelIndex);
		}
	}
	
	private void disableScrolling() {
		bannerFrame.setOnTouchListener(null);
		autoAdvancer.stop();
		Log.d(TAG, "new banner: " +  state.currentChannelIndex);
	}

	final void finishSetup() {
		// The frame width is read when a gesture or auto advance starts rather than at creation,
		// because the frame has no width until it is laid out.
		bannerFrameWidth = bannerFrame.getWidth();
	}

	final void updateViews() {
		updateViews(0);
	}

	/**
	 * Places at most two banners for a drag offset measured from referenceChannelIndex. Example
	 * with width 1000: an offset of 300 gives ceil(0.3) = 1 screen, so banner ref-1 sits at 300 -
	 * 1000 = -700 and the banner after it at 300. An offset of -300 gives ceil(-0.3) = 0, so
	 * banner ref sits at -300 and the next at 700.
	 */
	final void updateViews(float displacementX) {
		int size = banners.size();
		Assert.assertTrue(size > 0);
		ArrayList<Banner> bannersOnScreen = bannersOnScreen();
		for (Banner banner : bannersOnScreen) {
			banner.hide();
		}
		// With no offset only the reference banner is shown, at 0, and it becomes the current
		// index.
		if (displacementX == 0) {
			Banner currentBanner = banners.get(referenceChannelIndex);
			currentBanner.showAt(0);
			state.currentChannelIndex = referenceChannelIndex;
		} else {
			Assert.assertTrue("channels size should be more than one: " + size, size > 1);
			int numFullScreens = (int) Math
					.ceil(displacementX / bannerFrameWidth);
			int currentIndex = normalizeIndex(referenceChannelIndex - numFullScreens);
			Banner currentBanner = banners.get(currentIndex);
			float visibleFraction = displacementX - bannerFrameWidth * numFullScreens;
			currentBanner.showAt(visibleFraction);

			int nextIndex = normalizeIndex(currentIndex + 1);
			Banner nextBanner = banners.get(nextIndex);
			nextBanner.showAt(bannerFrameWidth + visibleFraction);
			state.currentChannelIndex = currentIndex;
		}
	}
	
	/**
	 * Settles the banners after a slow drag is released. Example with width 1000: after a right
	 * drag the leftmost banner at -700 gives -700 + 1000 > 150, so it stays and slides to 0. After
	 * a left drag the leftmost banner at -300 is not above -150, so it slides to -1000 and the
	 * banner after it becomes the reference.
	 */
	final void snapIntoPosition(float displacementX) {
		ArrayList<Banner> bannersOnScreen = bannersOnScreen();
		Banner leftmostSnapped = bannersOnScreen.get(0);
		final int leftmostIndex = indexOf(leftmostSnapped);
		final boolean isRight;
		// the leftmost banner stays when it was dragged past the minimum fraction of the frame
		if (displacementX > 0) {
			isRight = leftmostSnapped.getX() + bannerFrameWidth > bannerFrameWidth * CHANGE_POSITION_MIN_PERCENT;
		} else {
			isRight = leftmostSnapped.getX() > -bannerFrameWidth * CHANGE_POSITION_MIN_PERCENT;
		}
		float finalX;
		ArrayList<Animator> animators = new ArrayList<Animator>(bannersOnScreen.size());
		for (int i = 0; i < bannersOnScreen.size(); i++) {
			Banner banner = bannersOnScreen.get(i);
			if (isRight) {
				finalX = i * bannerFrameWidth;
			} else {
				finalX = (i - 1) * bannerFrameWidth;
			}
			// Banners move to consecutive frame-width slots, starting at 0 when the leftmost
			// banner stays and at -width when it leaves.
			ObjectAnimator animator = ObjectAnimator.ofFloat(banner.getView(), PROPERTY_X, finalX);
			animators.add(animator);
		}
		AnimatorSet animation = new AnimatorSet();
		animation.playTogether(animators);

		final boolean movedRight = isRight;
		animation.addListener(new AnimatorListenerAdapter() {


			// When the animation is cancelled Android still calls onAnimationEnd; this flag keeps
			// a cancelled slide from changing the reference index.
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				FeaturedUpcomingCarousel.this.animation = null;
				if (!cancelled) {
					// The index is updated only after the slide finishes, so updateViews then
					// redraws from the settled position.
					referenceChannelIndex = movedRight ? leftmostIndex : normalizeIndex(leftmostIndex + 1);
					updateViews();
				}
			}

		});
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(ANIMATION_DURATION_MILLISECS);
		animation.start();
		this.animation = animation;
	}

	void autoChangePosition() {
		// The timer advances only when the next banner already has its image. Otherwise it stops
		// and sets the pending flag, and Banner.setImage resumes once that image arrives.
		if (banners.size() > 1 && banners.get(nextPosition()).hasImage()) {
			finishSetup();
			changePosition(CHANGE_POSITION_VELOCITY_NEXT);
			if (autoAdvancePending) {
				autoAdvancePending = false;
				autoAdvancer.restart();
			}
		} else {
			// stop() clears autoAdvancePending, so the flag has to be set after this call and not
			// before it.
			autoAdvancer.stop();
			autoAdvancePending = true;
		}
	}

	/**
	 * Animates one full banner step in the direction given by the sign of velocity, from a rest or
	 * drag position.
	 */
	final void changePosition(float velocity) {
		final boolean movedRight = velocity > 0;
		float finalX;
		ArrayList<Banner> bannersOnScreen;
		bannersOnScreen = bannersOnScreen();
		if (!bannersOnScreen.isEmpty()) {
			Banner leftmostSnapped = bannersOnScreen.get(0);
			final int leftmostIndex = indexOf(leftmostSnapped);
			// At rest only one banner is visible, so the incoming banner is first placed one frame
			// width to the left or right, and the on-screen list is rebuilt to include it.
			boolean setNext = leftmostSnapped.getX() == 0;
			if (setNext) {
				int nextIndex = normalizeIndex(movedRight ? leftmostIndex - 1 : leftmostIndex + 1);
				Banner nextBanner = banners.get(nextIndex);
				nextBanner.showAt(movedRight ? -bannerFrameWidth : bannerFrameWidth);
			}
			bannersOnScreen = bannersOnScreen();
			final int newLeftmostIndex = indexOf(bannersOnScreen.get(0));
			ArrayList<Animator> animators = new ArrayList<Animator>(bannersOnScreen.size());
			for (int i = 0; i < bannersOnScreen.size(); i++) {
				Banner banner = bannersOnScreen.get(i);
				// Moving right puts the new leftmost banner at 0; moving left pushes the leftmost
				// banner to -width and the next one to 0.
				if (movedRight) {
					finalX = i * bannerFrameWidth;
				} else {
					finalX = (i - 1) * bannerFrameWidth;
				}
				ObjectAnimator animator = ObjectAnimator.ofFloat(banner.getView(), PROPERTY_X, finalX);
				animators.add(animator);
			}
			AnimatorSet animation = new AnimatorSet();
			animation.playTogether(animators);

			animation.addListener(new AnimatorListenerAdapter() {

				private boolean cancelled;

				@Override
				public void onAnimationCancel(Animator animation) {
					cancelled = true;
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					FeaturedUpcomingCarousel.this.animation = null;
					if (!cancelled) {
						// A left move makes the banner after the leftmost one current; a right
						// move makes the leftmost one current.
						referenceChannelIndex = movedRight ? newLeftmostIndex : normalizeIndex(newLeftmostIndex + 1);
						updateViews();
					}
				}

			});
			animation.setInterpolator(new DecelerateInterpolator());
			animation.setDuration(ANIMATION_DURATION_MILLISECS);
			animation.start();
			this.animation = animation;
		}
	}

	/**
	 * nextPosition and previousPosition are measured from state.currentChannelIndex, not from
	 * referenceChannelIndex.
	 */
	final int nextPosition() {
		return normalizeIndex(state.currentChannelIndex + 1);
	}

	final int previousPosition() {
		return normalizeIndex(state.currentChannelIndex - 1);
	}

	final int normalizeIndex(int index) {
		// Every index derived from a sum or difference goes through here before it is used on the
		// list.
		return Utils.normalizeIndex(index, banners.size());
	}

	private SwipeListener swipeListener;
	/**
	 * Replaced through setState; its index survives re-creation together with this fragment.
	 */
	State state = new State();

	@Override
	public InstanceState getState() {
		return state;
	}

	@Override
	public void setState(InstanceState savedState) {
		state = (State) savedState;
	}

	/**
	 * Wraps a recurring TimeoutHandler whose ticks call autoChangePosition on this fragment.
	 */
	final class AutoAdvancer implements StartStopTask {

		private final TimeoutHandler timeoutHandler;

		AutoAdvancer(long timeout, TimeUnit timeUnit, boolean recurrent) {
			timeoutHandler = new TimeoutHandler(timeout, timeUnit, recurrent) {

				@Override
				protected void action() {
					autoChangePosition();
				}
				
			};
		}

		@Override
		public void stop() {
			// Clears the pending flag, so an image that arrives while the timer is stopped does
			// not advance the carousel.
			autoAdvancePending = false;
			timeoutHandler.stop();
		}

		@Override
		public void restart() {
			timeoutHandler.restart();
		}

	}

	/**
	 * Finds the visible banner with the smallest X, then walks forward through the following
	 * indices, collecting banners until it reaches a hidden one. The result is the visible run in
	 * left-to-right order, and element 0 is the leftmost banner.
	 */
	ArrayList<Banner> bannersOnScreen() {
		int bestIndex = 0;
		int smallestX = Integer.MAX_VALUE;
		int size = banners.size();
		for (int i = 0; i < size; i++) {
			Banner banner = banners.get(i);
			if (banner.visible()) {
				if (banner.getX() < smallestX) {
					// The X is truncated to an int for the comparison, so fractional positions
					// within one pixel compare as equal.
					smallestX = (int) banner.getX();
					bestIndex = i;
				}
			}
		}
		ArrayList<Banner> bannersOnScreen = new ArrayList<Banner>();
		for (int i = bestIndex; i < bestIndex + size; i++) {
			Banner banner = banners.get(normalizeIndex(i));
			if (!banner.visible()) {
				break;
			}
			bannersOnScreen.add(banner);
		}
		return bannersOnScreen;
	}
	
	private int indexOf(Banner banner) {
		int index = banners.indexOf(banner);
		// Every banner passed here must belong to the current list; one kept from an older list
		// fails this assertion.
		Assert.assertTrue(index >= 0);
		return index;
	}

	/**
	 * The saved instance state, holding only the index of the banner shown.
	 */
	static final class State extends InstanceState {

		int currentChannelIndex;

		@SuppressWarnings("unused")
		public State() {
		}

	}

	final class SwipeListener extends GestureDetector.SimpleOnGestureListener implements
			View.OnTouchListener {

		private final GestureDetector gestureDetector;

		/**
		 * Set by onFling within the same touch event as ACTION_UP, so onTouch can skip snapping
		 * after a fling.
		 */
		private boolean flinging;

		/**
		 * The drag offset of the leftmost banner, starting from its X at touch-down and adjusted
		 * by every scroll step.
		 */
		private float displacementX;

		/**
		 * Set when only one banner exists; drags and flings are then ignored and only taps open
		 * the event screen.
		 */
		private boolean clickonly;

		public void setClickonly(boolean clickonly) {
			this.clickonly = clickonly;
		}

		public SwipeListener(Context context) {
			gestureDetector = new GestureDetector(context, this);
			// Long presses are turned off so a held finger still counts as a drag.
			gestureDetector.setIsLongpressEnabled(false);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Opens the event screen for the banner at the saved current index.
			UpcomingChannel channel = banners.get(state.currentChannelIndex).channel;
			ULog.d(TAG, "starting EventScreen with: %s", channel);
			Intent intent = TabletEventScreen.createIntent(getActivity(), channel);
			getActivity().startActivity(intent);
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			if (!clickonly) {
				referenceChannelIndex = state.currentChannelIndex;
				ArrayList<Banner> bannersOnScreen = bannersOnScreen();
				Banner banner = bannersOnScreen.get(0);
				displacementX = banner.getX();
				finishSetup();
				autoAdvancer.stop();
				if (animation != null) {
					animation.cancel();
				}
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (!clickonly) {
				flinging = true;
				changePosition(velocityX);
				autoAdvancer.restart();
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (!clickonly) {
				// distanceX is the previous position minus the new one, so it is subtracted to
				// track finger movement.
				displacementX -= distanceX;
				updateViews(displacementX);
			}
			return true;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The gesture detector runs first, so a fling is seen before the ACTION_UP check
			// below.
			boolean result = gestureDetector.onTouchEvent(event);
			if (!clickonly) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if (!flinging) {
						Assert.assertTrue(bannerFrameWidth > 0);
						snapIntoPosition(displacementX);
						autoAdvancer.restart();
					}
					break;
				}
				// Cleared after every event, so a fling affects only the touch that produced it.
				flinging = false;
			}
			return result;
		}

	}
	
	/**
	 * One channel's view inside the frame, with its title, time, reminder buttons and an image
	 * loaded separately.
	 */
	static final class Banner {

		private final ViewGroup container;
		private final View view;
		private final ImageView imageView;
		private final UpcomingChannel channel;

		private RemindController remindController;

		private VisibilityAlternatingAdapter vaa;

		private Bitmap bitmap;

		/**
		 * Cleared by dismiss; image callbacks and setImage do nothing once it is null.
		 */
		FeaturedUpcomingCarousel fuc;

		/**
		 * Created on the thread that builds the banner, so image results are posted back to that
		 * thread before they touch the view.
		 */
		final Handler handler;

		private final ImageLoaderClient imageLoader = new ImageLoaderClient(this) {
			
			@Override
			public void onImageLoaded(final String url, final Bitmap bitmap) {
				if (fuc != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							Banner.this.setImage(url, bitmap);
						}
						
					});
				}
			}
			
		};

		/**
		 * fuc must be non-null here, since initButtons reads its autoAdvancer. The view starts
		 * hidden, and the image is either copied from an earlier banner or requested.
		 */
		private Banner(FeaturedUpcomingCarousel fuc, LayoutInflater layoutInflater, ViewGroup bannerFrame, UpcomingChannel channel, Bitmap bitmap) {
			this.fuc = fuc;
			container = bannerFrame;
			this.channel = channel;
			handler = new Handler();
			view = layoutInflater.inflate(R.layout.featured_upcoming_banner, null);
			imageView = (ImageView) view.findViewById(R.id.image);
			initView(view, channel);
			container.addView(view);
			if (bitmap == null) {
				loadImage();
			} else {
				setImage(bitmap);
			}
		}

		Banner(FeaturedUpcomingCarousel fuc, LayoutInflater layoutInflater, ViewGroup bannerFrame, UpcomingChannel channel) {
			this(fuc, layoutInflater, bannerFrame, channel, null);
		}

		Banner(FeaturedUpcomingCarousel fuc, LayoutInflater layoutInflater, ViewGroup bannerFrame, Banner banner) {
			this(fuc, layoutInflater, bannerFrame, banner.channel, banner.bitmap);
		}

		UpcomingChannel getChannel() {
			return channel;
		}

		View getView() {
			return view;
		}

		void dismiss() {
			dismiss(false);
		}

		/**
		 * Synchronized with setImage, so an image cannot be applied while the banner is being torn
		 * down. With keepBitmap the bitmap stays, so a copy made in onStart can reuse it.
		 */
		synchronized void dismiss(boolean keepBitmap) {
			imageLoader.removeAllRequests();
			view.setVisibility(View.GONE);
			container.removeView(view);
			vaa.clear();
			if (bitmap != null && !keepBitmap) {
				imageView.setImageDrawable(null);
				bitmap = null;
			}
			fuc = null;
		}

		private void initView(View view, UpcomingChannel channel) {
			view.setVisibility(View.GONE);
			View videoActionBanner = view.findViewById(R.id.videoActionBanner);
			TextView textViewTitle = (TextView) view.findViewById(R.id.textview_title);
			TextView textViewSecondLine = (TextView) view.findViewById(R.id.textview_second_line);
			videoActionBanner.setBackgroundResource(R.drawable.bg_carousel_labels_normal);
			textViewTitle.setText(channel.getTitle());
			textViewSecondLine.setText(Util.getFriendlyTimeForUpcomingBroadcast(channel.getDate(), view.getContext()));
			initButtons(view, channel);
		}

		private void initButtons(View view, UpcomingChannel channel) {
			Button buttonRemind = (Button) view.findViewById(R.id.button_remind_me);
			Button buttonCancel = (Button) view.findViewById(R.id.button_cancel_remind_me);
			buttonRemind.setBackgroundResource(R.color.btn_bg_featured_upcoming_banner);
			buttonCancel.setBackgroundResource(R.color.btn_bg_featured_upcoming_banner);
			View buttonShare = view.findViewById(R.id.buttonShare);
			buttonShare.setVisibility(View.GONE);
			// The reminder controller reports to the fragment, which acts as its
			// RemindControllerParent.
			remindController = new RemindController(fuc, buttonRemind, buttonCancel);
			remindController.setEvent(channel);
	
			FUCTouchHandler touchHandler = new FUCTouchHandler(fuc.autoAdvancer);
			buttonRemind.setOnTouchListener(touchHandler);
			buttonCancel.setOnTouchListener(touchHandler);
			
			long eventId = channel.getId();
			vaa = new VisibilityAlternatingAdapter(
					ProviderConsts.CONTENT_URI, ProviderConsts.ContentType.attended, 
					view.getContext(), buttonCancel, buttonRemind, eventId, remindController);
		}

		void showAt(float x) {
			view.setVisibility(View.VISIBLE);
			view.setX(x);
		}
		
		boolean hasImage() {
			return bitmap != null;
		}

		boolean visible() {
			return view.getVisibility() == View.VISIBLE;
		}
		
		float getX() {
			return view.getX();
		}

		void hide() {
			view.setVisibility(View.GONE);
		}

		private void loadImage() {
			ULog.v(TAG, "download banner: channel: %s %s %s %s", channel.getId(), channel.getChannelTitle(), channel.getThumbnailUrl(), channel.getFeaturedChannelImageUrl());
			String url = channel.getFeaturedChannelImageUrl();
			// A bitmap returned at once is passed through onImageLoaded, so it is applied by the
			// posted runnable like any later result.
			final Bitmap image = imageLoader.getImage(url);
			if (image != null) {
				imageLoader.onImageLoaded(url, image);
			}
		}

		void setImage(String url, Bitmap bitmap) {
			ULog.v(TAG, "setChannelImage: %s %s", url, bitmap.hashCode());
			// Results for any other URL are ignored.
			if (url.equals(channel.getFeaturedChannelImageUrl())) {
				setImage(bitmap);
			}
		}
		
		private synchronized void setImage(Bitmap bitmap) {
			if (fuc != null) {
				// Only the first bitmap is kept; later deliveries for the same banner are dropped.
				if (this.bitmap == null) {
					this.bitmap = bitmap;
					imageView.setImageBitmap(bitmap);
					// This is where an auto advance that was waiting for this image is resumed.
					if (fuc.autoAdvancePending) {
						fuc.autoChangePosition();
					}
				}
			}
		}
	}

	@Override
	public void doLogin() {
		// Called by the reminder controller when setting a reminder needs the user to sign in.
		LoginFragment.showInstance(((FragmentActivity) getActivity()).getSupportFragmentManager(), getContext().getString(R.string.tbl_logindlg_usermessage_sign_in_to_set_reminder));
	}

	@Override
	public StartStopTask getAutoAdvancer() {
		return autoAdvancer;
	}
	
	final class FeaturedUpcomingLoaderCallbacks implements
			LoaderManager.LoaderCallbacks<ChannelList> {
		
		@Override
		public Loader<ChannelList> onCreateLoader(int id, Bundle args) {
			return new FeaturedUpcomingLoader(getActivity(), getSession());
		}

		@Override
		public void onLoadFinished(Loader<ChannelList> loader,
				ChannelList channelList) {
		    // The list is dereferenced here, so the loader must not deliver null.
		    ULog.i(TAG, "FeaturedUpcomingLoaderCallbacks onLoadFinished: " + channelList.getChannels().size());
			setChannels(channelList);
		}

		@Override
		public void onLoaderReset(Loader<ChannelList> loader) {
		}
	}
}
