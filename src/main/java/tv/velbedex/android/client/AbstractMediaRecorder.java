/*
 * Base for camera-backed video recorders, keeping at most one live instance at a time through a
 * static reference set in the constructor and cleared in destruct. Subclasses supply preview,
 * camera, start/stop and audio operations, and report progress to the Listener through the
 * synchronized dispatch methods. Flash control is shared here and goes through FlashLightHelper on
 * the camera the subclass returns, only when the subclass says flash is supported. A new recorder
 * can be built only after destruct has been called on the previous one.
 */
package tv.velbedex.android.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.velbedex.helper.VelbedexCamera;

/**
 * Only one MediaRecorder instance is allowed!!
 */
public abstract class AbstractMediaRecorder implements MediaRecorder.OnErrorListener {
    
    private static final Logger logger = LoggerFactory.getLogger(AbstractMediaRecorder.class);

    /**
     * The live recorder, non-null from construction until destruct and read through getInstance.
     */
    private static AbstractMediaRecorder instance = null;

//--------------relations----------------------
    
    protected Context context;
    
    protected Listener listener;

//--------------states----------------------

    /** current android sdk version */
    protected int mSdkVersion;

    /** data directory from {@link PackageManager#getApplicationInfo(String, int)} */
    protected String mDataDir;
    
    private VelbedexCamera.CameraType cameraType;
	/**
	 * Set by destruct and never reset, so a destructed instance stays unusable.
	 */
	protected boolean destructed;

//--------------construction and destruction--------------------------------------------
    
    /**
     * Use this constructor to initialize super class.
     */
    public AbstractMediaRecorder(Context context, Listener listener,
			VelbedexCamera.CameraType cameraType) {
        
        // Creating a second recorder before destruct on the first fails here.
        if (instance != null) {
            throw new IllegalStateException("*MediaRecorder was not released!");
        }
        
        instance = this;
        
        this.context = context;
        
        // --- get sdk version 
        mSdkVersion = Build.VERSION.SDK_INT;
        //---- get data directory for the application
        try {
			// The lookup uses this app's own package name; a NameNotFoundException is rethrown
			// unchecked.
			mDataDir =  context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		
		this.listener = listener;
		this.cameraType = cameraType;
    }
    
	protected Context getContext() {
		return context;
	}
	
	protected static AbstractMediaRecorder getInstance() {
		return instance;
	}

    /**
     * Once destruct() was called, this instance could never be reused.
     */
    public synchronized void destruct(){
        logger.debug("AbstractMediaRecorder::destruct!!!");
        
        // A second destruct is not rejected: the exception is thrown and caught at once only to
        // log it with a stack trace, and clearing continues.
        if (destructed) {
        	IllegalStateException e = new IllegalStateException("Already destructed!");
        	try {
        		throw e;
        	} catch (IllegalStateException e1) {
        		logger.error("", e);
        	}
        }
        
        destructed = true;
        
        // Clearing the static reference lets the next recorder be constructed, and dropping the
        // listener silences later dispatches.
        instance = null;
        listener = null;
        context = null;
        cameraType = null;
    }

	/**
	 * Synchronized with destruct, so a dispatch either runs before the listener is cleared or sees
	 * null and does nothing.
	 */
	protected synchronized void dispatchPrepareError() {
		if (listener != null) {
			
			listener.onPrepareError();
			
		}
	}

	protected synchronized void dispatchRecorderReady() {
		
		if (listener != null) {
			
			listener.onRecorderReady();
			
		}
		
	}
	
//--------------operations--------------------------------------------
        
    public abstract MediaRecorderResolution getResolution();
    
    public abstract List<Pair<Integer, Integer>> getSupportedPreviewSizes();

	protected abstract void initCamera(Object previewCallback,
			Object params);

	protected abstract boolean startPreview(SurfaceHolder holder);

	protected abstract void stopPreview();
	
	protected abstract void releaseCamera();
	
	public abstract void setNetworkType(int connectionType);

	public abstract void stop();

	public abstract void start();

	public abstract SurfaceView createSurfaceView();

	public abstract boolean supportsFlash();

	public abstract boolean isMuted();

	public abstract void muteAudio(boolean mute);
	
	public abstract boolean canSwitchCamera();
	
	public abstract boolean canStartAutofocus();

	protected abstract Camera getCamera();
	
	public void setFlashMode(boolean torch) {
		
		// Without flash support the camera parameters are left untouched.
		if (supportsFlash()) {
			FlashLightHelper.setFlashMode(getCamera(), torch);
		}
	}

	public final boolean isFlashOn() {
		
		// Reports false whenever flash is unsupported, without touching the camera.
		return supportsFlash() ? FlashLightHelper.isFlashOn(getCamera()) : false;
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		
		// recorder errors are intentionally ignored
	}

	/**
	 * Receives recorder and preview state events.
	 */
	public interface Listener {

		void onPrepareError();

		void onRecorderReady();
		
		/**
		 * 
		 * @param isPreviewReleased
		 * parameter is true if the preview was stopped
		 */
		void onPreviewStateChanged(boolean isPreviewReleased);

		void canSetFlash(boolean val);
	}

	public VelbedexCamera.CameraType getCameraType() {
		return cameraType;
	}

	public void continueRecord() {
		
		
	}
	
}
