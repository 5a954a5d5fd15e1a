/*
 * Emulates a camera with manual exposure controls on top of a plain android.hardware.Camera,
 * keeping its settings in static fields so they outlive any one instance. Setters only stage
 * values. Apply validates the staged values, pushes mParameters to the camera, and on success
 * copies the staged state into the last-successful fields; if the push fails, it restages those
 * fields and rethrows. Initialize builds the fixed option lists, restages the remembered settings
 * and calls Apply, so construction fails if they do not validate. Zoom is simulated: Apply either
 * jumps mCurrentZoom to the target or starts a Handler that steps it toward mTargetZoom.
 */
package com.samsung.camerasdk;

import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Because the fields below are static, every instance in the process shares one emulated state,
 * and a new instance restores that state through Initialize instead of starting fresh.
 */
class DeviceEmulator extends DeviceBase {
    /**
     * Zoom position the emulator moves toward; setZoom and the continuous wide and tele calls
     * write it, and Apply pins it to mCurrentZoom when a running zoom is stopped.
     */
    protected static int            mTargetZoom                 = 0;
    /**
     * Set to 1 by setZoom, to 2 by the continuous wide and tele calls, and to 0 when a zoom is
     * stopped or finished; getOpticalZoomStatus reports idle only for 0.
     */
    protected static int            mZoomType                   = 0;
    /**
     * Zoom position currently reached, 0 to 15; getZoom returns it and each Handler step changes
     * it by one.
     */
    protected static int            mCurrentZoom               	= 0;
    /**
     * Last scene that passed the supported-list check in setSceneMode; checkException requires
     * mCurrentScene to equal it.
     */
    protected static String         mScene                      = "auto";
	/**
	 * Focus area from the last successful Apply; getFocusAreas reports it and Initialize restages
	 * it.
	 */
	protected static Area           mLastSuccessedArea			= new Area(new Rect(-10, -10, 10, 10), 1);
	/**
	 * Focus area staged by setFocusAreas, bounds-checked in checkException before it is committed.
	 */
	protected static Area           mSetArea				    = new Area(new Rect(-10, -10, 10, 10), 1);
    protected static int            mEmulZoom              		= 0;
	protected static String     	mFlashMode					= "off";
	/**
	 * True while a Handler-driven zoom run is scheduled or in progress; Apply uses it to choose
	 * between stopping a run and starting one.
	 */
	protected static boolean   		mIsZooming                  = false;

    /**
     * Values staged by the setters and checked by checkException before Apply copies them into the
     * last-successful fields.
     */
    protected static int 			mCurrentSetIso				= 0;
    protected static int 			mCurrentSetShutter			= 0;
    protected static int 			mCurrentSetAperture			= 0;
    protected static int 			mCurrentSetEv				= 0;
    protected static int 			mCurrentContrast			= 0;
    protected static int 			mCurrentSaturation			= 0;
    protected static int 			mCurrentSharpness			= 0;
    /**
     * Starts empty, so it never matches a valid mode name, and the first setShootingMode call
     * takes the mode-change branch.
     */
    protected static String     	mCurrentShootingMode		= "";
    protected static String 		mCurrentFocusMode			= "auto";
    protected static String 		mCurrentScene				= "auto";
    protected static String 		mCurrentEffect				= "none";
    protected static String 		mCurrentWb					= "auto";

    /**
     * Set by setAperture and cleared by the aperture check, so a staged aperture is validated once
     * per setAperture call; unlike the fields above, each instance has its own.
     */
    boolean              		    mIsApertureSet              = false;

    static long 					mLastUpdateTime				= 0;

    /**
     * Fills mCamera and mParameters only when the base left them null, then runs Initialize, which
     * ends in Apply, so a RuntimeException from that Apply escapes the constructor. The Handler
     * field is created before this body runs and takes the Looper of the constructing thread, so
     * that thread must have one.
     */
    public DeviceEmulator(Camera camera)
    {
        super(camera);

        Log.i("Samsung Camera SDK", "Camera Emulator : DeviceSzEmulator()");

        if(mCamera == null)
            mCamera = camera;

        if(mParameters == null)
            mParameters = mCamera.getParameters();

        Initialize();
    }

    /**
     * Checks the staged aperture only when setAperture ran since the last check, and clears that
     * marker either way; with nothing pending it returns true. In program and s modes only 0
     * passes. In other modes the value must be in the aperture row for the current zoom, and a
     * change from mCurrentAperture sets bit 1 of mChangeStatusFlags.
     */
    private boolean isValidSetValue_Aperture()
    {
        boolean isVaild = true;

        if(mIsApertureSet)
        {
            mIsApertureSet = false;

            if(mCurrentShootingMode.equals("program") || mCurrentShootingMode.equals("s"))
            {
                if(mCurrentSetAperture != 0)
                    isVaild = false;
            }
            else
            {
                if (isValidAperture(mCurrentSetAperture))
                {
                    if (mCurrentSetAperture != mCurrentAperture)
                        mChangeStatusFlags |= 1;
                }
                else
                    isVaild = false;
            }
        }

        return isVaild;
    }

