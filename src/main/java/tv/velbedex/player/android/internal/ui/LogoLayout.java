/*
 * Positions ImageView children itself instead of using RelativeLayout rules, scaling each image
 * and its margin by the size of this view relative to the display. A hierarchy listener registers
 * each added child in a map keyed by view id. Each entry holds the source size, alignment and
 * margin, plus the computed scaled size and top-left offset. Setters change those inputs and call
 * applyChanges, which recomputes every offset from the last measured size. onSizeChanged
 * recomputes them for a new size, and onLayout then places each visible child at its stored
 * rectangle.
 */
package tv.velbedex.player.android.internal.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Preconditions;

public class LogoLayout extends RelativeLayout implements ViewGroup.OnHierarchyChangeListener {
	static final private Logger logger = LoggerFactory.getLogger(LogoLayout.class);

	/**
	 * Insertion-ordered; entries exist only for children added while the listener was set, so each
	 * logoId given to the public methods must be the id of such a child.
	 */
	private LinkedHashMap<Integer, Logo> logos = new LinkedHashMap<Integer, Logo>();

	public LogoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor no listener is set, so the map stays empty there.
		if (!isInEditMode())
			setOnHierarchyChangeListener(this);
    }

	public void toggleLogo(int logoId, boolean visibility) {
		// Children set to GONE are skipped by onLayout and keep their last bounds.
		logos.get(logoId).image.setVisibility(visibility ? View.VISIBLE : View.GONE);
		applyChanges();
	}

	public void alignLogo(int logoId, int horizontalAlign, int verticalAlign, int margin) {
		checkAlignArguments(horizontalAlign, verticalAlign, margin);
		Logo logo = logos.get(logoId);
		// Start and end are resolved to left or right here, so the offset code only has to handle
		// left, center and right.
		logo.horizontalAlign = getDerivedHorizontalAlign(horizontalAlign);
		logo.verticalAlign = verticalAlign;
		logo.margin = margin;
		applyChanges();
	}

	private void checkAlignArguments(int horizontalAlign, int verticalAlign, int margin) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Preconditions.checkArgument(horizontalAlign == ALIGN_PARENT_LEFT || horizontalAlign == CENTER_HORIZONTAL || horizontalAlign == ALIGN_PARENT_RIGHT || horizontalAlign == ALIGN_PARENT_START || horizontalAlign == ALIGN_PARENT_END);
		} else {
			Preconditions.checkArgument(horizontalAlign == ALIGN_PARENT_LEFT || horizontalAlign == CENTER_HORIZONTAL || horizontalAlign == ALIGN_PARENT_RIGHT);
		}

		Preconditions.checkArgument(verticalAlign == ALIGN_PARENT_TOP || verticalAlign == CENTER_VERTICAL || verticalAlign == ALIGN_PARENT_BOTTOM);

		Preconditions.checkArgument(margin >= 0);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private int getDerivedHorizontalAlign(int horizontalAlign) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// The direction is read from the resource configuration, not from this view's own
			// resolved layout direction.
			final int direction = getContext().getResources().getConfiguration().getLayoutDirection();
			boolean isRTL = direction == View.LAYOUT_DIRECTION_RTL;
			switch (horizontalAlign) {
			case ALIGN_PARENT_START:
				horizontalAlign = isRTL ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT;
				break;
			case ALIGN_PARENT_END:
				horizontalAlign = isRTL ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT;
				break;
			}
		}
		return horizontalAlign;
	}

	public void setLogoImage(int logoId, Bitmap logoBitmap) {
		Preconditions.checkNotNull(logoBitmap);
		Logo logo = logos.get(logoId);
		logo.image.setImageBitmap(logoBitmap);
		logo.width = logoBitmap.getWidth();
		logo.height = logoBitmap.getHeight();
		applyChanges();
	}

	private void applyChanges() {
		// Before the first measure pass the measured size is zero; onSizeChanged recomputes with
		// the real size once it is known.
		updateLayout(getMeasuredWidth(), getMeasuredHeight());
		requestLayout();
	}

	public void setOnLogoClickListener(int logoId, OnClickListener clickListener) {
		logos.get(logoId).image.setOnClickListener(clickListener);
	}

	@Override
	public void onChildViewAdded(View parent, View child) {
		Preconditions.checkArgument(parent == this);
		// Every child must be an ImageView, or this precondition fails.
		Preconditions.checkArgument(child instanceof ImageView);
		ImageView imageView = (ImageView) child;
		Logo logo = new Logo(imageView);
		logos.put(child.getId(), logo);

		// Without a drawable the size stays 0 until setLogoImage supplies a bitmap, so until then
		// the logo is laid out with zero size.
		if (imageView.getDrawable() != null) {
			logo.width = imageView.getDrawable().getIntrinsicWidth();
			logo.height = imageView.getDrawable().getIntrinsicHeight();
		}
	}

	@Override
	public void onChildViewRemoved(View parent, View child) {
		if (parent == this)
			logos.remove(child.getId());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateLayout(w, h);
	}

	private void updateLayout(int width, int height) {
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		final boolean isPortrait = dm.widthPixels < dm.heightPixels;
		// displayWidth is the longer screen side and displayHeight the shorter, whatever the
		// current orientation.
		final int displayWidth = isPortrait ? dm.heightPixels : dm.widthPixels;
		final int displayHeight = isPortrait ? dm.widthPixels : dm.heightPixels;
		final float scaleWidth = width / (float) displayWidth;
		final float scaleHeight = height / (float) displayHeight;

		// Linear scale derived from the area ratio of the view and the display
		final float totalScale = (float) Math.sqrt(width * height / (float) (dm.widthPixels * dm.heightPixels));

		for (Logo logo : logos.values()) {
			// Base scale
			logo.scaledWidth = (int) (logo.width * totalScale);
			logo.scaledHeight = (int) (logo.height * totalScale);

			// Viewport scale ratio relative to the screen size
			logo.scaledHorizontalMargin = (int) (logo.margin * scaleWidth);
			// Margins scale per axis instead: with that view, both factors are 0.5, so a margin of
			// 48 becomes 24, and a bottom-right logo gets left 960-24-100=836 and top
			// 540-24-50=466.
			logo.scaledVerticalMargin = (int) (logo.margin * scaleHeight);

			logo.left = calculateHorizontalLogoOffset(logo, width);
			logo.top = calculateVerticalLogoOffset(logo, height);
		}
	}

	private int calculateHorizontalLogoOffset(Logo logo, int maxWidth) {
		switch (logo.horizontalAlign) {
		case ALIGN_PARENT_LEFT:
			return logo.scaledHorizontalMargin;
		case CENTER_HORIZONTAL:
			return (maxWidth - logo.scaledWidth) / 2;
		case ALIGN_PARENT_RIGHT:
		// Any value other than left or center, including unexpected ones, is treated as right.
		default:
			return maxWidth - logo.scaledHorizontalMargin - logo.scaledWidth;
		}
	}

	private int calculateVerticalLogoOffset(Logo logo, int maxHeight) {
		switch (logo.verticalAlign) {
		case ALIGN_PARENT_BOTTOM:
			return maxHeight - logo.scaledVerticalMargin - logo.scaledHeight;
		case CENTER_VERTICAL:
			return (maxHeight - logo.scaledHeight) / 2;
		case ALIGN_PARENT_TOP:
		// Any value other than bottom or center is treated as top.
		default:
			return logo.scaledVerticalMargin;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// super.onLayout is not called, so RelativeLayout rules from XML have no effect and each
		// child gets exactly its stored rectangle.
		for (Logo logo : logos.values()) {
			if (logo.image.getVisibility() != View.GONE) {
				int logoLeft = logo.left;
				int logoTop = logo.top;
				int logoRight = logoLeft + logo.scaledWidth;
				int logoBottom = logoTop + logo.scaledHeight;

				logo.image.layout(logoLeft, logoTop, logoRight, logoBottom);
			}
		}
	}

	/**
	 * Per-child record: width and height are the unscaled source size, margin and the two
	 * alignments are inputs from alignLogo, and the scaled fields with left and top are outputs of
	 * updateLayout.
	 */
	static class Logo {
		final ImageView image;

		int width;
		int height;
		int scaledWidth;
		int scaledHeight;
		int margin;
		int scaledHorizontalMargin;
		int scaledVerticalMargin;
		int horizontalAlign;
		int verticalAlign;
		int left;
		int top;
		
		Logo(ImageView imageView) {
			image = imageView;
		}
	}
}
