/*
 * Front camera that opens the default camera and sets its "camera-id" parameter to 2. It is
 * offered only below Gingerbread, when a fixed jar path is a readable regular file.
 */
package tv.velbedex.velbedex.helper.camera;

import android.hardware.Camera;
import android.os.Build;

import java.io.File;

public class SamsungXFrontCamera extends AbstractFrontCamera {
	
	private static final int CAMERA_ID_VALUE = 2;
	private static final String CAMERA_ID_KEY = "camera-id";
    private static final String SAMSUNG_X_JAR = "/system/framework/seccamera.jar";

    @Override
	public boolean isLoadable() {
        // On Gingerbread or later this returns false without setting initialized, so
        // getFrontCamera probes again on each call and returns null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            if (initialized) {
                return loadable;
            } else {
                initialized = true;

                File jar = new File(SAMSUNG_X_JAR);                    
                loadable = jar.exists() && jar.isFile() && jar.canRead();
                    
                return loadable;
            }
        }

        return false;
    }
    
    @Override
	public Camera getFrontCamera() {
    	if(!initialized){
            isLoadable();            
    	}
    	
    	Camera result = null;
    	if(loadable){
            result = Camera.open();
            Camera.Parameters params = result.getParameters();
            // The id goes in through the parameter set applied by setParameters, not as an
            // argument to open.
            params.set(CAMERA_ID_KEY, CAMERA_ID_VALUE);
            
            result.setParameters(params);
    	}
    	
        return result;
    }
	

}