    /**
     * In program and a modes only a staged shutter of 0 passes. In other modes the value must be
     * one of mListShutter, for example -600, and a change from mCurrentShutter sets bit 2 of
     * mChangeStatusFlags.
     */
    private boolean isValidSetValue_Shutter()
    {
        if(mCurrentShootingMode.equals("program") || mCurrentShootingMode.equals("a"))
        {
            if(mCurrentSetShutter == 0)
                return true;
        }
        else {
            int cnt = getSupportedShutterSpeeds().size();

            for (int i = 0; i < cnt; i++) {
                // The Integer from the list is unboxed here, so this compares values, not
                // references.
                if (getSupportedShutterSpeeds().get(i) == mCurrentSetShutter) {
                    if (mCurrentShutter != mCurrentSetShutter)
                        mChangeStatusFlags |= 2;

                    return true;
                }
            }
	    }

        return false;
    }

    private boolean isValidSetValue_ColorEffect()
    {
        return isValidString(getSupportedColorEffects(), getColorEffect());
    }

    /**
     * Contrast, saturation and sharpness all use the fixed range -2 to 2, the same limits
     * Initialize stores in the min and max fields.
     */
    private boolean isValidSetValue_Contrast()
    {
        return (mCurrentContrast >= -2 && mCurrentContrast <= 2);
    }

    private boolean isValidSetValue_ExposureCompensation()
    {
        // Reads the compensation straight from mParameters, because setExposureCompensation writes
        // there instead of to a staged field.
        return (getExposureCompensation() >= getMinExposureCompensation() && getExposureCompensation() <= getMaxExposureCompensation());
    }

    private boolean isValidSetValue_FlashCompensation()
    {
        return (mCurrentFlashEv >= getMinFlashCompensation() && mCurrentFlashEv <= getMaxFlashCompensation());
    }

    private boolean isValidSetValue_FlashMode()
    {
        return isValidString(getSupportedFlashModes(getShootingMode()), mFlashMode);
    }

    private boolean isValidSetValue_FocusMode()
    {
        return isValidString(getSupportedFocusModes(), mCurrentFocusMode);
    }

    /**
     * A nonzero ISO must be in the list for the committed mode, and a change from
     * mLastSuccessedIso sets bit 8 of mChangeStatusFlags. ISO 0, written as auto, passes in every
     * mode except m. The mode test uses the staged mode, while the list is chosen by the committed
     * one.
     */
    private boolean isValidSetValue_Iso()
    {
        if(mCurrentSetIso != 0) {
            int cnt = getSupportedIso().size();

            for (int i = 0; i < cnt; i++) {
                if (getSupportedIso().get(i) == mCurrentSetIso) {
                    if (mLastSuccessedIso != mCurrentSetIso)
                        mChangeStatusFlags |= 8;

                    return true;
                }
            }
        }
        else
        {
            return !mCurrentShootingMode.equals("m");
        }

        return false;
    }

    /**
     * The loop accepts exactly the qualities 0 to 100; for 101 no iteration matches and the result
     * is false.
     */
    private boolean isValidSetValue_JpegQuality()
    {
        boolean isValid = false;

        for(int i = 0; i <= 100; i++)
        {
            if(i == getJpegQuality())
            {
                isValid = true;
                break;
            }
        }

        return isValid;
    }

    private boolean isValidSetValue_MeteringMode()
    {
        return isValidString(getSupportedMeteringModes(), mMetering);
    }

    private boolean isValidSetValue_ShootingMode()
    {
        return isValidString(getSupportedShootingModes(), mCurrentShootingMode);
    }

    /**
     * Size.equals compares width and height, so the committed picture size passes when a supported
     * size has the same dimensions; a null supported list fails.
     */
    private boolean isValidSetValue_PictureSize()
    {
        List<Size> sz = getSupportedPictureSizes();

        if(sz != null)
        {
            int cnt = sz.size();

            for(int i=0; i<cnt; i++)
            {
                if(sz.get(i).equals(getPictureSize()))
                    return true;
            }
        }

        return false;
    }

    /**
     * Reads the range back from mParameters. It passes when the minimum is not negative and the
     * maximum is at least the minimum; the supported ranges are not consulted.
     */
    private boolean isValidSetValue_PreviewFpsRange()
    {
        int[] defaultFps = new int[2];
        getPreviewFpsRange(defaultFps);

        return (defaultFps[0] >= 0 && defaultFps[1] >= defaultFps[0]);
    }

    private boolean isValidSetValue_Saturation()
    {
        return (mCurrentSaturation >= -2 && mCurrentSaturation <= 2);
    }

    private boolean isValidSetValue_Sharpness()
    {
        return (mCurrentSharpness >= -2 && mCurrentSharpness <= 2);
    }

    private boolean isValidSetValue_WB()
    {
        return isValidString(getSupportedWhiteBalance(), mCurrentWb);
    }

    /**
     * Any target from 0 to getMaxZoom, which is 15, passes.
     */
    private boolean isValidSetValue_Zoom()
    {
        return ((mTargetZoom >= 0) && (mTargetZoom <= getMaxZoom()));
    }

