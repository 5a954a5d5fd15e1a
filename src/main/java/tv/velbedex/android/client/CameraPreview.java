/*
 * Shows the camera preview on a surface view and starts recorder setup once the surface exists.
 * setRecorderCamera and setRecorderController must be called before the surface is created. At
 * that point surfaceCreated wraps the holder in a SurfaceAdapter, has the controller set up the
 * camera and start the preview, then applies a device-specific fix on the camera. When the
 * hardware reports autofocus, tapping the view triggers a focus.
 */
package tv.velbedex.android.client;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import tv.velbedex.android.client.camera.RecorderCamera;
import tv.velbedex.android.client.camera.RecorderCameraBase;
import tv.velbedex.android.client.camera.SurfaceAdapter;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, ICameraPreview{
	
	private SurfaceHolder          mHolder;
	private RecorderController     recorderController;
	private RecorderCamera         camera;
	
	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
        init();
	}

	@SuppressWarnings("deprecation")
	private void init(){
        setFocusable(true);
        mHolder = getHolder();
        mHolder.addCallback(this);
        handleOldApiSurface(mHolder);
	}
	
	// Pre-Honeycomb devices need the push-buffers surface type.
	private void handleOldApiSurface(SurfaceHolder holder){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
	}
	
	/**
	 * The argument is cast to RecorderCamera, so passing any other RecorderCameraBase subtype
	 * throws ClassCastException.
	 */
	@Override
	public void setRecorderCamera(RecorderCameraBase camera){
		this.camera = (RecorderCamera)camera;
        if(HWDep.hasAutoFocus()){
            setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				camera.autoFocusFB();
			}
		});
        }
	}
	
	@Override
	public void setRecorderController(RecorderController recorderController){
		this.recorderController = recorderController;
	}
	

	/**
	 * Detaches this view from the holder so no more surface events reach it, and leaves the holder
	 * field null.
	 */
	@Override
	public void release(){
		mHolder.removeCallback(this);
		mHolder = null;
	}
	
	/**
	 * Needs the controller and camera fields to be set already; otherwise these calls throw
	 * NullPointerException.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		SurfaceAdapter surfaceAdapter = new SurfaceAdapter(holder);
		recorderController.setupCamera(surfaceAdapter);
		recorderController.startPreview();
		camera.motorolaAtrixFix();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}
}
