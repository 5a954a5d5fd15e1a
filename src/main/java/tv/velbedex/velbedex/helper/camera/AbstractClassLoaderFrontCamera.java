/*
 * Base for front cameras reached through a class in a jar. A subclass names the jar, the class and
 * a static no-arg method, and this class loads the class with a PathClassLoader and looks the
 * method up once in isLoadable. getFrontCamera then invokes that method to open the camera.
 */
package tv.velbedex.velbedex.helper.camera;

import android.hardware.Camera;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractClassLoaderFrontCamera extends AbstractFrontCamera {
	
	private final static Logger logger = LoggerFactory.getLogger(AbstractClassLoaderFrontCamera.class);
    private static final String FF_PATH = "%s:%s.odex";
	
    /**
     * Static, so it is shared by every subclass and holds the method from the most recent
     * successful lookup.
     */
    private static Method mGetFrontFacingCamera = null;

    @Override
	public boolean isLoadable() {
        if (initialized) {
            return loadable;
        }

        // Set before probing so a failed or null-parameter probe is not retried; later calls just
        // return the cached loadable.
        initialized = true;

        FrontCamParameters frontCamParams = getFrontCameraParameters();
        if (frontCamParams == null)
        	return false;

        // Example: "/system/framework/a.jar" gives the class path
        // "/system/framework/a.jar:/system/framework/a.odex", naming the jar and its odex file.
        String path = String.format(FF_PATH, frontCamParams.getLibJar(), frontCamParams.getLibJar().replace(".jar", ""));
        ClassLoader frontFacingCameraClassLoader = new PathClassLoader(path,
                null, ClassLoader.getSystemClassLoader());

        try {
            Class<?> frontFacingCameraClass = frontFacingCameraClassLoader
                    .loadClass(frontCamParams.getClassName());

            mGetFrontFacingCamera = frontFacingCameraClass.getDeclaredMethod(frontCamParams.getMethodName());

            if (mGetFrontFacingCamera != null) {
                loadable = true;
            }
        } catch (Exception e) {
            logger.error("",e);
        }

        return loadable;
	}

    @Override
	public Camera getFrontCamera() {

        if (!initialized) {
            isLoadable();
        }

        if (loadable) {
            try {
                // invoke(null) calls the method as static with no arguments. Any failure,
                // including a return value of the wrong type, is logged and yields null.
                return (Camera) mGetFrontFacingCamera.invoke(null);
            } catch (Exception e) {
                logger.error("",e);
            }
        }

        return null;
    }
	
	
	protected abstract FrontCamParameters getFrontCameraParameters();
	
	// just a wrapper class
	static class FrontCamParameters {
		private String mLibJar;
		private String mClassName;
		private String mMethodName;
		
		FrontCamParameters(String pLibJar, String pClassName, String pMethodName) {
			mLibJar = pLibJar;
			mClassName = pClassName;
			mMethodName = pMethodName;
		}
		
		public String getLibJar() {
			return mLibJar;
		}
		
		public String getClassName() {
			return mClassName;
		}
		
		public String getMethodName() {
			return mMethodName;
		}
	}
}
