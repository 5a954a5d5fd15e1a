/*
 * Hosts a camera preview view inside an aspect-ratio frame. inflate picks the GL or native layout,
 * attaches it to this frame and keeps the view with id camerapreview as the ICameraPreview.
 * setListener passes the listener on and, when autofocus was requested, turns taps on the frame
 * into onAutoFocus calls; release detaches and frees the preview. inflate must run before
 * setListener, getPreview or release, since each of them uses the inflated preview.
 */
package velbedex.bc.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import tv.velbedex.player.android.internal.ui.AspectFrameLayout;

import tv.velbedex.broadcaster.R;

public class CameraPreview extends AspectFrameLayout {

	private ICameraPreview preview;
	private boolean hasAutoFocus;

	public CameraPreview(Context context) {
		super(context);
	}

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void inflate(boolean glPreview, boolean hasAutoFocus) {
		final int layoutId;

		if (glPreview) {
			layoutId = R.layout.camerapreview_gl;
		} else {
			layoutId = R.layout.camerapreview_native;
		}

		// The cast requires the view with id camerapreview in both layouts to implement
		// ICameraPreview.
		preview = (ICameraPreview) LayoutInflater.from(getContext()).inflate(layoutId, this, true).findViewById(R.id.camerapreview);
		this.hasAutoFocus = hasAutoFocus;
	}
	
	public void setListener(final PreviewListener listener) {
		preview.setListener(listener);
		if(null != listener) {
			if(hasAutoFocus) {
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onAutoFocus();
					}
				});
			}
		} else {
			setOnClickListener(null);
		}
	}

	public ICameraPreview getPreview() {
		return preview;
	}

	public void release() {
		preview.setListener(null);
		preview.release();
		reset();
		removeAllViews();
	}
	
}