    /**
     * Runs the checks in a fixed order, logs only the first failure and returns false; it returns
     * true only when all of them pass. Checks after a failure are skipped, so the shutter and ISO
     * flag bits are set only when everything before them passed, while the aperture check runs
     * first and always clears its pending marker.
     */
    private boolean checkException()
    {
        if (!isValidSetValue_Aperture()) Log.e("Samsung Camera SDK", "Exception : Aperture");
        else if (!isValidSetValue_ColorEffect()) Log.e("Samsung Camera SDK", "Exception : ColorEffect");
        else if (!isValidSetValue_Contrast()) Log.e("Samsung Camera SDK", "Exception : Contrast");
        else if (!isValidSetValue_ExposureCompensation()) Log.e("Samsung Camera SDK", "Exception : ExposureCompensation");
        else if (!isValidSetValue_FlashMode()) Log.e("Samsung Camera SDK", "Exception : FlashMode");
        else if (!isValidSetValue_FocusMode()) Log.e("Samsung Camera SDK", "Exception : FocusMode");
        else if (!isValidSetValue_Iso()) Log.e("Samsung Camera SDK", "Exception : Iso");
        else if (!isValidSetValue_JpegQuality()) Log.e("Samsung Camera SDK", "Exception : JpegQuality");
        else if (!isValidSetValue_MeteringMode()) Log.e("Samsung Camera SDK", "Exception : MeteringMode");
        else if (!isValidSetValue_ShootingMode()) Log.e("Samsung Camera SDK", "Exception : ShootingMode");
        else if (!isValidSetValue_PictureSize()) Log.e("Samsung Camera SDK", "Exception : PictureSize");
        else if (!isValidSetValue_PreviewFpsRange()) Log.e("Samsung Camera SDK", "Exception : PreviewFpsRange");
        else if (!isValidSetValue_Saturation()) Log.e("Samsung Camera SDK", "Exception : Saturation");
        else if (!isValidSetValue_Sharpness()) Log.e("Samsung Camera SDK", "Exception : Sharpness");
        else if (!isValidSetValue_Shutter()) Log.e("Samsung Camera SDK", "Exception : Shutter");
        else if (!isValidSetValue_WB()) Log.e("Samsung Camera SDK", "Exception : WB");
        else if (!isValidSetValue_Zoom()) Log.e("Samsung Camera SDK", "Exception : Zoom");
        else if (!mCurrentScene.equals(mScene)) Log.e("Samsung Camera SDK", "Exception : Scene");
        else if (!isValidSetValue_FlashCompensation()) Log.e("Samsung Camera SDK", "Exception : FlashCompensation");
        else if (mSetArea.rect.left < -1000 || mSetArea.rect.top < -1000 || mSetArea.rect.right > 1000 || mSetArea.rect.bottom > 1000 || mSetArea.rect.left > mSetArea.rect.right || mSetArea.rect.top > mSetArea.rect.bottom)
            Log.e("Samsung Camera SDK", "Exception : FocusArea");
        else
            return true;

        return false;
    }

    /**
     * Commits staged settings in three stages: validate, push and snapshot, then drive the
     * simulated zoom.
     */
    @Override
    public void Apply()
    {
        // If validation fails, nothing reaches the camera, the staged values stay as they are, and
        // the caller gets a RuntimeException.
        if(!checkException())
            throw new RuntimeException("Error in setting parameters");

        try {
            // The staged parameters are pushed first; a RuntimeException here or in the snapshot
            // below triggers the rollback in the catch block.
            mCamera.setParameters(mParameters);

            //현재 상태를 세팅기본값으로 설정
            if (mZoomType == 1) {
                // A direct setZoom takes effect at once: mCurrentZoom jumps to the target and the
                // request is marked done, so the snapshot below records the new position.
                if (mTargetZoom <= 15 && mTargetZoom >= 0)
                    mCurrentZoom = mTargetZoom;
                mZoomType = 0;
            }

            // Copies each staged value into the last-successful fields, which Initialize,
            // getShutterSpeed, getAperture and getFocusAreas read and which the catch block
            // restages.
            mLastSuccessedArea = mSetArea;
            mLastSuccessedIso = getIso();
            mLastSuccessedZoom = getZoom();
            mLastSuccessedSharpness = mCurrentSharpness;
            mLastSuccessedContrast = mCurrentContrast;
            mLastSuccessedSaturation = mCurrentSaturation;
            mLastSuccessedAperture = mCurrentSetAperture;
            mLastSuccessedJpegQuality = getJpegQuality();
            mLastSuccessedEV = getExposureCompensation();
            mLastSuccessedShutter = mCurrentSetShutter;
            mLastSuccessedWb = mCurrentWb;
            mLastSuccessedFlashMode = mFlashMode;
            mLastSuccessedColorEffect = mCurrentEffect;
            mLastSuccessedFocusMode = mCurrentFocusMode;
            mLastSuccessedMeteringMode = mMetering;
            mLastSuccessedShootingMode = getShootingMode();
            getPreviewFpsRange(mLastSuccessedFpsRange);
            mLastSuccessedPictureSize = getPictureSize();
            mLastSuccessedFlashCompensationValue = mCurrentFlashEv;
            mLastSuccessedPreviewFormat = getPreviewFormat();
            mLastSuccessedPictureFormat = mParameters.getPictureFormat();
            mLastSuccessedAutoContrast = getAutoContrast();
            mLastSuccessedFocusArea = getFocusAreas();
            mLastSuccessedSceneMode = mCurrentScene;

        } catch (RuntimeException e) {

            // Restages every last-successful value through the setters. setZoom(mCurrentZoom) aims
            // the zoom at the current position, and setAperture marks the aperture for rechecking
            // on the next Apply.
            setIso(mLastSuccessedIso);
            setZoom(mCurrentZoom);
            setSharpness(mLastSuccessedSharpness);
            setContrast(mLastSuccessedContrast);
            setSaturation(mLastSuccessedSaturation);
            setAperture(mLastSuccessedAperture);
            setJpegQuality(mLastSuccessedJpegQuality);
            setExposureCompensation(mLastSuccessedEV);
            setShutterSpeed(mLastSuccessedShutter);
            setWhiteBalance(mLastSuccessedWb);
            setFlashMode(mLastSuccessedFlashMode);
            setColorEffect(mLastSuccessedColorEffect);
            setFocusMode(mLastSuccessedFocusMode);
            setMeteringMode(mLastSuccessedMeteringMode);
            setShootingMode(mLastSuccessedShootingMode);
            setPreviewFpsRange(mLastSuccessedFpsRange[0], mLastSuccessedFpsRange[1]);
            setPictureSize(mLastSuccessedPictureSize.width, mLastSuccessedPictureSize.height);
            setFlashCompensation(mLastSuccessedFlashCompensationValue);
            setPictureFormat(mLastSuccessedPictureFormat);
            setPreviewFormat(mLastSuccessedPreviewFormat);
            setAutoContrast(mLastSuccessedAutoContrast);
            setFocusAreas(mLastSuccessedFocusArea);
            setSceneMode(mLastSuccessedSceneMode);

            // Pushes the restored parameters; if this push also throws, that exception leaves the
            // method instead of the one below.
            mCamera.setParameters(mParameters);
            throw new RuntimeException("Error in setting parameters");
        }

        // A running zoom with no pending request is halted by pinning the target to the current
        // position, so the next Handler step finds them equal and ends the run. Otherwise any
        // queued step is dropped and a fresh run starts 500 ms later; when target and position
        // already match, that one message just marks the zoom idle.
        if(mIsZooming) {
            if(mZoomType == 0){         // 서서히/즉시 에서.., / 멈춤
                mTargetZoom = getZoom();
                mIsZooming = false;
            }
        }
        else{

            myHandler.removeCallbacksAndMessages(null);
            mIsZooming = true;
            // Example: from position 0 after setOpticalZoomContinuousTele, the first step at 500
            // ms reaches 1 and each later step adds one every 120 ms, so position 15 is reached at
            // 2180 ms and the step at 2300 ms marks the zoom idle.
            myHandler.sendEmptyMessageDelayed(0, 500);
        }
    }

