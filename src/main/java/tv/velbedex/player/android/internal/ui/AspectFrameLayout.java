/*
 * Measures a FrameLayout so that its content area, the space inside the padding, keeps a
 * width-to-height ratio taken from XML attributes or set through setAspectRatio. The ratio lives
 * in one field: a positive value reshapes the measure specs before the frame measures its
 * children, while reset or a zero ratio passes the parent's specs through untouched.
 */
package tv.velbedex.player.android.internal.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.player.R;

/**
 * FrameLayout that keeps its content at a fixed aspect ratio.
 */
public class AspectFrameLayout extends FrameLayout {
	private static final Logger logger = LoggerFactory.getLogger(AspectFrameLayout.class);

	/**
	 * Width divided by height; zero or below means no constraint, and -1.0 is the unset state that
	 * reset restores.
	 */
	private double mTargetAspect = -1.0;

	public AspectFrameLayout(final Context context) {
		super(context);
		init(context, null);
	}

	public AspectFrameLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public AspectFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	@TargetApi(21)
	public AspectFrameLayout(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init(context, attrs);
	}

	private void init(final Context context, final AttributeSet attrs) {
		final TypedArray styleFeatures = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AspectFrameLayout, 0, 0);
		final int widthRatio = styleFeatures.getInt(R.styleable.AspectFrameLayout_width_ratio, 1);
		final int heightRatio = styleFeatures.getInt(R.styleable.AspectFrameLayout_height_ratio, 1);
		// The ratio is applied only when at least one attribute is present, and a missing side
		// defaults to 1, so width_ratio=4 alone gives 4.0.
		if (styleFeatures.hasValue(R.styleable.AspectFrameLayout_width_ratio) || styleFeatures.hasValue(R.styleable.AspectFrameLayout_height_ratio)) {
			setAspectRatio((double) widthRatio / (double) heightRatio);
		}
		// A TypedArray must be recycled once its values have been read.
		styleFeatures.recycle();
	}

	public void setAspectRatio(final double aspectRatio) {
		// Negative ratios are rejected; zero is accepted and, like reset, leaves measurement
		// unchanged.
		if (aspectRatio < 0) {
			throw new IllegalArgumentException();
		}
		applyAspectRatio(aspectRatio);
	}
	
	public void reset() {
		applyAspectRatio(-1.0);
	}

	private void applyAspectRatio(final double aspectRatio) {
		// Layout is requested only on a real change, so setting the same ratio again does not
		// trigger another pass.
		if (mTargetAspect != aspectRatio) {
			mTargetAspect = aspectRatio;
			requestLayout();
		}
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mTargetAspect > 0) {
			int initialWidth = MeasureSpec.getSize(widthMeasureSpec);
			int initialHeight = MeasureSpec.getSize(heightMeasureSpec);

			// padding
			int horizontalPadding = getPaddingLeft() + getPaddingRight();
			int verticalPadding = getPaddingTop() + getPaddingBottom();
			initialWidth -= horizontalPadding;
			initialHeight -= verticalPadding;

			// For a 16:9 target in a 1000x1000 content area, viewAspectRatio is 1.0 and
			// aspectDifference is about 0.78, so the height branch gives 562 and the frame is
			// measured at 1000x562 plus padding.
			final double viewAspectRatio = (double)initialWidth / initialHeight;
			final double aspectDifference = mTargetAspect / viewAspectRatio - 1;

			// Within 1% the incoming specs are passed on unchanged, so differences at the rounding
			// level cause no resize.
			if (Math.abs(aspectDifference) >= 0.01) {
				if (aspectDifference > 0) {
					// limited by narrow width; restrict height
					initialHeight = (int) (initialWidth / mTargetAspect);
				} else {
					// limited by short height; restrict width
					initialWidth = (int) (initialHeight * mTargetAspect);
				}
				// Padding is added back because the specs describe the whole view, and EXACTLY
				// forces that size whatever mode the parent gave.
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(initialWidth + horizontalPadding, MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(initialHeight + verticalPadding, MeasureSpec.EXACTLY);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
