/*
 * Front camera reached through a class loaded from a fixed system jar. isLoadable checks once that
 * the class has a public no-arg constructor and a SelectCamera(int) method. getFrontCamera then
 * builds a fresh class loader, creates an instance and calls SelectCamera with 1.
 */
package tv.velbedex.velbedex.helper.camera;

import android.hardware.Camera;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LGLTEFrontCamera extends AbstractFrontCamera {
	
	private final static Logger logger = LoggerFactory.getLogger(LGLTEFrontCamera.class);
	
    private static final String FF_PATH = "%s:%s.odex";

	@Override
    public boolean isLoadable() {
        if(initialized){
        	return loadable;
        }
        else{
        	// Marked before probing so a failed probe is not repeated; the outcome stays in
        	// loadable.
        	initialized = true;
	        ClassLoader libClassLoader = getLibClassLoader();
	
	        try {
	            Class<?> frontFacingCameraClass = libClassLoader.loadClass("com.lge.secondcamera.DualCamera");
	            Constructor<?> getFrontFacingCamera = frontFacingCameraClass.getConstructor();
	            
	            Method selectCameraMethod = frontFacingCameraClass.getMethod("SelectCamera", int.class);
	
	            // getConstructor and getMethod throw when the member is missing, so reaching this
	            // check with both found is what sets loadable. Failures are logged and leave it
	            // false.
	            if (getFrontFacingCamera != null && selectCameraMethod != null) {                
	                loadable = true;
	            }
	        } catch (Exception e) {
	            logger.error("Exception",e);
	        }
	        
        	return loadable;
        }
    }
    
    @Override
	public Camera getFrontCamera() {
    	if(!initialized){
            isLoadable();
    	}
        if (loadable) {
            try {                
                // The class is loaded again through a new loader on each call, since isLoadable
                // keeps no reference to it.
                ClassLoader libClassLoader = getLibClassLoader();
                Class<?> frontFacingCameraClass = libClassLoader.loadClass("com.lge.secondcamera.DualCamera");
                Constructor<?> getFrontFacingCamera = frontFacingCameraClass.getConstructor();
                Object dualCamera = getFrontFacingCamera.newInstance();
                
                Method openWithIdMethod = frontFacingCameraClass.getMethod("SelectCamera", int.class);                
                return (Camera) openWithIdMethod.invoke(dualCamera, 1); //front facing camera id is 1
            } catch (NoSuchMethodException e) {
            	logger.error("",e);
            } catch (SecurityException e) {
            	logger.error("",e);
            } catch (IllegalArgumentException e) {
            	logger.error("",e);
            } catch (IllegalAccessException e) {
            	logger.error("",e);
            } catch (InvocationTargetException e) {
            	logger.error("",e);
            } catch (InstantiationException e) {
            	logger.error("",e);
            } catch (ClassNotFoundException e) {
            	logger.error("",e);
            }
        }
        
        return null;
    }
    
    private static ClassLoader getLibClassLoader() {
        String jar = "/system/framework/com.lge.secondcamera.jar";
        // The class path joins the jar path and the same path with ".jar" dropped and ".odex"
        // appended, separated by a colon.
        String path = String.format(FF_PATH, jar, jar.replace(".jar", ""));

        return new PathClassLoader(path, null, ClassLoader.getSystemClassLoader());
    }
}