    /**
     * Rebuilds every option list, clearing an existing list first so repeated construction does
     * not duplicate entries. It then sets the fixed limits, restages the remembered settings and
     * commits them with Apply.
     */
    protected void Initialize()
    {
        if(mListShootingMode == null){
            mListShootingMode = new ArrayList<String>();
        }
        else{
            mListShootingMode.clear();
        }
        mListShootingMode.add("program");
        mListShootingMode.add("a");
        mListShootingMode.add("s");
        mListShootingMode.add("m");

        if(mListFlashP == null){
            mListFlashP = new ArrayList<String>();
        }
        else{
            mListFlashP.clear();
        }
        mListFlashP.add("off");
        mListFlashP.add("auto");
        mListFlashP.add("slow");
        mListFlashP.add("fillin");
        mListFlashP.add("red-eye");
        mListFlashP.add("red-eye-fix");

        if(mListFlashA == null){
            mListFlashA = new ArrayList<String>();
        }
        else{
            mListFlashA.clear();
        }
        mListFlashA.add("off");
        mListFlashA.add("slow");
        mListFlashA.add("fillin");

        if(mListFlashS == null){
            mListFlashS = new ArrayList<String>();
        }
        else{
            mListFlashS.clear();
        }
        mListFlashS.add("off");
        mListFlashS.add("fillin");

        if(mListFlashM == null){
            mListFlashM = new ArrayList<String>();
        }
        else{
            mListFlashM.clear();
        }
        mListFlashM.add("off");
        mListFlashM.add("fillin");

        if(mListSceneMode == null){
            mListSceneMode = new ArrayList<String>();
        }
        else{
            mListSceneMode.clear();
        }

        mListSceneMode.add("auto");
        mListSceneMode.add("barcode");
        mListSceneMode.add("beach");
        mListSceneMode.add("candlelight");
        mListSceneMode.add("fireworks");
        mListSceneMode.add("landscape");
        mListSceneMode.add("night");
        mListSceneMode.add("night-portrait");
        mListSceneMode.add("party");
        mListSceneMode.add("portrait");
        mListSceneMode.add("snow");
        mListSceneMode.add("sports");
        mListSceneMode.add("steadyphoto");
        mListSceneMode.add("sunset");
        mListSceneMode.add("theatre");

        if(mListMetering == null){
            mListMetering = new ArrayList<String>();
        }
        else{
            mListMetering.clear();
        }
        mListMetering.add("matrix");
        mListMetering.add("center");
        mListMetering.add("spot");

        if(mListIso == null){
            mListIso = new ArrayList<Integer>();
        }
        else{
            mListIso.clear();
        }
        // ISO 0 is written as auto by setIso; the manual list below leaves it out, so m mode
        // cannot select auto.
        mListIso.add(0);
        mListIso.add(100);
        mListIso.add(200);
        mListIso.add(400);
        mListIso.add(800);
        mListIso.add(1600);
        mListIso.add(3200);

        if(mListIsoManual == null){
            mListIsoManual = new ArrayList<Integer>();
        }
        else{
            mListIsoManual.clear();
        }
        mListIsoManual.add(100);
        mListIsoManual.add(200);
        mListIsoManual.add(400);
        mListIsoManual.add(800);
        mListIsoManual.add(1600);
        mListIsoManual.add(3200);

        if(mListShutter == null){
            mListShutter = new ArrayList<Integer>();
        }
        else{
            mListShutter.clear();
        }

        // Shutter values accepted by the shutter check; s and m modes fall back to -600 from this
        // list when no shutter is set.
        mListShutter.add(160);
        mListShutter.add(130);
        mListShutter.add(100);
        mListShutter.add(80);
        mListShutter.add(60);
        mListShutter.add(50);
        mListShutter.add(40);
        mListShutter.add(32);
        mListShutter.add(25);
        mListShutter.add(20);
        mListShutter.add(16);
        mListShutter.add(13);
        mListShutter.add(10);
        mListShutter.add(8);
        mListShutter.add(6);
        mListShutter.add(-20);
        mListShutter.add(-25);
        mListShutter.add(-30);
        mListShutter.add(-40);
        mListShutter.add(-50);
        mListShutter.add(-60);
        mListShutter.add(-80);
        mListShutter.add(-100);
        mListShutter.add(-130);
        mListShutter.add(-150);
        mListShutter.add(-200);
        mListShutter.add(-250);
        mListShutter.add(-300);
        mListShutter.add(-400);
        mListShutter.add(-500);
        mListShutter.add(-600);
        mListShutter.add(-800);
        mListShutter.add(-1000);
        mListShutter.add(-1250);
        mListShutter.add(-1600);
        mListShutter.add(-2000);
        mListShutter.add(-2500);
        mListShutter.add(-3200);
        mListShutter.add(-4000);
        mListShutter.add(-5000);
        mListShutter.add(-6400);
        mListShutter.add(-8000);
        mListShutter.add(-10000);
        mListShutter.add(-12500);
        mListShutter.add(-16000);
        mListShutter.add(-20000);

        if(mListZoomRatio == null){
            mListZoomRatio = new ArrayList<Integer>();
        }
        else{
            mListZoomRatio.clear();
        }
        // One ratio per zoom position from 0 to 15, matching getMaxZoom and the sixteen rows of
        // the aperture table.
        final int[] ZOOM_RATIOS = { 100, 120, 150, 180, 220, 280, 340, 400, 500, 610, 750, 940, 1140, 1390, 1790, 2100};
        for(int i=0; i<ZOOM_RATIOS.length; i++)
            mListZoomRatio.add(ZOOM_RATIOS[i]);

        // Row i lists the apertures allowed at zoom position i. The first entry of a row is what
        // getApertureOpened returns and the last is the upper clamp in getAperture. Rows get
        // shorter toward the high positions; row 15 holds only four values.
        final int[][] APERTURE_ARRAY_BY_ZOOM = {
                { 28, 32, 35, 40, 45, 50, 56, 63, 71, 80},
                { 29, 33, 37, 41, 46, 52, 58, 65, 73, 83},
                { 30, 34, 38, 43, 48, 54, 61, 68, 76, 86},
                { 32, 36, 40, 45, 50, 56, 63, 71, 80},
                { 34, 38, 42, 47, 53, 59, 67, 75, 84},
                { 36, 40, 45, 50, 56, 63, 71, 80},
                { 38, 42, 47, 53, 59, 66, 75, 84},
                { 39, 43, 49, 54, 61, 69, 77, 86},
                { 40, 45, 51, 57, 64, 72, 80},
                { 42, 48, 53, 60, 67, 75, 84},
                { 45, 50, 56, 63, 71, 79, 89},
                { 48, 54, 60, 68, 76, 85},
                { 51, 57, 64, 72, 81},
                { 55, 62, 69, 77, 87},
                { 58, 67, 74, 84},
                { 59, 69, 75, 85}
        };

        if(mListAperture == null){
            mListAperture = new ArrayList<>();
        }
        else{
            mListAperture.clear();
        }

        for(int i=0; i<APERTURE_ARRAY_BY_ZOOM.length; i++){
            ArrayList<Integer> ap = new ArrayList<Integer>();
            for(int j=0; j<APERTURE_ARRAY_BY_ZOOM[i].length; j++) {
                ap.add(APERTURE_ARRAY_BY_ZOOM[i][j]);
            }
            mListAperture.add(ap);
        }

        if(mListFocus == null){
            mListFocus = new ArrayList<String>();
        }
        else{
            mListFocus.clear();
        }
        mListFocus.add("auto");
        mListFocus.add("macro");
        mListFocus.add("multi");

        if(mListEffect == null){
            mListEffect = new ArrayList<String>();
        }
        else{
            mListEffect.clear();
        }
        mListEffect.add("none");
        mListEffect.add("negative");
        mListEffect.add("mono");
        mListEffect.add("sepia");
        mListEffect.add("antique");
        mListEffect.add("warm");
        mListEffect.add("cold");
        mListEffect.add("point-blue");
        mListEffect.add("point-red");
        mListEffect.add("point-yellow");

        if(mListWB == null){
            mListWB = new ArrayList<String>();
        }
        else{
            mListWB.clear();
        }
        mListWB.add("auto");
        mListWB.add("daylight");
        mListWB.add("cloudy-daylight");
        mListWB.add("fluorescent");
        mListWB.add("warm-fluorescent");
        mListWB.add("incandescent");

        // These limits back the min and max getters; the contrast, saturation and sharpness checks
        // repeat -2 to 2 as literals.
        mMaxOpticalZoom = 15;
        mMaxContrast = 2;
        mMinContrast = -2;
        mMaxSharpness = 2;
        mMinSharpness = -2;
        mMaxSaturation = 2;
        mMinSaturation = -2;
        mIsOisSupported = true;
        mIsFocusAssistLampSupported = true;
        mFlashCompensationStep = 0.5f;
        mMaxFlashCompensationEv = 2;
        mMinFlashCompensationEv = -2;

        set("zoom-lens-status", 0);
        set("flash-standby", "on");
        set("flash-charging", "1");

        // The shooting mode is staged first because it rewrites aperture, shutter and ISO; the
        // calls after it then override shutter and aperture with the remembered values.
        setShootingMode(mShootingMode);
        setShutterSpeed(mLastSuccessedShutter);

        // A remembered aperture that is not valid for the current zoom and mode is replaced by the
        // first entry of the current zoom row.
        if (isValidAperture(mLastSuccessedAperture))
            setAperture(mLastSuccessedAperture);
        else
            setAperture(getApertureOpened());

        setFlashCompensation(mLastSuccessedFlashCompensationValue);
        setWhiteBalance(mLastSuccessedWb);
        setColorEffect(mLastSuccessedColorEffect);
        setContrast(mLastSuccessedContrast);
        setSaturation(mLastSuccessedSaturation);
        setSharpness(mLastSuccessedSharpness);
        setMeteringMode(mMetering);
        setOis(mLastSuccessedOis);
        setFocusAssistLamp(mAfLamp);
        // setZoom with the current position marks a direct request, which Apply completes at once.
        setZoom(mCurrentZoom);
        setSceneMode(mScene);
        setColorEffect(mLastSuccessedColorEffect);

        List<Area> ar = new ArrayList<Area>();
        ar.add(mLastSuccessedArea);
        setFocusAreas(ar);

        setFocusMode(mLastSuccessedFocusMode);

        // ISO comes from the value remembered for m mode or for the other modes, matching the list
        // setIso checks against.
        if(getShootingMode().equals("m"))
            setIso(mIsoManual);
        else
            setIso(mIso);

        setAutoContrast(mAcb);

        // Apply validates everything restaged above, so an invalid remembered value makes
        // construction throw.
        Apply();
    }

