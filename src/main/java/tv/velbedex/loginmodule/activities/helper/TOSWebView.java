/*
 * Extends WebView to restore a scroll position given as a fraction of content height and to run a
 * read action when the bottom is reached. The restore and the bottom check both happen in onDraw
 * after content exists.
 */
package tv.velbedex.loginmodule.activities.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;

public class TOSWebView extends WebView {

	Runnable readAction = null;
	boolean scroll = false;
	float scrollPosition = 0;

	public TOSWebView(Context context) {
		super(context);
	}

	public TOSWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TOSWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setReadAction(Runnable action) {
		readAction = action;
	}

	public Runnable getReadAction(){
		return readAction;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Until content has height nothing is done, so a pending scroll waits for a later draw.
		if(getContentHeight() == 0) return;
		if(scroll) {
			// getContentHeight is in CSS pixels, hence the density factor: position 0.5, density
			// 2, content 1000 gives y = 1000.
			scrollTo(getScrollX(), (int)(scrollPosition * getResources().getDisplayMetrics().density * getContentHeight()));
			scroll = false;
		} else if(getScrollY() + getHeight() >= (int)(getContentHeight() * getResources().getDisplayMetrics().density) * 0.99f && readAction != null) {
			readAction.run();
		}
	}

	/**
	 * Only stores the position; onDraw applies it on the next draw.
	 */
	public void setScroll(float position) {
		scrollPosition = position;
		scroll = true;
	}

	public float getScroll() {
		// Inverse of the onDraw mapping: scrollY 1000, content 1000, density 2 gives 0.5; it is 0
		// when there is no content yet.
		return ((getContentHeight() == 0 ? 0.0f : (float)getScrollY() / getContentHeight()) / getResources().getDisplayMetrics().density);
	}

}
