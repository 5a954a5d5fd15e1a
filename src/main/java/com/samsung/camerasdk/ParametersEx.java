/*
 * Wraps a camera in a device object and refuses to construct on cameras that fail a support probe;
 * after that, each public method forwards to that device. On brand "generic" an emulator device is
 * used and counted as supported without probing.
 */
package com.samsung.camerasdk;

import android.hardware.Camera;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class ParametersEx
{
    /**
     * Static, so once one construction finds the camera supported, later ones skip the probe.
     */
    private static boolean mIsSupportedCamera          = false;
    private ArrayList<String> mSupportedCameraModels   = null;
    private DeviceBase mDevice                         = null;

    public ParametersEx(Camera _camera) throws RuntimeException
    {
        updateSupportedCameraModelList();
        if(Build.BRAND.equals("generic"))
        {
            mDevice = new DeviceEmulator(_camera);
            mIsSupportedCamera = true;
        }
        else
        {
            mDevice = new DeviceCamera(_camera);
            // Probe: the camera gets aperture -10000; if setParameters throws, the last accepted
            // aperture is written back and the model counts as supported; if it is accepted, the
            // model counts as unsupported and the constructor throws below. Should the restoring
            // setParameters also throw, that exception leaves the constructor.
            if(mIsSupportedCamera == false)
            {
                // Only supported devices reject an invalid aperture value
                mDevice.set("aperture", "-10000");
                try
                {
                    mDevice.mCamera.setParameters(mDevice.mParameters);
                    mIsSupportedCamera = false;
                }
                catch(RuntimeException e)
                {
                    mDevice.set("aperture", String.valueOf(DeviceBase.mLastSuccessedAperture));
                    mDevice.mCamera.setParameters(mDevice.mParameters);
                    mIsSupportedCamera = true;
                }
            }
        }

        if(mIsSupportedCamera == false)
        {
            throw new RuntimeException("Current Model is not supported.");
        }
    }

    /**
     * Clears before refilling so repeated calls leave the two entries rather than duplicates.
     */
    private void updateSupportedCameraModelList()
    {
        if(mSupportedCameraModels == null)
        {
            mSupportedCameraModels = new ArrayList<String>();
        }
        else
        {
            mSupportedCameraModels.clear();
        }

        mSupportedCameraModels.add("EK-GC100");
        mSupportedCameraModels.add("EK-GC110");
    }

    /**
     * Forwards to the device's Apply.
     */
    public void updateParameters()
    {
        mDevice.Apply();
    }

    public void setOpticalZoomStop()
    {
        mDevice.setOpticalZoomStop();
    }

    public void setOpticalZoomContinuousWide()
    {
        mDevice.setOpticalZoomContinuousWide();
    }

    public void setOpticalZoomContinuousTele()
    {
        mDevice.setOpticalZoomContinuousTele();
    }

    public String getOpticalZoomStatus()
    {
        return mDevice.getOpticalZoomStatus();
    }

    public List<int[]> getSupportedPreviewFpsRange()
    {
        return mDevice.getSupportedPreviewFpsRange();
    }

    public List<Camera.Size> getSupportedPreviewSizes()
    {
        return mDevice.getSupportedPreviewSizes();
    }

    public void setPreviewFormat(int _pixel_format)
    {
        mDevice.setPreviewFormat(_pixel_format);
    }

    public void setPreviewFpsRange(int _min, int _max)
    {
        mDevice.setPreviewFpsRange(_min, _max);
    }

    public void setPreviewSize(int _width, int _height)
    {
        mDevice.setPreviewSize(_width, _height);
    }
}
