/*
 * Row view for one channel: shows its title and fades a newly loaded thumbnail in over 250 ms,
 * using an alpha animator created after inflation.
 */
package tv.velbedex.list.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.TextView;

import tv.velbedex.list.dataset.Ustreamer;
import tv.velbedex.velbedex.R;

public class UstreamerItemView extends ItemView<Ustreamer> {    
	private TextView title;
    private ObjectAnimator thumbnailAnim;

	public UstreamerItemView(Context context) {
		super(context);
	}
	
	public UstreamerItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		title = (TextView) findViewById(R.id.title);
		
		// The guard keeps a single animator per view even if inflation finishes again.
		if (thumbnailAnim == null) {
		    thumbnailAnim = ObjectAnimator.ofFloat(getThumbnail(), "alpha", 0f, 1f);
	        thumbnailAnim.setDuration(250);
	    }
	}

	@Override
	protected void updateData(Ustreamer oldData, Ustreamer newData) {
		title.setText(newData.getChannelTitle());
	}
	
	@Override
	public void setPreview(Bitmap previewBitmap, boolean hotswap) {
		// Hotswapped or cleared previews are shown at once, without a fade.
		if (hotswap || previewBitmap == null) {
	        thumbnail.setImageBitmap(previewBitmap);
	    } else {
	    	// fade the new preview in
	    	thumbnail.setAlpha(0.f);
			thumbnail.setImageBitmap(previewBitmap);
            // Animates the thumbnail's alpha from 0 to 1, starting from the 0 set just above.
            thumbnailAnim.start();
    	}
	}
}
