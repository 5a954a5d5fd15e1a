/*
 * Camera preview surface that, when the device supports autofocus, starts a focus run on each tap
 * through the attached HQMediaRecorder. The autoFocusing flag keeps taps from starting overlapping
 * runs: the click sets it, and autoFocusCB clears it through autoFocusFinished when the camera
 * reports that the run is over.
 */
package tv.velbedex.android.client;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class HQCameraPreview extends SurfaceView {

    private static final String TAG = "hqcampreview";

    private SurfaceHolder mHolder;
    HQMediaRecorder velbedexRecorder;

    /**
     * True from the tap that starts focusing until autoFocusFinished runs; the click listener and
     * autoFocusCB both use it.
     */
    boolean autoFocusing = false;

    public HQCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setFocusable(true);
        
        mHolder = getHolder();
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        if (HWDep.isAutoFocusSupported()) {
            setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // setNativeMediaRecorder must have been called before the first tap, since
                    // velbedexRecorder is read here without a null check.
                    if (!autoFocusing && velbedexRecorder.canStartAutofocus()) {
                        Log.i("CameraPreview", "Autofocusing started.");
                        autoFocusing = true;
                        velbedexRecorder.autoFocus();
                    }
                }
            });
        }
    }
    
    public void setNativeMediaRecorder(HQMediaRecorder hqMediaRecorder) {
        velbedexRecorder = hqMediaRecorder;
    }
    
    public void addCallback(SurfaceHolder.Callback c) {
        mHolder.addCallback(c);
    }

    public Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback(){

        @Override
        public void onAutoFocus(boolean success, Camera cam) {
            autoFocusFinished();
        }        
    };
    
    public void autoFocusFinished() {
        autoFocusing = false;
        Log.i("CameraPreview", "Autofocusing finished.");
    }
}