    // Steps the emulated zoom one position towards the target every 120 ms
    private Handler myHandler = new Handler() {

        // Handles only message 0. Each message moves mCurrentZoom one step toward mTargetZoom and
        // queues the next one, until the two match. Then it marks the zoom idle and queues nothing
        // more. mTargetZoom is read on every step, so changing it mid-run redirects the run.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                {
                    if (mTargetZoom > mCurrentZoom) {
                        mCurrentZoom = mCurrentZoom + 1;
                    }
                    else if(mTargetZoom < mCurrentZoom)
                    {
                        mCurrentZoom = mCurrentZoom - 1;
                    }
                    else
                    {
                        // Reaching the target ends the run: clearing both flags makes
                        // getOpticalZoomStatus report idle and lets the next Apply schedule a
                        // fresh run.
                        mZoomType = 0;
                        mIsZooming = false;
                        break;
                    }
                    myHandler.sendEmptyMessageDelayed(0, 120);

                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * m mode uses the list without 0, so auto ISO is offered only in the other modes.
     */
    public List<Integer> getSupportedIso()
    {
        return (getShootingMode().equals("m")) ? (mListIsoManual) : (mListIso);
    }

    /**
     * Reads the raw iso parameter: a missing value or auto maps to 0, and anything else goes to
     * Integer.parseInt, which throws NumberFormatException if the value is not numeric.
     */
    public int getIso()
    {
        String iso = get("iso");

        return (iso == null || iso.equals("auto")) ? (0) : (Integer.parseInt(iso));
    }

    /**
     * Always records the request for validation, but writes the iso parameter and the per-mode
     * memory only when the value is in the current mode's list. Example: in m mode, setIso(0)
     * matches nothing, so the parameter stays as it was while mCurrentSetIso becomes 0, and the
     * ISO check then fails in Apply.
     */
    public void setIso(int value)
    {
        mCurrentSetIso = value;
        boolean isValid = false;
        int cnt = getSupportedIso().size();

        for(int i=0; i<cnt; i++)
        {
            if(getSupportedIso().get(i) == value) {
                isValid = true;
                break;
            }
        }

        if(isValid) {
            if (value == 0)
                set("iso", "auto");
            else
                set("iso", Integer.toString(value));

            if (getShootingMode().equals("m"))
                mIsoManual = value;
            else
                mIso = value;
        }
    }

    public List<String> getSupportedMeteringModes()
    {
        return mListMetering;
    }

    public void setMeteringMode(String metering)
    {
        mMetering = metering;
    }

    public List<Integer> getSupportedShutterSpeeds()
    {
        return mListShutter;
    }

    /**
     * Returns the last committed shutter, not the one staged by setShutterSpeed.
     */
    public int getShutterSpeed()
    {
        return mLastSuccessedShutter;
    }

    public void setShutterSpeed(int time)
    {
        mCurrentSetShutter = time;
    }

    public List<Integer> getSupportedApertures()
    {
        return getSupportedApertures(getZoom());
    }

    /**
     * Positions above 15 are clamped to the last row; a negative position returns null instead of
     * throwing.
     */
    public List<Integer> getSupportedApertures(int zoom)
    {
        if(zoom > getMaxZoom()) zoom = getMaxZoom();

        return (zoom < 0) ? (null) : (mListAperture.get(zoom));
    }

    /**
     * Clamps the last committed aperture into the range of the current zoom row and keeps 0
     * unchanged. Example at zoom 15, whose row is 59, 69, 75, 85: a committed 40 gives 59, 90
     * gives 85, and 80 is returned as is, because only the range is checked, not membership.
     */
    public int getAperture()
    {
        int max = getSupportedApertures().get(getSupportedApertures().size() - 1);
        int min = getApertureOpened();
        int res = 0;

        if(mLastSuccessedAperture == 0)
        {
            // program, shutter priority mode
            res = 0;
        }
        else if(mLastSuccessedAperture > max)
        {
            // camera is at the telephoto side of preferred zoom position, aperture is set to a prefered maximum value
            res = max;
        }
        else if(mLastSuccessedAperture < min)
        {
            // camera is at ther wideangle side of preferred zoom position, aperture is set to a prefered minimum value
            res = min;
        }
        else
        {
            // valid value
            res = mLastSuccessedAperture;
        }

        return res;
    }

    /**
     * Only stages the value; the pending marker makes the next checkException validate it once.
     */
    public void setAperture(int aperture)
    {
        mCurrentSetAperture = aperture;
        mIsApertureSet = true;
    }

    private int getApertureOpened()
    {
        return getSupportedApertures().get(0);
    }

    /**
     * 0 is valid only in program and s modes, judged by the committed mode. Any other value must
     * be in the current zoom row, so validity changes as the zoom moves.
     */
    public boolean isValidAperture(int aperture)
    {
        if(aperture == 0) {
            return ((getShootingMode().equals("program")) || (getShootingMode().equals("s")));
        }
        else
        {
            int cnt = getSupportedApertures().size();

            for(int i=0; i<cnt; i++)
            {
                if(getSupportedApertures().get(i) == aperture)
                    return true;
            }

            return false;
        }
    }

    public void setContrast(int value)
    {
        mCurrentContrast = value;
    }

    /**
     * Marks the zoom request finished; if a run is active, Apply then pins the target to the
     * current position.
     */
    @Override
    public void setOpticalZoomStop()
    {
        mZoomType = 0;
    }

    /**
     * Aims at position 0; the move starts when Apply schedules the Handler.
     */
    @Override
    public void setOpticalZoomContinuousWide()
    {
        mTargetZoom = 0;
        mZoomType = 2;
    }

    @Override
    public void setOpticalZoomContinuousTele()
    {
        mTargetZoom = getMaxZoom();
        mZoomType = 2;
    }

    public void setOis(boolean toggle)
    {
        mLastSuccessedOis = toggle;
    }

    /**
     * Calling again with the staged mode restages the committed shutter and clamped aperture and
     * clears the aperture marker, so that aperture is not rechecked. A new mode is staged even if
     * unknown, which makes the shooting mode check fail in Apply. A known mode is committed to
     * mShootingMode at once, resets flash to off when it differs from the committed mode, and
     * derives aperture, shutter and ISO for it.
     */
    public void setShootingMode(String mode)
    {
        if(mCurrentShootingMode.equals(mode))
        {
            setShutterSpeed(getShutterSpeed());
            setAperture(getAperture());
            mIsApertureSet = false;
        }
        else {
            mCurrentShootingMode = mode;
            if (isValidShootingMode(mode)) {
                if (!mShootingMode.equals(mode))
                    setFlashMode("off");

                mShootingMode = mode;

                int aperture = getAperture();
                int shutter = getShutterSpeed();
                int iso = mIso;

                // Example: with committed aperture and shutter of 0, as after program mode,
                // switching to m at zoom 0 gives aperture 28, the first entry of row 0, shutter
                // -600, and the remembered manual ISO.
                if (mode.equals("program")) {
                    aperture = 0;
                    shutter = 0;
                } else if (mode.equals("a")) {
                    if (aperture == 0)
                        aperture = getApertureOpened();
                    shutter = 0;
                } else if (mode.equals("s")) {
                    aperture = 0;
                    if (shutter == 0)
                        shutter = -600;
                } else if (mode.equals("m")) {
                    if (aperture == 0)
                        aperture = getApertureOpened();
                    if (shutter == 0)
                        shutter = -600;
                    iso = mIsoManual;
                }
                setAperture(aperture);
                setShutterSpeed(shutter);
                setIso(iso);
            }
        }
    }

    public List<String> getSupportedShootingModes()
    {
        return mListShootingMode;
    }

    /**
     * An exact, case-sensitive match through String.equals; a null str never matches.
     */
    private boolean isValidString(List<String> list, String str)
    {
        int cnt = list.size();

        for(int i=0; i<cnt; i++)
        {
            if(list.get(i).equals(str))
                return true;
        }

        return false;
    }

    private boolean isValidShootingMode(String mode)
    {
        return isValidString(mListShootingMode, mode);
    }

    public String getShootingMode()
    {
        return mShootingMode;
    }

    public void setSaturation(int value)
    {
        mCurrentSaturation = value;
    }

    public void setSharpness(int value)
    {
        mCurrentSharpness = value;
    }

    /**
     * Only mZoomType 0 counts as idle, so a setZoom that has not been applied, or a continuous
     * move, reports busy.
     */
    @Override
    public String getOpticalZoomStatus()
    {
        return (mZoomType == 0) ? ("idle") : ("busy");
    }

    public void setFocusAssistLamp(boolean toggle)
    {
        mAfLamp = toggle;
    }

    public void setAutoContrast(boolean toggle)
    {
        mAcb = toggle;
    }

    public boolean getAutoContrast()
    {
        return mAcb;
    }

    public int getMaxFlashCompensation()
    {
        return mMaxFlashCompensationEv;
    }

    public int getMinFlashCompensation()
    {
        return mMinFlashCompensationEv;
    }

    public void setFlashCompensation(int value)
    {
        mCurrentFlashEv = value;
    }

    public String get(String key)
    {
        return mParameters.get(key);
    }

    public String getColorEffect()
    {
        return mCurrentEffect;
    }

    public int getExposureCompensation()
    {
        return mParameters.getExposureCompensation();
    }

    /**
     * Returns a new one-element list holding the area from the last successful Apply, not the one
     * staged by setFocusAreas.
     */
    public List<Area> getFocusAreas()
    {
        List<Area> ar = new ArrayList<Area>();
        ar.add(mLastSuccessedArea);
        return ar;
    }

    public int getJpegQuality()
    {
        return mParameters.getJpegQuality();
    }

    public int getMaxExposureCompensation()
    {
        return mParameters.getMaxExposureCompensation();
    }

    /**
     * Fixed at 15, the last index of the zoom ratio list and of the aperture table.
     */
    public int getMaxZoom()
    {
        return 15;
    }

    public int getMinExposureCompensation()
    {
        return mParameters.getMinExposureCompensation();
    }

    public Size getPictureSize()
    {
        return mParameters.getPictureSize();
    }

    public int getPreviewFormat()
    {
        return mParameters.getPreviewFormat();
    }

    public void getPreviewFpsRange(int[] range)
    {
        mParameters.getPreviewFpsRange(range);
    }

    public List<String> getSupportedColorEffects()
    {
        return mListEffect;
    }

    /**
     * Each shooting mode has its own flash list; any other mode gets a new empty list, so no flash
     * mode validates for it.
     */
    public List<String> getSupportedFlashModes(String mode)
    {
        return (mode.equals("program")) ? (mListFlashP) : (mode.equals("a")) ? (mListFlashA) : ((mode.equals("s")) ? (mListFlashS) : ((mode.equals("m")) ? (mListFlashM) : (new ArrayList<String>())));
    }

    public List<String> getSupportedFocusModes()
    {
        return mListFocus;
    }

    public List<Size> getSupportedPictureSizes()
    {
        return mParameters.getSupportedPictureSizes();
    }

    @Override
    public List<int[]> getSupportedPreviewFpsRange()
    {
        return mParameters.getSupportedPreviewFpsRange();
    }

    @Override
    public List<Size> getSupportedPreviewSizes()
    {
        return mParameters.getSupportedPreviewSizes();
    }

    public List<String> getSupportedSceneModes()
    {
        return mListSceneMode;
    }

    public List<String> getSupportedWhiteBalance()
    {
        return mListWB;
    }

    public int getZoom()
    {
        return mCurrentZoom;
    }

    @Override
    public void set(String key, String value)
    {
        mParameters.set(key, value);
    }

    public void set(String key, int value)
    {
        mParameters.set(key, value);
    }

    public void setColorEffect(String value)
    {
        mCurrentEffect = value;
    }

    /**
     * Unlike most setters here, this writes directly into mParameters, which the compensation
     * check then reads back.
     */
    public void setExposureCompensation(int value)
    {
        mParameters.setExposureCompensation(value);
    }

    public void setFlashMode(String value)
    {
        mFlashMode = value;
    }

    /**
     * Keeps only the first area; an empty list makes get(0) throw IndexOutOfBoundsException.
     */
    public void setFocusAreas(List<Area> focusAreas)
    {
		Area area = focusAreas.get(0);
		mSetArea = area;
    }

    public void setFocusMode(String value)
    {
        mCurrentFocusMode = value;
    }

    public void setJpegQuality(int quality)
    {
        mParameters.setJpegQuality(quality);
    }

    public void setPictureFormat(int pixel_format)
    {
        mParameters.setPictureFormat(pixel_format);
    }

    public void setPictureSize(int width, int height)
    {
        mParameters.setPictureSize(width, height);
    }

    @Override
    public void setPreviewFormat(int pixel_format)
    {
        mParameters.setPreviewFormat(pixel_format);
    }

    @Override
    public void setPreviewFpsRange(int min, int max)
    {
        mParameters.setPreviewFpsRange(min, max);
    }

    @Override
    public void setPreviewSize(int width, int height)
    {
        mParameters.setPreviewSize(width, height);
    }

    /**
     * mCurrentScene always takes the value, but mScene does so only for a supported scene, so an
     * unsupported value makes the scene comparison in checkException fail.
     */
    public void setSceneMode(String value)
    {
        mCurrentScene = value;

        if(isValidString(getSupportedSceneModes(), value))
            mScene = value;
    }

    public void setWhiteBalance(String value)
    {
        mCurrentWb = value;
    }

    /**
     * Only stages the target and marks a direct request; Apply moves mCurrentZoom there in one
     * jump when the target is within 0 to 15.
     */
    public void setZoom(int value)
    {
        mTargetZoom = value;
        mZoomType = 1;
    }
}
