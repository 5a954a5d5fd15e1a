/*
 * Shows the camera preview on a SurfaceView. init registers this object as its holder's callback,
 * and when the surface is created it wraps the holder in a SurfaceAdapter and hands it to the
 * listener. setListener must be called before the surface exists, because surfaceCreated calls the
 * listener without a null check. release unregisters the callback and drops the holder. Resolution
 * and recording calls have no effect here.
 */
package velbedex.bc.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import velbedex.bc.encode.video.VideoResolution;

public class NativePreview extends SurfaceView implements SurfaceHolder.Callback, ICameraPreview {

	private SurfaceHolder mHolder;
	private PreviewListener listener;

	public NativePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setFocusable(true);
		mHolder = getHolder();
		mHolder.addCallback(this);
	}

	@Override
	public void setResolution(VideoResolution previewResolution, VideoResolution encodedResolution) {
		// TODO: Do something with this.
	}

	@Override
	public void setListener(PreviewListener listener) {
		this.listener = listener;
	}

	@Override
	public void release() {
		mHolder.removeCallback(this);
		mHolder = null;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		SurfaceAdapter adapter = new SurfaceAdapter(holder);
		listener.onSurfaceCreated(adapter);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void startRecording() {
	}

	@Override
	public void stopRecording() {
	}

}
