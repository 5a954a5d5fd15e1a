package com.samsung.camerasdk;

import android.hardware.Camera;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides extended parameters of devices for Galaxy reference
 * models of Samsung Camera SDK.<br/>
 * This class verifies the range of extended parameters and
 * it can roll back to the last parameters from current parameters at the
 * request of apply() method.<br/>
 * Even though the setter methods are not blocked on an error for parameters,
 * warning exceptions are thrown and current device setting information is
 * roll backed on an error at the request of apply() method.
 */
class DeviceCamera extends DeviceBase {

    /**
     * These fields are static, so every DeviceCamera shares them and Initialize reapplies values
     * left by an earlier instance.
     */
    protected static int mEv = 0;
    protected static int mValueSetZoom = 0;

    /**
     * Zoom actions use -1 for wide, 0 for stop and 1 for tele. mLastZoomAction holds the action
     * committed by the previous Apply, mCurrentZoomAction the one requested since.
     */
    private static int mLastZoomAction = 0;
    private static int mCurrentZoomAction = 0;
    private static int mAutoParam1 = 0;
    private static int mAutoParam2 = 0;
    private static int mCurrentOE = 0;

    /**
     * The constructor of DeviceCamera.
     *
     * @param camera An instance of Android Camera.
     */
    public DeviceCamera(Camera camera) {
        super(camera);

        // mCamera is taken from the argument only when the base constructor left it null.
        if (mCamera == null) {
            mCamera = camera;
        }

        // Parameters are read from the camera only when none are held yet. The picture size and
        // fps range captured here are what Initialize restores at its end.
        if (mParameters == null) {
            mParameters = mCamera.getParameters();
            mLastSuccessedPictureSize = getPictureSize();
            getPreviewFpsRange(mLastSuccessedFpsRange);
        }

        Initialize();
    }

