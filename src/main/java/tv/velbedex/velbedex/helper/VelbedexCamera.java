/*
 * Picks and opens a camera for the app. A static initializer probes an ordered list of front
 * camera implementations and keeps the first whose isLoadable returns true, but only when
 * HWDep.cameraTypesToCheck() includes FRONT_FACING. openCamera then dispatches on the requested
 * CameraType: the chosen front camera, a rear 3D camera opened by reflection, or the default
 * camera with retries. A camera that cannot be opened yields null, so callers must check the
 * result.
 */
package tv.velbedex.velbedex.helper;

import android.hardware.Camera;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.client.HWDep;
import tv.velbedex.velbedex.helper.camera.AbstractFrontCamera;
import tv.velbedex.velbedex.helper.camera.AtrixFrontCamera;
import tv.velbedex.velbedex.helper.camera.Evo4GFrontCamera;
import tv.velbedex.velbedex.helper.camera.GingerbreadFrontCamera;
import tv.velbedex.velbedex.helper.camera.HTCThunderboltFrontCamera;
import tv.velbedex.velbedex.helper.camera.SamsungXFrontCamera;

public class VelbedexCamera {

    public enum CameraType {
        DEFAULT,
        FRONT_FACING,
        REAR_3D
    }

    private final static Logger logger = LoggerFactory.getLogger(VelbedexCamera.class);
    /**
     * Order matters: the static block stops at the first loadable entry, so an earlier match hides
     * later ones.
     */
    private static List<AbstractFrontCamera> supportedFrontCameras = new ArrayList<AbstractFrontCamera>();

    private static boolean mFrontFacingCameraAvailable = false;
    private static AbstractFrontCamera mFrontCamera = null;
    static {
        /* Put your new camera implementation here */
        supportedFrontCameras.add(new GingerbreadFrontCamera());
        supportedFrontCameras.add(new Evo4GFrontCamera());
        supportedFrontCameras.add(new HTCThunderboltFrontCamera());
        supportedFrontCameras.add(new SamsungXFrontCamera());
        supportedFrontCameras.add(new AtrixFrontCamera());

        // When FRONT_FACING is not among the types to check, no probe runs and the front camera
        // stays unavailable.
        if (HWDep.cameraTypesToCheck().contains(CameraType.FRONT_FACING)) {
            for (AbstractFrontCamera cam : supportedFrontCameras) {
                if (cam.isLoadable()) {
                    mFrontFacingCameraAvailable = true;
                    mFrontCamera = cam;

                    break;
                }
            }
        }
    }

    public static final boolean isFrontFacingCameraAvailable() {
        return mFrontFacingCameraAvailable;
    }

    public static Camera openCamera(CameraType camera) {
        Camera result = null;
        
        switch (camera) {
            case FRONT_FACING:
                // If no front camera was found at class load, FRONT_FACING returns null without
                // trying any other camera.
                if (mFrontFacingCameraAvailable) {
                    result = mFrontCamera.getFrontCamera();
                }
                break;
            case REAR_3D:
                try {
                    // The class is looked up by name at run time, so where it is absent
                    // ClassNotFoundException is printed and null returned.
                    Class<?> cameraExClass = Class.forName("jp.co.sharp.android.hardware.CameraEx");

                    Method method = cameraExClass.getMethod("open", Integer.TYPE);
                    // open is static, so the receiver given to invoke is ignored; a result that is
                    // not a Camera leaves null.
                    Object cameraEx = method.invoke(cameraExClass, 2);
                    
                    if (cameraEx instanceof Camera)
                        result = (Camera)cameraEx;
                    
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                
                break;
            case DEFAULT:
            default:
                int counter = 0;
                boolean caught = false;

                // Camera.open is tried up to 10 times with 100 ms pauses, about one second in all.
                // An exception ends one attempt, but any return, even null, ends the loop; if all
                // 10 throw, result stays null.
                while (counter < 10 && !caught) {
                    try {
                        result = Camera.open();
                        caught = true;
                    } catch (Exception e) {
                        logger.error("Can't open camera", e);
                        counter++;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            logger.warn("Exception while sleeping: ",e1);
                        }
                    }
                }
                
                break;
        }

        return result;
    }

    public static boolean is3D(CameraType camera) {
        return CameraType.REAR_3D.equals(camera);
    }
}
