/*
 * Stand-in for the outside library SlidingMenu (package com.slidingmenu.lib, the old package of
 * jfeinstein10's SlidingMenu), which no registry serves. It holds the members the app calls: a
 * menu laid out behind the activity's content, shown by moving the content aside by the menu's
 * width and hidden by moving it back. There is no dragging; the menu opens and closes from code.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnCloseListener {
		void onClose();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout behind;
	private final FrameLayout above;
	private int behindWidth;
	private boolean menuShowing;
	private OnOpenListener openListener;
	private OnOpenedListener openedListener;
	private OnCloseListener closeListener;
	private OnClosedListener closedListener;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind.setVisibility(View.GONE);
	}

	/**
	 * Left menu only.
	 */
	public void setMode(int mode) {
	}

	/**
	 * Touches never drag the content here.
	 */
	public void setTouchModeAbove(int touchMode) {
	}

	public void setFadeDegree(float fadeDegree) {
	}

	public void setBehindWidthRes(int resId) {
		behindWidth = getContext().getResources().getDimensionPixelSize(resId);
		behind.getLayoutParams().width = behindWidth;
	}

	/**
	 * Moves the activity's content into this view, which takes its place; both slide styles
	 * slide the content.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		while (contentParent.getChildCount() > 0) {
			View child = contentParent.getChildAt(0);
			contentParent.removeViewAt(0);
			above.addView(child);
		}
		contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
	}

	public void showMenu(boolean animate) {
		if (!menuShowing) {
			if (openListener != null) {
				openListener.onOpen();
			}
			menuShowing = true;
			behind.setVisibility(View.VISIBLE);
			above.setTranslationX(behindWidth);
			if (openedListener != null) {
				openedListener.onOpened();
			}
		}
	}

	public void showContent(boolean animate) {
		if (menuShowing) {
			if (closeListener != null) {
				closeListener.onClose();
			}
			menuShowing = false;
			above.setTranslationX(0);
			behind.setVisibility(View.GONE);
			if (closedListener != null) {
				closedListener.onClosed();
			}
		}
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (menuShowing) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	/**
	 * How far the content stays in view while the menu shows; the menu here takes its own width.
	 */
	public int getBehindOffset() {
		return getWidth() - behindWidth;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}
}
