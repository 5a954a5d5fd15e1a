package tv.velbedex.adaptv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface the AdapTV ad video is drawn on. It counts as loaded while its surface exists, and
 * tells its listener each time the surface is created.
 */
public class AdView extends SurfaceView implements SurfaceHolder.Callback {

	public interface OnAdViewCreatedListener {
		void onAdViewCreated(AdView view);
	}

	private OnAdViewCreatedListener listener;
	private boolean loaded;

	public AdView(Context context) {
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getHolder().addCallback(this);
	}

	public void setOnAdViewCreatedListener(OnAdViewCreatedListener listener) {
		this.listener = listener;
	}

	public void removeOnAdViewCreatedListener() {
		listener = null;
	}

	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		loaded = true;
		if (listener != null) {
			listener.onAdViewCreated(this);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		loaded = false;
	}
}
