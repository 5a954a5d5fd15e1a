/*
 * Image view that keeps its measured height in a fixed proportion to the width its parent settles
 * on. The ratio is read once from layout attributes in the constructor.
 */
package tv.velbedex.android.hector.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import tv.velbedex.android.hector.R;

public class AspectImageView extends ImageView {

	private int widthRatio;
	private int heightRatio;

	public AspectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ht_AspectImageView, 0, 0);

		widthRatio = a.getInt(R.styleable.ht_AspectImageView_ht_width_ratio, 1);

		heightRatio = a.getInt(R.styleable.ht_AspectImageView_ht_height_ratio, 1);

		// The styled attribute array must be recycled once both ratios are read.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMesaureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMesaureSpec, heightMeasureSpec);

		int width = getMeasuredWidth();
		// Height is width scaled by heightRatio/widthRatio in integer arithmetic, e.g. ratio 16:9
		// at width 320 gives 9*320/16 = 180. Both ratios default to 1, giving a square.
		int height = (heightRatio * width) / widthRatio;

		setMeasuredDimension(width, height);
	}
}
