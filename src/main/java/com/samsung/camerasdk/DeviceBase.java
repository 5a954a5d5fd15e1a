/*
 * Abstract camera device that ParametersEx drives: subclasses implement string-keyed parameter
 * setting, Apply, optical zoom control and preview configuration against mCamera and mParameters.
 * Almost all state is static, so the option lists, last accepted values and current values are
 * shared by every device object in the process and outlive any one instance. Only the camera, its
 * parameters and the focal table belong to a single object.
 */
package com.samsung.camerasdk;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

abstract class DeviceBase
{
    /**
     * Lists of supported option values, null until something fills them; mListAperture nests one
     * list of integers per entry.
     */
    protected static ArrayList<String> mListScene               = null;
    protected static ArrayList<String> mListFlashP              = null;
    protected static ArrayList<String> mListFlashA              = null;
    protected static ArrayList<String> mListFlashS              = null;
    protected static ArrayList<String> mListFlashM              = null;
    protected static ArrayList<String> mListMetering            = null;
    protected static ArrayList<Integer> mListIso                = null;
    protected static ArrayList<Integer> mListIsoManual          = null;
    protected static ArrayList<ArrayList<Integer>> mListAperture= null;
    protected static ArrayList<Integer> mListShutter            = null;
    protected static ArrayList<String> mListFocus               = null;
    protected static ArrayList<String> mListWB                  = null;
    protected static ArrayList<String> mListEffect              = null;
    protected static ArrayList<String> mListOis                 = null;
    protected static ArrayList<String> mListShootingMode        = null;
    protected static ArrayList<String> mListSceneMode           = null;
    protected static ArrayList<Integer> mListZoomRatio          = null;
    protected static ArrayList<Integer> mListOpticalZoomRatio   = null;

    /**
     * Last accepted values with built-in defaults such as JPEG quality 100 and auto white balance;
     * ParametersEx writes mLastSuccessedAperture back into the parameters to undo its probe value.
     */
    protected static int mLastSuccessedIso                      = 0;
    protected static int mLastSuccessedZoom                     = 0;
    protected static int mLastSuccessedSharpness                = 0;
    protected static int mLastSuccessedContrast                 = 0;
    protected static int mLastSuccessedSaturation               = 0;
    protected static int mLastSuccessedAperture                 = 0;
    protected static int mLastSuccessedJpegQuality              = 100;
    protected static int mLastSuccessedEV                       = 0;
    protected static int mLastSuccessedShutter                  = 0;
    protected static String mLastSuccessedWb                    = "auto";
    protected static String mLastSuccessedFlashMode             = "off";
    protected static String mLastSuccessedColorEffect           = "none";
    protected static String mLastSuccessedFocusMode             = "auto";
    protected static String mLastSuccessedMeteringMode          = "matrix";
    protected static String mLastSuccessedShootingMode          = "program";
    protected static Camera.Size mLastSuccessedPictureSize      = null;
    /**
     * Two-element int array, both entries zero until written.
     */
    protected static int[] mLastSuccessedFpsRange               = new int[2];
    protected static java.util.List<Camera.Area> mLastSuccessedFocusArea = null;
    protected static int mLastSuccessedFlashCompensationValue   = 0;
    protected static int mLastSuccessedPictureFormat            = 0;
    protected static int mLastSuccessedPreviewFormat            = 0;
    protected static boolean mLastSuccessedAutoContrast         = false;
    protected static boolean mLastSuccessedFocusAssistLamp      = true;
    protected static String mLastSuccessedSceneMode             = "auto";
    protected static boolean mLastSuccessedOis                  = false;

    /**
     * A second group of static settings with its own defaults; mOis starts true while
     * mLastSuccessedOis starts false, so the two groups can differ from the start.
     */
    protected static int mChangeStatusFlags                     = 0;
    protected static boolean mIsInitialized                     = false;
    protected static boolean mIsOisSupported                    = false;
    protected static String mShootingMode                       = "program";
    protected static int mAperture                              = 0;
    protected static int mShutter                               = 0;
    protected static int mIso                                   = 0;
    protected static int mIsoManual                             = 100;
    protected static int mContrast                              = 0;
    protected static int mSharpness                             = 0;
    protected static int mSaturation                            = 0;
    protected static String mMetering                           = "matrix";
    protected static boolean mOis                               = true;
    protected static boolean mAfLamp                            = true;
    protected static int mFlashEv                               = 0;
    protected static boolean mAcb                               = false;

    /**
     * Current values and min/max bounds, all zero except mCurrentFlashCharge at 1 until a subclass
     * stores real ones.
     */
    protected static int mCurrentIso                            = 0;
    protected static int mCurrentShutter                        = 0;
    protected static int mCurrentAperture                       = 0;
    protected static int mCurrentEv                             = 0;
    protected static int mCurrentFlashCharge                    = 1;
    protected static int mCurrentFlashPopup                     = 0;
    protected static int mCurrentFlashEv                        = 0;
    protected static int mMinContrast                           = 0;
    protected static int mMaxContrast                           = 0;
    protected static int mMinSharpness                          = 0;
    protected static int mMaxSharpness                          = 0;
    protected static int mMinSaturation                         = 0;
    protected static int mMaxSaturation                         = 0;
    protected static int mMaxFlashCompensationEv                = 0;
    protected static int mMinFlashCompensationEv                = 0;
    protected static float mFlashCompensationStep               = 0.0f;
    protected static int mMaxOpticalZoom                        = 0;
    protected static boolean mIsFocusAssistLampSupported        = false;

    /**
     * The only camera state tied to one object; the constructor never assigns these, so a subclass
     * must set both before ParametersEx calls setParameters on them, or that call meets null.
     */
    protected Camera.Parameters mParameters                     = null;
    protected Camera mCamera                                    = null;
    /**
     * Per-object table of sixteen ascending integers, visible within the package.
     */
    int[] mFocalLenth                                           = { 4100,  5000,  6200,  7500,  9200,  11400,  13900,  16500,
            20300, 25200, 30800, 38600, 46700, 57000, 73300, 86100 };


    /**
     * Takes the camera but neither stores nor reads it; storing it is left to the subclass.
     */
    public DeviceBase(Camera _cam)
    {
    }

    /**
     * Writes a string-valued parameter by name; ParametersEx relies on it landing in mParameters,
     * since its support probe sends mParameters to the camera right after calling set("aperture",
     * ...).
     */
    abstract public void set(String _para, String _value);
    /**
     * The operation that ParametersEx.updateParameters forwards to.
     */
    abstract public void Apply();
    /**
     * Optical zoom control and preview configuration, each called one-to-one from the matching
     * ParametersEx method.
     */
    abstract public void setOpticalZoomStop();
    abstract public void setOpticalZoomContinuousWide();
    abstract public void setOpticalZoomContinuousTele();
    abstract public java.lang.String getOpticalZoomStatus();
    abstract public java.util.List<int[]> getSupportedPreviewFpsRange();
    abstract public void setPreviewSize(int _width, int _height);
    abstract public java.util.List<Camera.Size> getSupportedPreviewSizes();
    abstract public void setPreviewFormat(int _format);
    abstract public void setPreviewFpsRange(int _min, int _max); 
}