    protected void Initialize() {
        // Each list is cleared and refilled rather than appended to, so calling Initialize again
        // does not duplicate entries.
        if (mListShootingMode == null) {
            mListShootingMode = new ArrayList<String>();
        } else {
            mListShootingMode.clear();
        }

        // Only these four strings are accepted as shooting modes; getShootingMode falls back to
        // the stored mode for anything else.
        mListShootingMode.add("program");
        mListShootingMode.add("a");
        mListShootingMode.add("s");
        mListShootingMode.add("m");

        if (mListFlashP == null) {
            mListFlashP = new ArrayList<String>();
        } else {
            mListFlashP.clear();
        }
        // Flash modes are listed per shooting mode, see getSupportedFlashModes. "off" is in every
        // list, so setShootingMode can switch to it on any mode change.
        mListFlashP.add("off");
        mListFlashP.add("auto");
        mListFlashP.add("slow");
        mListFlashP.add("fillin");
        mListFlashP.add("red-eye");
        mListFlashP.add("red-eye-fix");

        if (mListFlashA == null) {
            mListFlashA = new ArrayList<String>();
        } else {
            mListFlashA.clear();
        }
        mListFlashA.add("off");
        mListFlashA.add("slow");
        mListFlashA.add("fillin");

        if (mListFlashS == null) {
            mListFlashS = new ArrayList<String>();
        } else {
            mListFlashS.clear();
        }
        mListFlashS.add("off");
        mListFlashS.add("fillin");

        if (mListFlashM == null) {
            mListFlashM = new ArrayList<String>();
        } else {
            mListFlashM.clear();
        }
        mListFlashM.add("off");
        mListFlashM.add("fillin");

        if (mListMetering == null) {
            mListMetering = new ArrayList<String>();
        } else {
            mListMetering.clear();
        }
        mListMetering.add("matrix");
        mListMetering.add("center");
        mListMetering.add("spot");

        if (mListIso == null) {
            mListIso = new ArrayList<Integer>();
        } else {
            mListIso.clear();
        }
        // 0 means auto and is accepted only outside manual mode, because the manual list below
        // omits it.
        mListIso.add(0);
        mListIso.add(100);
        mListIso.add(200);
        mListIso.add(400);
        mListIso.add(800);
        mListIso.add(1600);
        mListIso.add(3200);

        if (mListIsoManual == null) {
            mListIsoManual = new ArrayList<Integer>();
        } else {
            mListIsoManual.clear();
        }
        mListIsoManual.add(100);
        mListIsoManual.add(200);
        mListIsoManual.add(400);
        mListIsoManual.add(800);
        mListIsoManual.add(1600);
        mListIsoManual.add(3200);

        if (mListShutter == null) {
            mListShutter = new ArrayList<Integer>();
        } else {
            mListShutter.clear();
        }
        // The device takes the shutter speed as a 1-based position in this list, not as the value
        // itself. The list holds 46 entries, matching the 1..46 range accepted in getShutterSpeed;
        // for example -600 is entry 31 and is written as 31.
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

        // One row per zoom level 0..15, matching getMaxZoom. Each row is ascending, and its first
        // entry is what getApertureOpened returns. Rows differ, so a value valid at one zoom can
        // be invalid at another; 28 appears only in the zoom-0 row.
        final int APERTURE_ARRAY_BY_ZOOM[][] = {
            {28, 32, 35, 40, 45, 50, 56, 63, 71, 80},
            {29, 33, 37, 41, 46, 52, 58, 65, 73, 83},
            {30, 34, 38, 43, 48, 54, 61, 68, 76, 86},
            {32, 36, 40, 45, 50, 56, 63, 71, 80},
            {34, 38, 42, 47, 53, 59, 67, 75, 84},
            {36, 40, 45, 50, 56, 63, 71, 80},
            {38, 42, 47, 53, 59, 66, 75, 84},
            {39, 43, 49, 54, 61, 69, 77, 86},
            {40, 45, 51, 57, 64, 72, 80},
            {42, 48, 53, 60, 67, 75, 84},
            {45, 50, 56, 63, 71, 79, 89},
            {48, 54, 60, 68, 76, 85},
            {51, 57, 64, 72, 81},
            {55, 62, 69, 77, 87},
            {58, 67, 74, 84},
            {59, 69, 75, 85}};

        if (mListAperture == null) {
            mListAperture = new ArrayList<>();
        } else {
            mListAperture.clear();
        }
        for (int i = 0; i < APERTURE_ARRAY_BY_ZOOM.length; i++) {
            ArrayList<Integer> ap = new ArrayList<Integer>();
            for (int j = 0; j < APERTURE_ARRAY_BY_ZOOM[i].length; j++) {
                ap.add(APERTURE_ARRAY_BY_ZOOM[i][j]);
            }
            mListAperture.add(ap);
        }

        if (mListFocus == null) {
            mListFocus = new ArrayList<String>();
        } else {
            mListFocus.clear();
        }
        mListFocus.add("auto");
        mListFocus.add("macro");
        mListFocus.add("multi");

        if (mListEffect == null) {
            mListEffect = new ArrayList<String>();
        } else {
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

        if (mListZoomRatio == null) {
            mListZoomRatio = new ArrayList<Integer>();
        } else {
            mListZoomRatio.clear();
        }
        // Sixteen entries, one per zoom level 0..15, rising by 2 per level.
        mListZoomRatio.add(10);
        mListZoomRatio.add(12);
        mListZoomRatio.add(14);
        mListZoomRatio.add(16);
        mListZoomRatio.add(18);
        mListZoomRatio.add(20);
        mListZoomRatio.add(22);
        mListZoomRatio.add(24);
        mListZoomRatio.add(26);
        mListZoomRatio.add(28);
        mListZoomRatio.add(30);
        mListZoomRatio.add(32);
        mListZoomRatio.add(34);
        mListZoomRatio.add(36);
        mListZoomRatio.add(38);
        mListZoomRatio.add(40);

        // These bounds drive the validated setters: contrast, sharpness, saturation and flash
        // compensation each accept -2..2.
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

        // Initialize parameters and apply it
        set("mode", mShootingMode);
        set("shutter-speed", mShutter);
        set("aperture", mAperture);

        // Called before the individual setters so that ISO, aperture and shutter below are
        // validated against the stored mode. It also derives aperture and shutter defaults for
        // that mode.
        setShootingMode(mShootingMode);

        setContrast(mContrast);
        setSaturation(mSaturation);
        setSharpness(mSharpness);

        setExposureCompensation(mEv);

        // Aperture 0 is valid only in "program" and "s"; otherwise the first entry of the current
        // zoom row is used.
        if (isValidAperture(mAperture)) {
            setAperture(mAperture);
        } else {
            setAperture(getApertureOpened());
        }

        setShutterSpeed(mShutter);

        setMeteringMode(mMetering);
        setOis(mOis);
        setFocusAssistLamp(mAfLamp);

        setFlashCompensation(mFlashEv);

        // Manual mode keeps its own ISO, since its list has no 0.
        if (getShootingMode().equals("m")) {
            setIso(mIsoManual);
        } else {
            setIso(mIso);
        }

        setAutoContrast(mAcb);

        // These settings come from the last successful Apply or from the values captured in the
        // constructor.
        setJpegQuality(mLastSuccessedJpegQuality);

        setWhiteBalance(mLastSuccessedWb);
        setFlashMode(mLastSuccessedFlashMode);
        setColorEffect(mLastSuccessedColorEffect);
        setFocusMode(mLastSuccessedFocusMode);
        setMeteringMode(mLastSuccessedMeteringMode);
        setPreviewFpsRange(mLastSuccessedFpsRange[0], mLastSuccessedFpsRange[1]);
        setPictureSize(mLastSuccessedPictureSize.width, mLastSuccessedPictureSize.height);

        // All settings reach the camera in one commit; if the camera rejects them, setParameters
        // throws out of the constructor.
        mCamera.setParameters(mParameters);
    }

    /**
     * Applies parameter settings of the device.<br/>
     * It might throw the exception(s) on an error for parameters.
     */
    @Override
    public void Apply() {
        ArrayList<Camera.Size> mSupportedPreviewSizes
            = (ArrayList<Camera.Size>) getSupportedPreviewSizes();
        // When the camera reports no preview sizes, nothing is checked or committed at all.
        if (mSupportedPreviewSizes != null) {
            boolean exceptionFlag = true;
            int size = mSupportedPreviewSizes.size();
            // The current preview size must equal one reported by the camera; Camera.Size equality
            // compares width and height.
            for (int i = 0; i < size; i++) {
                if (getPreviewSize().equals(mSupportedPreviewSizes.get(i))) {
                    exceptionFlag = false;
                    break;
                }
            }
            // Flash compensation outside -2..2 and a negative zoom value also reject the Apply
            // with the same preview-size message. This happens before any zoom action or parameter
            // is committed.
            if (mCurrentFlashEv > 2
                    || mCurrentFlashEv < -2) {
                exceptionFlag = true;
            }
            if (mValueSetZoom < 0) {
                exceptionFlag = true;
            }
            if (exceptionFlag) {
                throw new RuntimeException("Preview Size not Supported "
                        + getPreviewSize().width + " " + getPreviewSize().height);
            }

            // Continuous zoom is restarted only through a stop. A stop is committed first, and the
            // requested direction reissued after the pause, when a zoom was running and the new
            // request is a stop, a reversal, wide while at zoom 15, or tele while at 0. The
            // product of the two directions is -1 only for -1 and 1, which marks a reversal.
            if (mLastZoomAction != 0 && (mCurrentZoomAction == 0
                                         || mCurrentZoomAction * mLastZoomAction == -1
                                         || (mCurrentZoomAction == -1
                                             && getZoom() == getMaxZoom())
                                         || (mCurrentZoomAction == 1
                                             && getZoom() == 0))) {
                // setOpticalZoomStop resets mCurrentZoomAction to 0, so the requested direction
                // must be saved here to be reissued after the stop.
                int tmpcurzoom = mCurrentZoomAction;
                mLastZoomAction = 0;
                setOpticalZoomStop();
                // The stop is committed to the camera on its own, and the 300 ms sleep separates
                // it from the restart that is committed further down.
                mCamera.setParameters(mParameters);
                try {
                    // An interrupt is only logged; the restart still follows, and the thread's
                    // interrupt status is not restored.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Log.e("Samsung Camera SDK", "Failed to sleep after zoom-stop.");
                }
                if (tmpcurzoom == -1) {
                    setOpticalZoomContinuousWide();
                } else if (tmpcurzoom == 1) {
                    setOpticalZoomContinuousTele();
                }
            }
            // Remembered so the next Apply can detect a stop or a reversal against the action
            // committed now.
            mLastZoomAction = mCurrentZoomAction;

            try {
                // The exception thrown here is caught by the catch below. An unsupported flash
                // mode for the current shooting mode therefore rolls back every parameter, not
                // only the flash mode.
                if (!isValidString(getSupportedFlashModes(mShootingMode), getFlashMode())) {
                    setFlashMode(mLastSuccessedFlashMode);
                    throw new RuntimeException("Error in setting parameters");
                }
                // Android's setParameters throws a RuntimeException when the camera rejects the
                // set, so the snapshot below is taken only after a successful commit.
                mCamera.setParameters(mParameters);
                // Each value read back here becomes the rollback target of the next failed Apply.
                mLastSuccessedIso = getIso();
                mLastSuccessedOis = getOis();
                mLastSuccessedSharpness = getSharpness();
                mLastSuccessedContrast = getContrast();
                mLastSuccessedSaturation = getSaturation();
                mLastSuccessedAperture = getAperture();
                mLastSuccessedJpegQuality = getJpegQuality();
                mLastSuccessedEV = getExposureCompensation();
                mLastSuccessedShutter = getShutterSpeed();
                mLastSuccessedWb = getWhiteBalance();
                mLastSuccessedFlashMode = getFlashMode();
                mLastSuccessedColorEffect = getColorEffect();
                mLastSuccessedFocusMode = getFocusMode();
                mLastSuccessedMeteringMode = getMeteringMode();
                mLastSuccessedShootingMode = getShootingMode();
                getPreviewFpsRange(mLastSuccessedFpsRange);
                mLastSuccessedPictureSize = getPictureSize();
                mLastSuccessedFlashCompensationValue = getFlashCompensationValue();
                mLastSuccessedPictureFormat = getPictureFormat();
                mLastSuccessedPreviewFormat = getPreviewFormat();

                mLastSuccessedAutoContrast = getAutoContrast();
                mLastSuccessedFocusAssistLamp = getFocusAssistLamp();
                mLastSuccessedFocusArea = getFocusAreas();
                mLastSuccessedSceneMode = getSceneMode();
            } catch (RuntimeException exception) {
                // The setters that validate (ISO, aperture, shutter) still check against the
                // shooting mode and zoom held in the parameters at this point, because the mode is
                // restored only further down.
                setIso(mLastSuccessedIso);
                setOis(mLastSuccessedOis);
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
                // setShootingMode reapplies ISO, aperture and shutter from the stored fields. If
                // the restored mode differs from mShootingMode, it also sets flash to "off",
                // replacing the flash mode restored above.
                setShootingMode(mLastSuccessedShootingMode);
                setPreviewFpsRange(mLastSuccessedFpsRange[0],
                        mLastSuccessedFpsRange[1]);
                setPictureSize(mLastSuccessedPictureSize.width,
                        mLastSuccessedPictureSize.height);
                setFlashCompensation(mLastSuccessedFlashCompensationValue);
                setPictureFormat(mLastSuccessedPictureFormat);
                setPreviewFormat(mLastSuccessedPreviewFormat);

                setAutoContrast(mLastSuccessedAutoContrast);
                setFocusAssistLamp(mLastSuccessedFocusAssistLamp);
                setFocusAreas(mLastSuccessedFocusArea);
                setSceneMode(mLastSuccessedSceneMode);

                // The restored set is committed before the error is rethrown; if this commit also
                // fails, its own exception propagates instead.
                mCamera.setParameters(mParameters);
                throw new RuntimeException("Error in setting parameters");
            }
        }
    }

    /**
     * Gets all of supported iso(s) in the current shooting mode.
     *
     * @return Supported iso(s).
     */
    public List<Integer> getSupportedIso() {
        // The list depends on the shooting mode read from the parameters at call time.
        if (getShootingMode().equals("m")) {
            return mListIsoManual;
        }
        return mListIso;
    }

    /**
     * Gets the current iso parameter of the device. The iso parameter is
     * the sensitivity of camera sensor.
     *
     * @return The current iso parameter. <br/>
     *         It will return 0 for 'auto', 'night' or a missing parameter,
     *         and 100 for 'sports'.
     * @see #setIso
     * @see #getSupportedIso
     */
    public int getIso() {
        // "auto", "night" and a missing key give 0, and "sports" gives 100; any other non-numeric
        // value makes parseInt throw.
        int value = 0;
        String iso = get("iso");
        if (iso != null && !iso.equals("auto") && !iso.equals("night")) {
            if (iso.equals("sports")) {
                value = 100;
            } else {
                value = Integer.parseInt(iso);
            }
        }

        return value;
    }

    /**
     * Sets the iso parameter of the device. The iso parameter is
     * the sensitivity of camera sensor.<br/>
     * The stored iso parameter remains unchanged, if the set value is not
     * in supported iso list.
     *
     * @param value The iso parameter to set. It can be one of supported iso
     *              parameter. To enable 'auto', set this parameter as 0.
     * @see #getIso
     * @see #getSupportedIso
     */
    public void setIso(int value) {
        // The parameter is written even for an unsupported value; only the stored field is
        // guarded.
        if (value == 0) {
            set("iso", "auto");
        } else {
            set("iso", Integer.toString(value));
        }
        // Validity is checked against the list for the current shooting mode, and an accepted
        // value goes to the manual or the normal field accordingly. 0 in manual mode writes "auto"
        // but leaves mIsoManual unchanged.
        boolean isValid = false;
        int cnt = getSupportedIso().size();
        for (int i = 0; i < cnt; i++) {
            if (getSupportedIso().get(i) == value) {
                isValid = true;
                break;
            }
        }
        if (isValid) {
            if (getShootingMode().equals("m")) {
                mIsoManual = value;
            } else {
                mIso = value;
            }
        }
    }

    /**
     * Returns all of supported metering mode(s).
     *
     * @return Supported metering mode(s).
     * @see #getMeteringMode
     * @see #setMeteringMode
     */
    public List<String> getSupportedMeteringModes() {
        return mListMetering;
    }

    /**
     * Gets the current metering mode of the device. The metering specifies
     * the regions of the image that the camera uses to measure
     * light for the purpose of automatically setting the exposure.
     *
     * @return The current metering mode. <br/>
     *         If the set parameter is not a supported metering mode, it will
     *         return the last valid metering mode.
     * @see #setMeteringMode
     * @see #getSupportedMeteringModes
     */
    public String getMeteringMode() {
        String metering = get("metering");
        // A missing or unsupported value reads as the last accepted metering mode.
        if (!isValidString(getSupportedMeteringModes(), metering)) {
            metering = mMetering;
        }
        return metering;
    }

    /**
     * Sets the metering mode of the device. The metering specifies
     * the regions of the image that the camera uses to measure
     * light for the purpose of automatically setting the exposure.<br/>
     * The stored metering parameter remains unchanged, if the parameter is not
     * in supported metering mode list.
     *
     * @param metering The metering mode to set. It can be one of supported
     *                 metering mode(s).
     * @see #getMeteringMode
     * @see #getSupportedMeteringModes
     */
    public void setMeteringMode(String metering) {
        set("metering", metering);
        if (isValidString(getSupportedMeteringModes(), metering)) {
            mMetering = metering;
        }
    }

    /**
     * Gets the current set shutter speed of the device.
     *
     * @return The current set shutter speed. <br/>
     *         It is valid on time priority and manual shooting modes.
     *         The value is 0 (Auto) for 'auto', -1 or 0, and the last valid
     *         shutter speed for an index out of the supported list.
     * @see #setShutterSpeed
     */
    public int getShutterSpeed() {
        int shutter = 0;
        // "auto" is tested first, so parseInt is never reached for it; a missing key throws.
        if (get("shutter-speed").equals("auto")
                || Integer.parseInt(get("shutter-speed")) == -1
                || Integer.parseInt(get("shutter-speed")) == 0) {
            shutter = 0;
        } else {
            int x = Integer.parseInt(get("shutter-speed"));
            // Positions outside 1..46, including a -2 written for a rejected value, fall back to
            // the last accepted speed. For example "31" reads back as -600.
            if (x >= 1 && x <= 46) {
                shutter = mListShutter.get(x - 1);
            } else {
                shutter = mShutter;
            }
        }
        return shutter;
    }

    /**
     * Sets the shutter speed of the device. It is valid on time priority and
     * manual shooting modes.<br/>
     * The stored shutter speed remains unchanged, if the set value is not
     * in supported shutter speed list.
     *
     * @param time The shutter speed to set. To enable 'Auto', set this
     *             value as 0.
     * @see #getShutterSpeed
     */
    public void setShutterSpeed(int time) {
        // In "program" and "a", any nonzero time is rejected and -2 is written. In "s" and "m", 0
        // writes "auto" but is not in the list, so mShutter keeps its previous value.
        int shutterIndex = getValidShutterSpeedIndex(time);
        if (time == 0) {
            set("shutter-speed", "auto");
        } else {
            set("shutter-speed", shutterIndex);
        }
        // Only a position of 0 or more updates the stored speed.
        if (shutterIndex >= 0) {
            mShutter = time;
        }
    }

    // Returns the 1-based position in the shutter list, 0 for auto, or -2 if invalid.
    private int getValidShutterSpeedIndex(int time) {
        if (getShootingMode().equals("program")
              || getShootingMode().equals("a")) {
            if (time == 0) {
                return 0;
            }
            return -2;
        }
        int size = mListShutter.size();
        for (int i = 0; i < size; i++) {
            if (mListShutter.get(i) == time) {
                return i + 1;
            }
        }
        return -2;
    }

    /**
     * Returns all of supported aperture value(s) by current zoom level.
     *
     * @return Supported aperture value(s).
     *
     */
    public List<Integer> getSupportedApertures() {
        return getSupportedApertures(getZoom());
    }

    /**
     * Returns all of supported aperture value(s) by a specific zoom level.
     *
     * @param zoom A zoom level to check supported apertures.
     * @return Supported aperture value(s).
     *
     */
    public List<Integer> getSupportedApertures(int zoom) {
        List<Integer> aperture = null;
        // Levels above 15 use the last row, while a negative level returns null instead of a list.
        if (zoom > getMaxZoom()) {
            zoom = getMaxZoom();
        }
        if (zoom < 0) {
            return aperture;
        }
        return mListAperture.get(zoom);
    }

    /**
     * Gets the current aperture value of the device.
     *
     * @return The current aperture value. <br/>Valid on aperture priority and
     *         manual shooting modes.
     */
    public int getAperture() {
        int aperture = 0;
        if (get("aperture").equals("auto")) {
            // auto is 0
            aperture = 0;
        } else {
            int x = Integer.parseInt(get("aperture"));
            if (isValidAperture(x)) {
                aperture = x;
            } else {
                // A value outside the current row reads as 0 in "s" and "program" and as the last
                // accepted aperture otherwise.
                if (getShootingMode().equals("s")
                        || getShootingMode().equals("program")) {
                    aperture = 0;
                } else {
                    aperture = mAperture;
                }
            }
        }
        return aperture;
    }

    /**
     * Sets the aperture value on a zoom level of device.
     * It is valid on aperture priority and manual shooting modes.<br/>
     * The stored aperture value remains unchanged, if the parameter is not
     * in supported aperture values on a zoom level.
     *
     * @param aperture The aperture which is lens opening to set. <br/>To enable 'Auto',
     *                 set this value as 0.
     */
    public void setAperture(int aperture) {
        if (aperture == 0) {
            set("aperture", "auto");
        } else {
            // -1 is written as -20, which is in no aperture row, so the stored aperture stays
            // unchanged.
            if (aperture == -1) {
                aperture = -20;
            }
            set("aperture", aperture);
        }
        // Validity is checked against the row of the current zoom, so an aperture accepted at one
        // zoom can be refused after zooming.
        if (isValidAperture(aperture)) {
            mAperture = aperture;
        }
    }

    /**
     * Returns the smallest value of the current zoom row, e.g. 28 at zoom 0 and 59 at zoom 15.
     */
    private int getApertureOpened() {
        return getSupportedApertures().get(0);
    }

    /**
     * Checks if the set value is a valid aperture on a zoom level of device.
     * In program and shutter priority modes, 0 (Auto) is also valid.<br/>
     *
     * @param aperture An aperture value to check.
     * @return A validation of an aperture value on a zoom level.
     */
    public boolean isValidAperture(int aperture) {
        // This makes 0 valid only in "program" and "s"; in "a" and "m" an explicit value from the
        // row is required.
        if ((getShootingMode().equals("program")
                  || getShootingMode().equals("s"))
                     && aperture == 0) {
            return true;
        }
        int size = getSupportedApertures().size();
        for (int i = 0; i < size; i++) {
            if (getSupportedApertures().get(i) == aperture) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the contrast value of the device.<br/>The default contrast value is
     * between -2 to 2.<br/>The stored contrast value remains unchanged,
     * if the set value is not in supported contrast value.
     *
     * @param value The contrast to set.
     *
     */
    public void setContrast(int value) {
        set("contrast", value);
        // The raw value is written even when out of range; getContrast then returns the last
        // in-range value instead.
        if (value >= getMinContrast() && value <= getMaxContrast()) {
            mContrast = value;
        }
    }

    /**
     * Gets the current contrast value of device.
     *
     * @return The contrast value.
     *
     */
    public int getContrast() {
        // A missing or non-numeric value throws; an out-of-range value falls back to the stored
        // contrast.
        int x = Integer.parseInt(get("contrast"));
        if (x > getMaxContrast() || x < getMinContrast()) {
            x = mContrast;
        }
        return x;
    }

    /**
     * Returns the minimum length of contrast value of the device.
     *
     * @return The minimum length of contrast value.
     *
     */
    public int getMinContrast() {
        return mMinContrast;
    }

    /**
     * Returns the maximum length of contrast value of the device.
     *
     * @return The maximum length of contrast value.
     *
     */
    public int getMaxContrast() {
        return mMaxContrast;
    }

    /**
     * Returns the value of Optical Image Stabilizer(OIS) status.
     *
     * @return {@code true} if the OIS is enabled. If not, returns {@code false}.
     */
    public boolean getOis() {
        if (get("image-stabilizer").equals("ois")) {
            return true;
        }
        return false;
    }

    /**
     * Sets the zoom action of the device as 'zoom-stop'.
     * It stops optical zoom immediately.
     */
    @Override
    public void setOpticalZoomStop() {
        mCurrentZoomAction = 0;
        set("zoom-action", "zoom-stop");
    }

    /**
     * Sets the zoom action of the device as 'optical-wide-start'.
     * It starts wide continuous optical zoom.
     */
    @Override
    public void setOpticalZoomContinuousWide() {
        mCurrentZoomAction = -1;
        set("zoom-action", "optical-wide-start");
    }

    /**
     * Sets the zoom action of the device as 'optical-tele-start'.
     * It starts tele continuous optical zoom.
     */
    @Override
    public void setOpticalZoomContinuousTele() {
        mCurrentZoomAction = 1;
        set("zoom-action", "optical-tele-start");
    }

    /**
     * Returns the current status of optical zoom if they are available.
     *
     * @return String of optical zoom status.<br/>It will return
     *         "busy" or "idle".
     */
    @Override
    public String getOpticalZoomStatus() {
        // ZOOM_ARG1 equal to "1" counts as moving, unless zoom has reached 15 after a tele start
        // or 0 during a wide move. Any other value reads as idle.
        if (get("SECCAMERA_ZOOM_ARG1").equals("1")) {
            if ((getZoom() == getMaxZoom()
                    && mLastZoomAction == 1)
                    || (getZoom() == 0
                    && mCurrentZoomAction == -1)) {
                return "idle";
            } else {
                return "busy";
            }
        } else {
            return "idle";
        }
    }

    /**
     * Sets the value of Optical Image Stabilizer(OIS)
     * of the device.
     *
     * @param toggle {@code true} to enable the OIS, {@code false}
     *               to disable the OIS.
     */
    public void setOis(boolean toggle) {
        if (toggle) {
            set("image-stabilizer", "ois");
        } else {
            set("image-stabilizer", "off");
        }
        // The stored flag follows every call, since both values are always supported.
        mOis = toggle;
    }

    /**
     * Sets the shooting mode of the device.
     *
     * @param mode The shooting mode to set.
     */
    public void setShootingMode (String mode) {
        set("mode", mode);

        // Defaults are derived per mode. For example, switching to "s" with no stored shutter
        // gives aperture auto and shutter -600 (position 31), while "m" uses the first aperture of
        // the current zoom row and mIsoManual.
        int aperture = mAperture;
        int shutter = mShutter;
        int iso = mIso;
        if (mode.equals("program")) {
            aperture = 0;
            shutter = 0;
        } else if (mode.equals("a")) {
            shutter = 0;
            if (aperture == 0) {
                aperture = getApertureOpened();
            }
        } else if (mode.equals("s")) {
            aperture = 0;
            if (shutter == 0) {
                shutter = -600;
            }
        } else if (mode.equals("m")) {
            if (aperture == 0) {
                aperture = getApertureOpened();
            }
            if (shutter == 0) {
                shutter = -600;
            }
            iso = mIsoManual;
        } else {
            // An unknown mode has already been written to "mode", but nothing else changes;
            // mShootingMode keeps the old mode, which getShootingMode then reports.
            return;
        }
        // These run after "mode" is written, so their validation uses the new mode.
        setIso(iso);
        setAperture(aperture);
        setShutterSpeed(shutter);
        // Compared before mShootingMode is updated. Since "off" is in every mode's flash list, the
        // new mode starts with a supported flash mode.
        if (!mShootingMode.equals(mode)) {
            setFlashMode("off");
        }
        // Updated last because the comparison above needs the previous mode.
        mShootingMode = mode;
    }

    /**
     * Matches are exact and case-sensitive, and a null str never matches.
     */
    private boolean isValidString(List<String> list, String str) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (list.get(i).equals(str)) {
                return true;
            }
        }
        return false;
    }

    private boolean isValidShootingMode(String mode) {
        return isValidString(mListShootingMode, mode);
    }

    /**
     * Gets the current shooting mode of the device.
     *
     * @return The current shooting mode.
     */
    public String getShootingMode() {
        // The stored mode wins when the parameter is missing or not one of the four accepted
        // modes.
        String shootingMode = get("mode");
        if (!isValidShootingMode(shootingMode)) {
            shootingMode = mShootingMode;
        }
        return shootingMode;
    }

    /**
     * Sets the saturation value of the device.
     * <br/>The default saturation value is between -2 to 2.
     * <br/>The stored saturation value remains unchanged,
     * if the set value is not in supported saturation value range.
     *
     * @param value The saturation value to set.
     */
    public void setSaturation(int value) {
        set("saturation", value);
        // Out-of-range values are still written; only the stored saturation is guarded.
        if (getMaxSaturation() >= value && getMinSaturation() <= value) {
            mSaturation = value;
        }
    }

    /**
     * Gets the saturation value of the device.
     *
     * @return The current saturation value.
     */
    public int getSaturation() {
        int x;
        x = Integer.parseInt(get("saturation"));
        if (x > getMaxSaturation() || x < getMinSaturation()) {
            x = mSaturation;
        }
        return x;
    }

    /**
     * Returns the minimum length of saturation value of the device.
     *
     * @return The minimum length of saturation value.
     */
    public int getMinSaturation() {
        return mMinSaturation;
    }

    /**
     * Returns the maximum length of saturation value of the device.
     *
     * @return The maximum length of saturation value.
     */
    public int getMaxSaturation() {
        return mMaxSaturation;
    }

    /**
     * Sets the sharpness value of the device.
     * <br/>The default sharpness value is between -2 to 2.
     * <br/>The stored sharpness value remains unchanged,
     * if the set value is not in supported sharpness value range.
     *
     * @param value The sharpness value to set.
     */
    public void setSharpness(int value) {
        set("sharpness", value);
        // Out-of-range values are still written; only the stored sharpness is guarded.
        if (getMaxSharpness() >= value && getMinSharpness() <= value) {
            mSharpness = value;
        }
    }

    /**
     * Gets the sharpness value of the device.
     *
     * @return The current sharpness value.
     */
    public int getSharpness() {
        int x = Integer.parseInt(get("sharpness"));
        if (x > getMaxSharpness() || x < getMinSharpness()) {
            x = mSharpness;
        }
        return x;
    }

    /**
     * Returns the minimum length of sharpness value of the device.
     *
     * @return The minimum length of sharpness value.
     */
    public int getMinSharpness() {
        return mMinSharpness;
    }

    /**
     * Returns the maximum length of sharpness value of the device.
     *
     * @return The maximum length of sharpness value.
     */
    public int getMaxSharpness() {
        return mMaxSharpness;
    }

    /**
     * Sets the control value for contrast adjustment feature of the device.
     *
     * @param toggle True for setting contrast on, false for contrast off.
     */
    public void setAutoContrast(boolean toggle) {
        if (toggle) {
            set("acb", "on");
        } else {
            set("acb", "off");
        }
        mAcb = toggle;
    }

    /**
     * Returns the control value for contrast adjustment feature of the device.
     *
     * @return The condition of auto contrast status.<br/>It will return false for OFF
     *         or unsupported, and return true for ON.
     */
    public boolean getAutoContrast() {
        if (get("acb").equals("on")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the control value for setting Assist-Lamp of the device.
     *
     * @param toggle True for setting the lamp on, false for the lamp off.
     */
    public void setFocusAssistLamp(boolean toggle) {
        if (toggle) {
            set("af-lamp", "on");
        } else {
            set("af-lamp", "off");
        }
        mAfLamp = toggle;
    }

    /**
     * Returns the control value for Assist-Lamp of the device.
     *
     * @return The condition of Assist-Lamp status.<br/>It will return false for OFF
     *         or unsupported, and return true for ON.
     */
    public boolean getFocusAssistLamp() {
        if (get("af-lamp").equals("on")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets the compensation value for Flash of the device
     *
     * @return Flash compensation value of device.
     */
    public int getFlashCompensationValue() {
        // Reverses the +2 shift of setFlashCompensation, so "0" reads back as -2.
        return Integer.parseInt(get("flash-step")) - 2;
    }

    /**
     * Sets the Flash Compensation of the device
     *
     * @param value A value of flash compensation.
     */
    public void setFlashCompensation(int value) {
        // The device key holds the value shifted by +2, so -2..2 is stored as 0..4; -1 is written
        // as 1.
        int changedValue = value + 2;
        set("flash-step", changedValue);

        // mCurrentFlashEv takes every value, in range or not, so Apply can reject it, while
        // mFlashEv keeps only in-range values.
        mCurrentFlashEv = changedValue - 2;
        if (changedValue >= 0 && changedValue <= 4) {
            mFlashEv = changedValue - 2;
        }
    }

    /**
     * Returns the value for a key in the parameter list.
     *
     * @param key Any key.
     * @return The value for a key in the parameter list.
     *
     */
    public String get(String key) {
        return mParameters.get(key);
    }

    /**
     * Returns the image effect is currently set.
     *
     * @return The image effect is currently set.
     *
     */
    public String getColorEffect() {
        return mParameters.getColorEffect();
    }

    /**
     * Returns current exposure compensation index.
     *
     * @return Current exposure compensation.
     * @see #setExposureCompensation
     */
    public int getExposureCompensation() {
        return mParameters.getExposureCompensation();
    }

    /**
     * Gets current flash mode.
     *
     * @return Current flash mode.
     * @see #getSupportedFlashModes
     * @see #setFlashMode
     */
    public String getFlashMode() {
        return mParameters.getFlashMode();
    }

    public List<Camera.Area> getFocusAreas() {
        return mParameters.getFocusAreas();
    }

    /**
     * Gets current focus mode setting.
     *
     * @return Current focus mode.
     * @see #setFocusMode
     */
    public String getFocusMode() {
        return mParameters.getFocusMode();
    }

    public int getJpegQuality() {
        return mParameters.getJpegQuality();
    }

    /**
     * Returns the maximum zoom value.
     *
     * @return Maximum value of zoom.
     */
    public int getMaxZoom() {
        // Fixed at 15 to match the 16 aperture rows rather than read from the parameters.
        return 15;
    }

    public int getPictureFormat() {
        return mParameters.getPictureFormat();
    }

    /**
     * Gets the size for the JPEG picture.
     *
     * @return The size for JPEG picture.
     * @see #setPictureSize
     */
    public Camera.Size getPictureSize() {
        return mParameters.getPictureSize();
    }

    public int getPreviewFormat() {
        return mParameters.getPreviewFormat();
    }

    public void getPreviewFpsRange(int[] range) {
        mParameters.getPreviewFpsRange(range);
    }

    /**
     * Returns the size for preview frame in pixels.
     *
     * @return the size for preview frame in pixels.
     * @see #setPreviewSize
     * @see #getSupportedPreviewSizes
     */
    public Camera.Size getPreviewSize() {
        return mParameters.getPreviewSize();
    }

    /**
     * Gets the current scene mode setting.
     *
     * @return Current scene mode.
     * @see #setSceneMode
     */
    public String getSceneMode() {
        return mParameters.getSceneMode();
    }

    /**
     * Gets the supported flash modes of the device for a shooting mode.
     *
     * @param mode The shooting mode.
     * @return The supported flash modes, or an empty list for an unknown mode.
     */
    public List<String> getSupportedFlashModes(String mode) {
        if (mode.equals("program")) {
            return mListFlashP;
        } else if (mode.equals("a")) {
            return mListFlashA;
        } else if (mode.equals("s")) {
            return mListFlashS;
        } else if (mode.equals("m")) {
            return mListFlashM;
        } else {
            // An unknown mode gets a new empty list, so Apply rejects any flash mode while that
            // mode is set.
            return new ArrayList<String>();
        }
    }

    /**
     * Returns the supported preview fps (frame-per-second) ranges.
     *
     * @return A list of supported preview fps ranges.
     */
    @Override
    public List<int[]> getSupportedPreviewFpsRange() {
        return mParameters.getSupportedPreviewFpsRange();
    }

    /**
     * Gets the supported preview sizes.
     *
     * @return A list of supported preview sizes.
     * @see #getPreviewSize
     */
    @Override
    public List<Camera.Size> getSupportedPreviewSizes() {
        return mParameters.getSupportedPreviewSizes();
    }

    /**
     * Gets the current white balance setting.
     *
     * @return Current white balance.
     * @see #setWhiteBalance
     */
    public String getWhiteBalance() {
        return mParameters.getWhiteBalance();
    }

    /**
     * Gets the current zoom value.
     *
     * @return The current zoom value.
     */
    public int getZoom() {
        // The zoom level comes from this key; parseInt throws if it is missing.
        return Integer.parseInt(get("SECCAMERA_ZOOM_ARG2"));
    }

    /**
     * Sets a key and value pair in the parameter map.
     *
     * The supplied key and value strings should not contain semicolons.
     * The application should not set parameters that are undocumented
     * or experimental.
     *
     * @param key   Key to set.
     * @param value Value to set.
     */
    @Override
    public void set(String key, String value) {
        mParameters.set(key, value);
    }

    public void set(String key, int value) {
        mParameters.set(key, value);
    }

    /**
     * Sets the current color effect setting. An empty value is ignored.
     *
     * @param value Color Effect.
     */
    public void setColorEffect(String value) {
        // An empty string leaves the effect unchanged; the value must not be null.
        if (!value.equals("")) {
            mParameters.setColorEffect(value);
        }
    }

    /**
     * Sets the exposure compensation index.
     *
     * @param value Exposure Compensation.
     * @see #getExposureCompensation
     */
    public void setExposureCompensation(int value) {
        mParameters.setExposureCompensation(value);
        // mEv is static, so this index outlives the instance and is what a later Initialize
        // reapplies.
        mEv = value;
    }

    /**
     * Sets the flash mode. An empty value is ignored.
     *
     * @param value Flash mode.
     * @see #getFlashMode
     * @see #getSupportedFlashModes
     */
    public void setFlashMode(String value) {
        // An empty string leaves the flash mode unchanged; the value must not be null.
        if (!value.equals("")) {
            mParameters.setFlashMode(value);
        }
    }

    /**
     * Sets focus areas for metering and focusing.
     *
     * @param focusAreas Focus areas.
     * @see #getFocusAreas()
     */
    public void setFocusAreas(List<Camera.Area> focusAreas) {
        mParameters.setFocusAreas(focusAreas);
    }

    /**
     * Sets the focus mode. An empty value is ignored.
     *
     * @param value The focus mode.
     * @see #getFocusMode
     */
    public void setFocusMode(String value) {
        // An empty string leaves the focus mode unchanged; the value must not be null.
        if (!value.equals("")) {
            mParameters.setFocusMode(value);
        }
    }

    /**
     * Sets the quality of the Jpeg picture.
     *
     * @param quality The JPEG quality of the picture.
     * @see #getJpegQuality
     */
    public void setJpegQuality(int quality) {
        mParameters.setJpegQuality(quality);
    }

    /**
     * Sets the dimensions for EXIF thumbnail in Jpeg picture.
     *
     * @param width  The width of the thumbnail.
     * @param height The height of the thumbnail.
     */
    public void setJpegThumbnailSize(int width, int height) {
        mParameters.setJpegThumbnailSize(width, height);
    }

    public void setPictureFormat(int pixel_format) {
        mParameters.setPictureFormat(pixel_format);
    }

    /**
     * Sets the dimensions for pictures. The thumbnail size is chosen
     * to match a 3:2, 16:9 or 4:3 picture ratio.
     *
     * @param width  The width of the picture
     * @param height The height of the picture
     * @see #getPictureSize()
     */
    public void setPictureSize(int width, int height) {

        // Ratios are compared as 5-decimal strings, so 4000x3000 gives "1.33333" and matches 4:3.
        // Both sides use the same default locale, so the match holds whatever decimal separator it
        // uses.
        String three_to_two = String.format("%.5f", 1.5f);
        String four_to_three = String.format("%.5f", 4.0f / 3.0f);
        String sixteen_to_nine = String.format("%.5f", 16.0f / 9.0f);
        // A height of 0 gives Infinity in float division and matches no ratio. Like any unlisted
        // ratio, it leaves the previous thumbnail size in place.
        String ratio = String.format("%.5f", width / (float) height);
        if (ratio.equals(three_to_two)) {
            setJpegThumbnailSize(192, 128);
        } else if (ratio.equals(sixteen_to_nine)) {
            setJpegThumbnailSize(160, 90);
        } else if (ratio.equals(four_to_three)) {
            setJpegThumbnailSize(160, 120);
        }
        mParameters.setPictureSize(width, height);
    }

    @Override
    public void setPreviewFormat(int pixel_format) {
        mParameters.setPreviewFormat(pixel_format);
    }

    @Override
    public void setPreviewFpsRange(int min, int max) {
        mParameters.setPreviewFpsRange(min, max);
    }

    /**
     * Set the dimensions for preview pictures. If the preview has already
     * started, applications should stop the preview first before changing
     * preview size.
     *
     * The sides of width and height are based on camera orientation. That is,
     * the preview size is the size before it is rotated by display orientation.
     * So applications need to consider the display orientation while setting
     * preview size.
     *
     * @param width  The width of the preview pictures, in pixels.
     * @param height The height of the preview pictures, in pixels.
     * @see #getPreviewSize()
     */
    @Override
    public void setPreviewSize(int width, int height) {
        mParameters.setPreviewSize(width, height);
    }

    /**
     * Sets the current scene mode setting.
     *
     * @param value Scene mode.
     * @see #getSceneMode
     */
    public void setSceneMode(String value) {
        mParameters.setSceneMode(value);
    }

    /**
     * Sets the white balance of the camera.
     *
     * @param value The white balance setting.
     */
    public void setWhiteBalance(String value) {
        mParameters.setWhiteBalance(value);
    }
}
